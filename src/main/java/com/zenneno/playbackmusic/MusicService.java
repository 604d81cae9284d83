/*
 * Plays the songs of a playlist through one MediaPlayer inside a bound foreground service, and
 * keeps a media notification, a seek bar and two time labels in step with it. A bound client sets
 * the playlist, index, start position, listeners and views, then calls loadCurrentTrack. That
 * method prepares the track at index, saves it and notifies the listeners; onPrepared then applies
 * the start position once, starts playback, sizes the seek bar and posts the notification.
 * Completion moves on through playNext, and the notification buttons send broadcasts to
 * NotificationHandler. Audio focus changes and the noisy-output broadcast pause or resume
 * playback, and MainActivity's instance is told of loading, pauses and resumes.
 */
package com.zenneno.playbackmusic;

import model.Song;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenneno.playbackmusic.broadcast.NotificationHandler;

import core.FavoritesStore;
import core.SongLoadListener;
import core.TrackChangeListener;

import storage.PlaybackStorage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MusicService extends BaseMusicService implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Assigned on every showNotification call, so it stays null until the first notification is
     * built.
     */
    NotificationManagerCompat notificationManager;
    /**
     * The last built notification; updateFavoriteAction and updatePlayPauseAction replace entries
     * of its actions array in place and re-post it under id 123.
     */
    Notification notification;
    public String channelId;
    public TrackChangeListener trackListener;
    public SongLoadListener playbackListener;
    public FavoritesStore favoritesStore;
    protected SeekBar seekBar;
    boolean shuffle = false;
    /**
     * Copies the player position into the seek bar and reposts itself every 100 ms for as long as
     * seekBar is set. Each setProgress call reaches the listener in bindProgressViews with
     * fromUser false, which refreshes the current-time label without seeking.
     */
    protected Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                if (MusicService.this.seekBar != null) {
                    MusicService.this.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    MusicService.this.seekBar.postDelayed(progressUpdater, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    boolean repeatEnabled = false;
    boolean repeatOne = false;
    /**
     * Set true after the first onPrepared and never cleared in this class; it gates
     * updateFavoriteAction so that notification already exists.
     */
    boolean prepared = false;
    boolean showNotification = true;
    private String title;
    private String artist;
    protected MediaPlayer mediaPlayer;
    /**
     * Keeps the saved start position to the first prepared track only; every later track starts
     * from 0.
     */
    private boolean startPositionApplied = false;

    /**
     * Set only on a transient focus loss, so a later focus gain resumes playback only after that
     * kind of pause and not after a permanent loss.
     */
    private boolean pausedByFocusLoss = false;
    private Song currentSong;
    private TextView durationView;
    //player handle the playback
    protected int index;
    private int startPosition = 0;
    private AudioManager audioManager;
    private ArrayList<Song> playlist;
    private final IBinder binder = new MusicServiceBinder();
    private TextView currentTimeView;
    /**
     * Pauses playback when the system reports that audio output is becoming noisy; does nothing if
     * already paused.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlaying()) {
                pausePlayback();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, whose getService hands back this instance for direct
        // calls.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances to the next track only when the player reports a position past 0. While looping
        // is set for repeat-one, MediaPlayer restarts the track instead of calling this method.
        if (mediaPlayer.getCurrentPosition() > 0) {
            mp.reset();
            playNext();
        }
    }

    @Override
    public void onCreate() {
        //create the service
        super.onCreate();

        // initPlayer writes the audio session id into MainActivity's instance, so that instance
        // must exist before the service is created.
        channelId = getString(R.string.music_Service);

        title = "";

        artist = "";

        shuffle = false;
        //create the playlist
        playlist = new ArrayList<>();
        //get the audiamanager
        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        //initialize position
        index = 0;

        initPlayer();
        //listen for intent
        registerNoisyReceiver();
    }

    @Override
    public void onDestroy() {
        // Teardown order: leave the foreground and drop the notification, stop and release the
        // player, unregister the noisy receiver, give up audio focus, then stop the progress loop.
        stopForeground(true);
        mediaPlayer.stop();
        mediaPlayer.release();
        unregisterReceiver(noisyReceiver);
        abandonAudioFocus();
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as unhandled, and MediaPlayer then calls onCompletion.
        mp.reset();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        //request audiofocus
        requestAudioFocus();

        if (!this.startPositionApplied) {
            mp.seekTo(this.startPosition);
            this.startPositionApplied = true;
        }
        //start playback
        mp.start();
        if (repeatOne) {
            mp.setLooping(true);
        }
        // seekBar and durationView have no null checks here, so bindProgressViews must run before
        // any track is prepared.
        this.seekBar.setMax(mp.getDuration());
        this.seekBar.postDelayed(this.progressUpdater, 100);
        // Formats the duration as minutes and zero-padded seconds; for 185000 ms, minutes is 3 and
        // seconds is 185 - 180 = 5, giving "3:05".
        this.durationView.setText(String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getDuration()),
                TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getDuration()))));
        // Rebuilds the notification for the new title, artist and artwork, and keeps the service
        // in the foreground.
        showNotification();
        prepared = true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Ends the whole process when the app's task is removed, so playback does not outlive it.
        System.exit(0);
    }

    public void loadCurrentTrack() {
        //load current tracks to play from playlist
        mediaPlayer.reset();
        MainActivity.Companion.getInstance().onTrackLoading();
        Song playSong = playlist.get(index);

        title = playSong.getTitle();
        long id = playSong.getId();
        artist = playSong.getArtist();

        // The track is addressed by its MediaStore id under external audio, not by its path;
        // showNotification reads artwork from the path.
        Uri trackUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        this.currentSong = playSong;
        // If setDataSource or prepare fails, the player is reset and the screen shows playback
        // paused. Nothing is saved, no listener is called, and index stays on the failed track.
        // trackListener and playbackListener must be set before the first load.
        try {
            mediaPlayer.setDataSource(getApplicationContext(), trackUri);
            mediaPlayer.prepare();
            PlaybackStorage.saveCurrentSong(playSong);
            PlaybackStorage.saveCurrentIndex(index);
            this.trackListener.onTrackChanged(playSong);
            this.playbackListener.onSongLoaded(playSong);
        } catch (Exception e) {
            mediaPlayer.reset();
            MainActivity.Companion.getInstance().onPlaybackPaused();
        }
    }

    //Activity interfaces send to the service
    public void seekTo(int position) {
        // Position is in milliseconds, the same unit as the seek bar range set from getDuration.
        mediaPlayer.seekTo(position);
    }

    public void setPlaylist(ArrayList<Song> list) {
        playlist = list;
    }

    public void setStartPosition(String startPosition) {
        // Parsed as milliseconds for the first onPrepared seek; a non-numeric string throws
        // NumberFormatException.
        this.startPosition = Integer.parseInt(startPosition);
    }

    public void toggleRepeat() {
        // Cycle: OFF → ALL → ONE → OFF
        if (repeatEnabled && repeatOne) {
            // ONE to OFF: looping is cleared so completion again reaches onCompletion.
            mediaPlayer.setLooping(false);
            repeatEnabled = false;
            repeatOne = false;
        } else if (repeatEnabled) {
            repeatOne = true;
            mediaPlayer.setLooping(true);
        } else {
            // OFF to ALL changes only the flag; the player is not touched.
            repeatEnabled = true;
        }
    }

    public void setShuffle(boolean isShuffleOn) {
        this.shuffle = isShuffleOn;
    }

    public void toggleShuffle() {
        this.shuffle = !this.shuffle;
    }

    public void updateFavoriteAction(boolean isfav) {
        // prepared is required because notification is null until the first track has been
        // prepared.
        if (mediaPlayer != null && prepared) {
            // Slot 0 holds the favorite action because it is the first addAction in
            // showNotification.
            if (isfav)
                notification.actions[0] = new Notification.Action(R.drawable.ic_favorite_24,
                        "Favorite", buildActionIntent(1));
            else
                notification.actions[0] = new Notification.Action(R.drawable.ic_favorite_not_24,
                        "Favorite", buildActionIntent(1));
            // Re-posting under the foreground id 123 updates the existing notification instead of
            // adding one.
            notificationManager.notify(123, notification);
        }
    }

    public void updatePlayPauseState() {
        if (mediaPlayer != null) {
            if (isPlaying()) {
                updatePlayPauseAction(true);
            } else if (!isPlaying()) {
                updatePlayPauseAction(false);
            }
        }
    }

    public void setCurrentIndex(int currentIndex) {
        // Not range-checked here; playlist.get in loadCurrentTrack rejects an index outside the
        // list.
        this.index = currentIndex;
    }

    public void setRepeatFlags(boolean repeatAll, boolean repeatOne) {
        // Only stores the flags; looping on the player is set later, in onPrepared, when repeatOne
        // is true.
        this.repeatOne = repeatOne;
        this.repeatEnabled = repeatAll;
    }

    public void play() {
        if (!isPlaying()) {
            requestAudioFocus();
            // Audio focus is requested first, and when it is granted that request also starts the
            // progress loop.
            mediaPlayer.start();
        }
        // showNotification always builds the play/pause action with the pause icon;
        // updatePlayPauseState then sets slot 2 to match the real state.
        if (showNotification)
            showNotification();
        updatePlayPauseState();
    }

    public void initPlayer() {

        // One player serves the whole service life and is reset, not recreated, between tracks.
        mediaPlayer = new MediaPlayer();

        // The partial wake lock keeps the CPU running while audio plays with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Share the player's audio session id with the activity
        MainActivity.Companion.getInstance().audioSessionId = mediaPlayer.getAudioSessionId();
        //set listener
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public boolean isPlaying() {
        if (mediaPlayer != null)
            return mediaPlayer.isPlaying();
        return false;
    }

    public void pause() {
        if (isPlaying()) {
            // Same pattern as play: rebuild the notification, then let updatePlayPauseState switch
            // slot 2 to the play icon.
            mediaPlayer.pause();
        }
        if (showNotification)
            showNotification();
        updatePlayPauseState();
    }

    public void playNext() {
        //skip to next track on playlist
        index++;
        // With shuffle on, any track of the playlist may come next.
        if (shuffle) {
            // The shuffled pick replaces the incremented value and always lies in 0..size-1; an
            // empty playlist makes nextInt throw IllegalArgumentException.
            index = new Random().nextInt(playlist.size());
        }
        // Without shuffle the list wraps: with 5 songs, index 4 becomes 5 and then 0.
        if (index >= playlist.size()) {
            index = 0;
        }
        PlaybackStorage.saveCurrentIndex(index);
        loadCurrentTrack();
    }

    //skip playback to previous track
    public void playPrevious() {
        //move back on playlist
        index--;
        //if at start of list..
        if (index < 0) {
            // Wraps to the last track: with 5 songs, index 0 becomes -1 and then 4. Shuffle does
            // not apply going backward.
            index = playlist.size() - 1;
            //go to end
        }
        PlaybackStorage.saveCurrentIndex(index);
        loadCurrentTrack();
    }

    @Override
    public void onAudioFocusChange(int i) {
        switch (i) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (!isPlaying() && pausedByFocusLoss) {
                    resumePlayback();
                    pausedByFocusLoss = false;
                }
                // Restores full volume after a duck or a transient loss lowered it to 0.1.
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isPlaying())
                    pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    // Lowered before pausing, so the volume is still reduced when playback resumes
                    // until the gain branch resets it.
                    mediaPlayer.setVolume(0.1f, 0.1f);
                    pausePlayback();
                    pausedByFocusLoss = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlaying())
                    mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    private void resumePlayback() {
        mediaPlayer.start();
        // Restarts the seek bar updates that pausing left running idle.
        progressUpdater.run();
        updatePlayPauseAction(true);
        MainActivity.Companion.getInstance().onPlaybackResumed();
    }

    private void updatePlayPauseAction(boolean isPlaying) {
        // Index 2 is PlayPause, matching the order of the addAction calls in showNotification.
        if (isPlaying)
            notification.actions[2] = new Notification.Action(R.drawable.ic_pause_24,
                    "PlayPause", buildActionIntent(3));
        else
            notification.actions[2] = new Notification.Action(R.drawable.ic_play_24,
                    "PlayPause", buildActionIntent(3));
        // Re-posts under id 123 so the change replaces the foreground notification.
        notificationManager.notify(123, notification);
    }

    private void showNotification() {

        notificationManager = NotificationManagerCompat.from(this);

        Bitmap bitmap;
        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
        try {
            // Artwork comes from the picture embedded in the track file; a missing picture or any
            // exception falls back to the app logo.
            metaRetriver.setDataSource(playlist.get(index).getPath());
            ByteArrayInputStream inputStream = null;
            if (metaRetriver.getEmbeddedPicture() != null) {
                inputStream = new ByteArrayInputStream(metaRetriver.getEmbeddedPicture());
            }
            // The picture bytes are copied into the stream before release, so decoding still works
            // afterward.
            metaRetriver.release();
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            }
        } catch (Exception e) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        }

        NotificationCompat.Action favoriteAction;

        // The heart icon is filled when favoritesStore finds the current song's id in the
        // favorites list; favoritesStore and currentSong must be set before the first
        // notification.
        if (favoritesStore.findSong(getString(R.string.favTracks),
                currentSong.getId()) > 0)
            favoriteAction = new NotificationCompat.Action.Builder(R.drawable.ic_favorite_24,
                    "Favorite", buildActionIntent(1)).build();
        else
            favoriteAction = new NotificationCompat.Action.Builder(R.drawable.ic_favorite_not_24,
                    "Favorite", buildActionIntent(1)).build();

        NotificationCompat.Action previousAction = new NotificationCompat.Action.Builder(R.drawable.ic_previous_24,
                "Previous", buildActionIntent(2)).build();

        NotificationCompat.Action playPauseAction = new NotificationCompat.Action.Builder(R.drawable.ic_pause_24,
                "PlayPause", buildActionIntent(3)).build();

        NotificationCompat.Action nextAction = new NotificationCompat.Action.Builder(R.drawable.ic_next_24,
                "Next", buildActionIntent(4)).build();

        NotificationCompat.Action closeAction = new NotificationCompat.Action.Builder(R.drawable.ic_close_24,
                "Close", buildActionIntent(5)).build();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification body opens MainActivity, clearing any activities above an
        // existing instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Changing the order of the addAction calls shifts the indices that updateFavoriteAction
        // and updatePlayPauseAction overwrite.
        notification = new NotificationCompat.Builder(this, channelId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_playback)
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(bitmap)
                .addAction(favoriteAction)
                .addAction(previousAction)
                .addAction(playPauseAction)
                .addAction(nextAction)
                .addAction(closeAction)
                .setContentIntent(pendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 2, 3)
                        .setMediaSession(MediaSessionCompat.Token.fromToken(MainActivity.Companion.getInstance().mediaSession.getSessionToken())))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // Uses the same id 123 as the later notificationManager.notify calls.
        startForeground(123, notification);
    }

    /**
     * Maps 1 to 5 to favorite, previous, play/pause, next and close; any other value returns null.
     * Each action gets its own request code, since PendingIntents that differ only in extras would
     * otherwise share one entry, and FLAG_UPDATE_CURRENT would overwrite its extras.
     */
    private PendingIntent buildActionIntent(int pos) {

        Intent intent = new Intent(this, NotificationHandler.class);

        switch (pos) {
            case 1:
                intent.putExtra(getString(R.string.doit), getString(R.string.favorite));
                return (PendingIntent.getBroadcast(this, 1,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT));
            case 2:
                intent.putExtra(getString(R.string.doit), getString(R.string.prev));
                return (PendingIntent.getBroadcast(this, 2,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT));
            case 3:
                intent.putExtra(getString(R.string.doit), getString(R.string.playPause));
                return (PendingIntent.getBroadcast(this, 3,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT));
            case 4:
                intent.putExtra(getString(R.string.doit), getString(R.string.next));
                return (PendingIntent.getBroadcast(this, 4,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT));
            case 5:
                intent.putExtra(getString(R.string.doit), getString(R.string.close));
                return (PendingIntent.getBroadcast(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            default:
                break;
        }
        return null;
    }

    private void pausePlayback() {
        mediaPlayer.pause();
        updatePlayPauseAction(false);
        // Unlike pause, this path does not rebuild the notification; it only swaps slot 2 and
        // tells the activity.
        MainActivity.Companion.getInstance().onPlaybackPaused();
    }

    private boolean abandonAudioFocus() {
        // Returns true when the system reports the abandon as granted; onDestroy ignores the
        // result.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    private void registerNoisyReceiver() {
        //listen for new output to become noisy
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, intentFilter);
    }

    //audio session
    private void requestAudioFocus() {
        int result = audioManager.requestAudioFocus(MusicService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // The progress loop starts only when focus is granted; when the request is refused,
            // onPrepared still starts playback.
            this.progressUpdater.run();
        }
    }

    public void bindProgressViews(SeekBar seekBar, TextView currentTime, TextView duration) {
        this.seekBar = seekBar;
        this.currentTimeView = currentTime;
        this.durationView = duration;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touches by the user seek the player; updates from progressUpdater arrive
                // with fromUser false and just refresh the label.
                if (fromUser) {
                    seekTo(progress);
                }

                // Uses the same minutes:seconds format as the duration label, so a progress of
                // 65000 ms shows as "1:05".
                currentTimeView.setText(String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(progress),
                        TimeUnit.MILLISECONDS.toSeconds(progress) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress))));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public class MusicServiceBinder extends Binder {

        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder.
         */
        MusicService getService() {
            return MusicService.this;
        }
    }

}
