package com.fensaro.rotate.rotate;

/**
 * One track row. getId() is what the list sends when a row is tapped. Text fields start as ""
 * rather than null, and selected starts true.
 */
public class MusicItem {
    //Instant variable declaration
    private long id = 0;
    private String title = "";
    private String artist = "";
    private String path = "";
    private Boolean selected = true;

    //getter, setter of each instant variable
    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The value is discarded; MusicItem has no duration field.
     */
    public void setDuration(long duration) {

    }

    public void setGenre(String genre) {

    }

    public void setTrackNumber(int i) {
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean b) {
        this.selected = b;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setId(long id) {
        this.id = id;
    }
}
