/*
 * Boots the real activity and service under Robolectric with a fake media library. start()
 * registers a content provider that answers the MediaStore query and gives the shadow media player
 * a duration for each song's content URI. It then grants the storage permission and routes
 * bindService to a service instance it controls. Finally it runs the activity lifecycle and drains
 * the main looper. The static controllers and the service it leaves behind are what PlaybackTest's
 * helpers read.
 */
package com.zenneno.playbackmusic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in its host here, Robolectric, and prints what the screen and the notification
 * show: mvn -q test -Dtest=Launcher. start() does the device's part, which the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Set by each start() call and shared with PlaybackTest through static imports; a later
     * start() replaces them.
     */
    static ActivityController<MainActivity> activity;
    static ServiceController<MusicService> service;
    static MusicService music;

    /** The device's media library: song i (from 1) is "Song i" by "Artist i". */
    public static class MediaLibrary extends ContentProvider {
        /**
         * Number of rows that query returns; start() sets it before the provider is built.
         */
        static int songs;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows follow the projection MainActivity asks for (id, title, artist, path); e.g.
            // songs = 2 gives ids 1 and 2, "Song 1" by "Artist 1" and "Song 2" by "Artist 2".
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 1; i <= songs; i++) {
                cursor.addRow(new Object[]{i, "Song " + i, "Artist " + i, "/music/" + i + ".mp3"});
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A library of songs that last the given milliseconds, the service bound as on a device. */
    static MainActivity start(int... durations) {
        Application app = RuntimeEnvironment.getApplication();
        MediaLibrary.songs = durations.length;
        for (int i = 0; i < durations.length; i++) {
            // Ids start at 1 to match MediaLibrary's rows, so durations {185000, 60000} give song
            // 1 185000 ms and song 2 60000 ms.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                    new ShadowMediaPlayer.MediaInfo(durations[i], 0));
        }
        // Registered under the authority "media", which MediaStore's external audio URI uses, so
        // MainActivity's query reaches MediaLibrary.
        Robolectric.buildContentProvider(MediaLibrary.class).create("media");
        // Granted before the activity is created, so onCreate calls start() directly instead of
        // requesting permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        service = Robolectric.buildService(MusicService.class);
        music = service.get();
        // Binding MusicService hands the screen this instance's binder, so music is the same
        // object the screen drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), music.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).create();
        service.create();
        activity.start().resume().visible();
        // Runs the main-looper work queued by the lifecycle, including the service connection and
        // the track load.
        idle();
        return activity.get();
    }

    static void idle() {
        // Runs only what is already due; it does not move the clock forward, unlike PlaybackTest's
        // play.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(int id) {
        return ((TextView) activity.get().findViewById(id)).getText().toString();
    }

    static Notification notification() {
        // The last notification the service passed to startForeground.
        return shadowOf(music).getLastForegroundNotification();
    }

    @Test
    public void launch() {
        start(185000, 242000, 98000);
        System.out.println("Screen: " + text(R.id.title) + " | " + text(R.id.currentTime) + " / "
                + text(R.id.duration) + " | [" + text(R.id.playPause) + "]");
        Notification notification = notification();
        System.out.print("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        // Actions print in notification order: Favorite, Previous, PlayPause, Next, Close.
        for (Notification.Action action : notification.actions) {
            System.out.print(" [" + action.title + "]");
        }
        System.out.println();
    }
}
