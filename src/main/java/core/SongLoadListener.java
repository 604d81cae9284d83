/*
 * Callback for a song that has been loaded; MainActivity shows Pause on it.
 */
package core;

import model.Song;

public interface SongLoadListener {

    void onSongLoaded(Song song);
}
