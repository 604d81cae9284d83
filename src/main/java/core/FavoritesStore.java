package core;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Song ids kept in named lists, such as the favourites list, in an SQLite database.
 */
public class FavoritesStore extends SQLiteOpenHelper {

    public FavoritesStore(Context context) {
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE songs (list TEXT NOT NULL, song_id INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * How many rows the song has in the list: 0 when it is not in it.
     */
    public int findSong(String list, long id) {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM songs WHERE list = ? AND song_id = ?",
                new String[]{list, String.valueOf(id)});
    }

    public void addSong(String list, long id) {
        getWritableDatabase().execSQL("INSERT INTO songs (list, song_id) VALUES (?, ?)",
                new Object[]{list, id});
    }

    public void removeSong(String list, long id) {
        getWritableDatabase().execSQL("DELETE FROM songs WHERE list = ? AND song_id = ?",
                new Object[]{list, id});
    }
}
