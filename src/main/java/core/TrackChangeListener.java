/*
 * Callback for a new current song; MainActivity updates currentSong and the title.
 */
package core;

import model.Song;

public interface TrackChangeListener {

    void onTrackChanged(Song song);
}
