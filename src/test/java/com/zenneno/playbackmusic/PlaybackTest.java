/*
 * Drives the app end to end through Launcher's start(). Tests click the screen's buttons, fire the
 * notification's action intents, advance the main looper's clock and call focus and error
 * listeners. They then check the screen text, the service's flags and player, the notification and
 * PlaybackStorage. Each test runs in a fresh Robolectric application, so stored preferences and
 * the favourites database begin empty unless the test writes them first. The helpers drain the
 * main looper after acting, so posted callbacks have run before any assertion.
 */
package com.zenneno.playbackmusic;

import static com.zenneno.playbackmusic.Launcher.activity;
import static com.zenneno.playbackmusic.Launcher.idle;
import static com.zenneno.playbackmusic.Launcher.music;
import static com.zenneno.playbackmusic.Launcher.notification;
import static com.zenneno.playbackmusic.Launcher.service;
import static com.zenneno.playbackmusic.Launcher.start;
import static com.zenneno.playbackmusic.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import storage.PlaybackStorage;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Clicks on the current screen, then idles so the service's callbacks and UI updates have
     * landed.
     */
    private static void click(int id) {
        activity.get().findViewById(id).performClick();
        idle();
    }

    /**
     * Indices follow the action order that mainScreenPlaysFirstSongWithNotification checks: 0
     * Favorite, 1 Previous, 2 PlayPause, 3 Next, 4 Close.
     */
    private static void sendAction(int index) throws Exception {
        notification().actions[index].actionIntent.send();
        idle();
    }

    /**
     * Moves the main looper's clock forward by millis, running timed callbacks on the way, so a
     * 60000 ms track completes within play(61000).
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void appStartSetsUpPlaybackStorage() {
        // Storage is usable without starting any screen, which needs init to have run when the
        // application was created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PlaybackApp);
        PlaybackStorage.saveCurrentIndex(2);
        assertEquals(2, PlaybackStorage.getCurrentIndex());
    }

    @Test
    public void mainScreenPlaysFirstSongWithNotification() {
        start(185000, 60000);
        assertTrue(music.isPlaying());
        // The seek bar's max is the duration in ms, and 185000 ms shows as 3:05 (185 s is 3 min 5
        // s).
        assertEquals(185000, ((SeekBar) activity.get().findViewById(R.id.seekBar)).getMax());
        assertEquals("3:05", text(R.id.duration));
        assertEquals("Song 1 - Artist 1", text(R.id.title));
        assertEquals("Pause", text(R.id.playPause));
        String[] titles = {"Favorite", "Previous", "PlayPause", "Next", "Close"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], notification().actions[i].title);
        }
        // The channel must exist under the music_Service id for the foreground notification to be
        // posted to it.
        assertNotNull(music.getSystemService(NotificationManager.class)
                .getNotificationChannel(music.getString(R.string.music_Service)));
    }

    @Test
    public void emptyLibraryLoadsNothing() {
        // No durations means zero rows, so nothing loads and the title keeps its empty text.
        start();
        assertFalse(music.isPlaying());
        assertEquals("", text(R.id.title));
    }

    @Test
    public void savedIndexOutsideLibraryStartsAtFirstSong() {
        // Index 3 with a single song is out of range, so onServiceConnected falls back to index 0.
        PlaybackStorage.saveCurrentIndex(3);
        start(60000);
        assertEquals("Song 1 - Artist 1", text(R.id.title));
    }

    @Test
    public void permissionAskedThenGrantedBindsService() {
        // The permission is not granted here, so onCreate requests it and binds nothing until the
        // result arrives.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Only the first grant result is read; the request code and permission names are ignored.
        screen.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void playPauseFromScreenAndNotification() throws Exception {
        start(60000);
        // The track is playing after start, so the first click pauses it.
        click(R.id.playPause);
        assertFalse(music.isPlaying());
        assertEquals("Play", text(R.id.playPause));
        // Action 2's icon follows the state: play icon while paused, pause icon while playing.
        assertEquals(R.drawable.ic_play_24, notification().actions[2].icon);
        sendAction(2);
        assertTrue(music.isPlaying());
        assertEquals("Pause", text(R.id.playPause));
        assertEquals(R.drawable.ic_pause_24, notification().actions[2].icon);
    }

    @Test
    public void nextAndPreviousWrapAndAreSaved() throws Exception {
        start(60000, 60000, 60000);
        // Previous from the first of three songs wraps to the last, index 2 with song id 3, and
        // both the index and the song id are saved.
        click(R.id.previous);
        assertEquals("Song 3 - Artist 3", text(R.id.title));
        assertEquals(2, PlaybackStorage.getCurrentIndex());
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("playback", 0)
                .getLong("songId", 0));
        // Next from the last song wraps to index 0; actions 3 and 1 then move to song 2 and back.
        click(R.id.next);
        assertEquals("Song 1 - Artist 1", text(R.id.title));
        sendAction(3);
        assertEquals("Song 2 - Artist 2", text(R.id.title));
        sendAction(1);
        assertEquals("Song 1 - Artist 1", text(R.id.title));
        assertEquals(0, PlaybackStorage.getCurrentIndex());
    }

    @Test
    public void endOfTrackPlaysNextButErrorDoesNotSkip() {
        start(60000, 60000);
        // 61000 ms passes the end of the 60000 ms first track, which moves on to song 2 and keeps
        // playing.
        play(61000);
        assertEquals("Song 2 - Artist 2", text(R.id.title));
        assertTrue(music.isPlaying());
        // A player error leaves the current track and the saved index unchanged.
        shadowOf(music.mediaPlayer).invokeErrorListener(1, 0);
        idle();
        assertEquals("Song 2 - Artist 2", text(R.id.title));
        assertEquals(1, PlaybackStorage.getCurrentIndex());
        // With the shadow's media info cleared, the next track cannot be prepared and the button
        // shows Play.
        ShadowMediaPlayer.resetStaticState(); // no track can be opened now
        click(R.id.next);
        assertEquals("Play", text(R.id.playPause));
    }

    @Test
    public void repeatCyclesOffAllOneOff() {
        start(60000, 60000);
        // Repeat cycles off, all, one, off; repeat-all does not make the player loop.
        click(R.id.repeat);
        assertTrue(music.repeatEnabled);
        assertFalse(music.mediaPlayer.isLooping());
        click(R.id.repeat);
        assertTrue(music.repeatOne);
        // With repeat-one, 130000 ms covers more than two plays of the 60000 ms song 1 without
        // moving to song 2.
        play(130000);
        assertEquals("Song 1 - Artist 1", text(R.id.title));
        assertTrue(music.isPlaying());
        click(R.id.repeat);
        assertFalse(music.repeatEnabled || music.repeatOne);
        assertFalse(music.mediaPlayer.isLooping());
    }

    @Test
    public void shuffleNextTakesRandomTracks() {
        // In order, next would give (before + 1) % 5, e.g. 4 to 0; over 20 steps, a shuffle that
        // matches this every time is very unlikely.
        start(60000, 60000, 60000, 60000, 60000);
        click(R.id.shuffle);
        boolean outOfOrder = false;
        for (int step = 0; step < 20; step++) {
            int before = music.index;
            click(R.id.next);
            outOfOrder |= music.index != (before + 1) % 5;
        }
        assertTrue(outOfOrder);
    }

    @Test
    public void seekBarDragSeeksPlayerAndShowsTime() {
        start(185000);
        SeekBar seekBar = activity.get().findViewById(R.id.seekBar);
        // fromUser true marks the change as a drag, so the listener seeks the player, and 61000 ms
        // shows as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertEquals(61000, music.mediaPlayer.getCurrentPosition());
        assertEquals("1:01", text(R.id.currentTime));
    }

    @Test
    public void stopSavesStateThatNextStartRestores() {
        // Sets index 1, position 30000, repeat-all and shuffle, then stopping the screen saves the
        // position and flags before both are destroyed.
        start(60000, 60000, 60000);
        click(R.id.next);
        music.seekTo(30000);
        click(R.id.repeat);
        click(R.id.shuffle);
        activity.pause().stop().destroy();
        service.destroy();
        // A second start in the same test reads the saved state back.
        start(60000, 60000, 60000);
        assertEquals("Song 2 - Artist 2", text(R.id.title));
        assertTrue(music.mediaPlayer.getCurrentPosition() >= 30000);
        assertTrue(music.repeatEnabled && music.shuffle);
        assertFalse(music.repeatOne);
        // Another track starts from its beginning, not from the restored position.
        music.playNext();
        idle();
        assertTrue(music.mediaPlayer.getCurrentPosition() < 30000);
    }

    @Test
    public void audioFocusPausesResumesAndDucks() {
        start(60000);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                music.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a later gain resumes; ducking keeps playing; after a
        // permanent loss, a gain does not resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(music.isPlaying());
        assertEquals("Play", text(R.id.playPause));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(music.isPlaying());
        assertEquals("Pause", text(R.id.playPause));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(music.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(music.isPlaying());
    }

    @Test
    public void headphonesOutPauses() {
        start(60000);
        // The becoming-noisy broadcast, sent when audio output is about to leave the headphones,
        // pauses playback.
        music.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(music.isPlaying());
    }

    @Test
    public void favoriteActionTogglesSongAndIcon() throws Exception {
        start(60000);
        String list = music.getString(R.string.favTracks);
        // Song 1 has id 1 in the fake library; the first tap adds it with the filled icon, and the
        // second removes it.
        sendAction(0);
        assertEquals(1, music.favoritesStore.findSong(list, 1));
        assertEquals(R.drawable.ic_favorite_24, notification().actions[0].icon);
        sendAction(0);
        assertEquals(0, music.favoritesStore.findSong(list, 1));
        assertEquals(R.drawable.ic_favorite_not_24, notification().actions[0].icon);
    }

    @Test
    public void closeActionFinishesUnbindsAndServiceReleases() throws Exception {
        start(60000);
        // Close finishes the screen; destroying it then unbinds through onDestroy, and destroying
        // the service ends the player and removes the foreground notification.
        sendAction(4);
        assertTrue(activity.get().isFinishing());
        activity.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music.mediaPlayer).getState());
        assertTrue(shadowOf(music).getNotificationShouldRemoved());
    }
}
