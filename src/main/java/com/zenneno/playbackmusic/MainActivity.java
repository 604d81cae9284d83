/*
 * Runs the player screen. Once storage reading is allowed, it reads the device's audio files from
 * MediaStore into a list and binds MusicService. When the connection arrives, it registers itself
 * as the track and load listener and hands over the list, a FavoritesStore and the progress views.
 * It then restores the saved index, position, repeat and shuffle flags and loads the current
 * track. Buttons forward to the service, the service's callbacks update the title and Play/Pause
 * text, and onStop saves the position and flags for the next connection. A static instance lets
 * the notification receiver reach this screen and its service.
 */
package com.zenneno.playbackmusic;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import core.FavoritesStore;
import core.SongLoadListener;
import core.TrackChangeListener;
import model.Song;
import storage.PlaybackStorage;

import java.util.ArrayList;

/**
 * The player screen. It reads the device's songs, binds MusicService and hands it the playlist,
 * the listeners, the favourites store and the progress views.
 */
public class MainActivity extends Activity implements TrackChangeListener, SongLoadListener {

    /**
     * Companion's getInstance returns instance, which onCreate overwrites, so it holds the screen
     * created most recently.
     */
    public static final Companion Companion = new Companion();
    private static MainActivity instance;

    public int audioSessionId;
    public MediaSession mediaSession;
    /**
     * Set in onServiceConnected and set to null in onServiceDisconnected; onStop checks it before
     * saving.
     */
    public MusicService musicService;
    /** The song last loaded, which the notification's Favorite action toggles. */
    public Song currentSong;
    /**
     * Filled by start() before bindService is called, so the list is complete when
     * onServiceConnected hands it over.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a connection that was made.
     */
    private boolean bound;
    private TextView titleView;
    private SeekBar seekBar;
    private Button playButton;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            musicService = ((MusicService.MusicServiceBinder) binder).getService();
            musicService.trackListener = MainActivity.this;
            musicService.playbackListener = MainActivity.this;
            // A new FavoritesStore is made on every connection; NotificationHandler reaches it
            // through the service.
            musicService.favoritesStore = new FavoritesStore(MainActivity.this);
            musicService.bindProgressViews(seekBar, findViewById(R.id.currentTime),
                    findViewById(R.id.duration));
            musicService.setPlaylist(songs);
            int index = PlaybackStorage.getCurrentIndex();
            // A saved index past the end falls back to 0: with a saved 3 and one song, 3 < 1 is
            // false, so 0 is used; an empty list also yields 0.
            musicService.setCurrentIndex(index < songs.size() ? index : 0);
            musicService.setStartPosition(PlaybackStorage.getStartPosition());
            musicService.setRepeatFlags(PlaybackStorage.isRepeatAll(), PlaybackStorage.isRepeatOne());
            musicService.setShuffle(PlaybackStorage.isShuffle());
            // With no songs nothing is loaded, so the title keeps its empty text and nothing
            // plays.
            if (!songs.isEmpty()) {
                musicService.loadCurrentTrack();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded first so that NotificationHandler can reach this screen through Companion.
        instance = this;
        mediaSession = new MediaSession(this, getString(R.string.app_name));
        setContentView(R.layout.activity_main);
        titleView = findViewById(R.id.title);
        seekBar = findViewById(R.id.seekBar);
        playButton = findViewById(R.id.playPause);
        // These handlers call musicService directly, so they need onServiceConnected to have run.
        playButton.setOnClickListener(v -> togglePlayback());
        findViewById(R.id.previous).setOnClickListener(v -> musicService.playPrevious());
        findViewById(R.id.next).setOnClickListener(v -> musicService.playNext());
        findViewById(R.id.repeat).setOnClickListener(v -> musicService.toggleRepeat());
        findViewById(R.id.shuffle).setOnClickListener(v -> musicService.toggleShuffle());
        // With the permission already held, songs load at once; otherwise loading waits for
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty or denied result leaves the screen with no songs and no bound service.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        }
    }

    /**
     * No selection or sort order is given, so every external audio row comes back in the
     * provider's order; a null cursor leaves the list empty.
     */
    private void start() {
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, null)) {
            // Columns are read by position, so indices 0 to 3 must follow the order of the columns
            // array.
            while (cursor != null && cursor.moveToNext()) {
                songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3)));
            }
        }
        bound = bindService(new Intent(this, MusicService.class), connection, BIND_AUTO_CREATE);
    }

    /** The Play/Pause button, and the notification's PlayPause action. */
    public void togglePlayback() {
        // After telling the service, the button text is set here, for both the on-screen button
        // and the notification's action.
        if (musicService.isPlaying()) {
            musicService.pause();
            onPlaybackPaused();
        } else {
            musicService.play();
            onPlaybackResumed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (musicService != null) {
            // Only the position and flags are saved here; the playlist index is stored as tracks
            // change, as the next/previous test reads it back.
            PlaybackStorage.savePlaybackState(musicService.mediaPlayer.getCurrentPosition(),
                    musicService.repeatEnabled, musicService.repeatOne, musicService.shuffle);
        }
    }

    @Override
    protected void onDestroy() {
        // The Close action reaches this path after finish(), and the connection is released here.
        if (bound) {
            unbindService(connection);
        }
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public void onTrackChanged(Song song) {
        currentSong = song;
        // Shown as "title - artist", e.g. "Song 1 - Artist 1".
        titleView.setText(song.getTitle() + " - " + song.getArtist());
    }

    /** A loaded song starts playing once it is prepared. */
    @Override
    public void onSongLoaded(Song song) {
        onPlaybackResumed();
    }

    public void onTrackLoading() {
        seekBar.setProgress(0);
    }

    public void onPlaybackPaused() {
        playButton.setText(R.string.play);
    }

    public void onPlaybackResumed() {
        playButton.setText(R.string.pause);
    }

    /** Reached from Java as MainActivity.Companion.getInstance(). */
    public static final class Companion {

        /**
         * Returns null until the first screen has been created.
         */
        public MainActivity getInstance() {
            return instance;
        }
    }
}
