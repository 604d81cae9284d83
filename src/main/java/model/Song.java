package model;

/**
 * One audio file of the device's media library, as MainActivity reads it from MediaStore.
 */
public class Song {

    private final long id;
    private final String title;
    private final String artist;
    private final String path;

    public Song(long id, String title, String artist, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }
}
