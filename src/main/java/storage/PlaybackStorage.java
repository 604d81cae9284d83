package storage;

import android.content.Context;
import android.content.SharedPreferences;

import model.Song;

/**
 * What playback resumes from on the next start: the playlist index, the song, the position and
 * the repeat and shuffle flags. BasePlaybackApp sets it up with the application context.
 */
public final class PlaybackStorage {

    private static SharedPreferences preferences;

    private PlaybackStorage() {
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE);
    }

    public static void saveCurrentSong(Song song) {
        preferences.edit().putLong("songId", song.getId()).apply();
    }

    public static void saveCurrentIndex(int index) {
        preferences.edit().putInt("index", index).apply();
    }

    /**
     * The position is kept as text in milliseconds, the form MusicService.setStartPosition takes.
     */
    public static void savePlaybackState(int position, boolean repeatAll, boolean repeatOne,
                                         boolean shuffle) {
        preferences.edit()
                .putString("startPosition", String.valueOf(position))
                .putBoolean("repeatAll", repeatAll)
                .putBoolean("repeatOne", repeatOne)
                .putBoolean("shuffle", shuffle)
                .apply();
    }

    public static int getCurrentIndex() {
        return preferences.getInt("index", 0);
    }

    public static String getStartPosition() {
        return preferences.getString("startPosition", "0");
    }

    public static boolean isRepeatAll() {
        return preferences.getBoolean("repeatAll", false);
    }

    public static boolean isRepeatOne() {
        return preferences.getBoolean("repeatOne", false);
    }

    public static boolean isShuffle() {
        return preferences.getBoolean("shuffle", false);
    }
}
