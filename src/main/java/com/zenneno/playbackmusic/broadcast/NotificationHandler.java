/*
 * Handles a tap on one of the notification's actions. It reads the action name from the intent
 * extra and compares it with the app's action strings. Depending on the name, it toggles the
 * current song in the favourites list, steps the track, toggles playback or finishes the screen.
 * Everything goes through the screen's static instance and its bound service, so both must exist
 * when a broadcast arrives.
 */
package com.zenneno.playbackmusic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenneno.playbackmusic.MainActivity;
import com.zenneno.playbackmusic.MusicService;
import com.zenneno.playbackmusic.R;

import core.FavoritesStore;

/**
 * Carries out the actions of MusicService's notification, named by the extra R.string.doit, on
 * the service that MainActivity holds.
 */
public class NotificationHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity activity = MainActivity.Companion.getInstance();
        MusicService service = activity.musicService;
        String action = intent.getStringExtra(context.getString(R.string.doit));
        if (context.getString(R.string.favorite).equals(action)) {
            FavoritesStore store = service.favoritesStore;
            String list = context.getString(R.string.favTracks);
            long id = activity.currentSong.getId();
            // A count of 0 means the song is not yet a favourite, so it is added; any other count,
            // e.g. 1, removes all of its rows, and the icon flips to match.
            boolean favorite = store.findSong(list, id) == 0;
            if (favorite) {
                store.addSong(list, id);
            } else {
                store.removeSong(list, id);
            }
            service.updateFavoriteAction(favorite);
        } else if (context.getString(R.string.prev).equals(action)) {
            service.playPrevious();
        } else if (context.getString(R.string.playPause).equals(action)) {
            // Goes through the screen, not the service, so the Play/Pause button text updates too.
            activity.togglePlayback();
        } else if (context.getString(R.string.next).equals(action)) {
            service.playNext();
        } else if (context.getString(R.string.close).equals(action)) {
            activity.finish();
        }
    }
}
