package com.fensaro.rotate.rotate;

/**
 * One track row. getId() is what the list sends when a row is tapped. Text fields start as ""
 * rather than null, and subtitleHidden starts true.
 */
public class MusicItem {
    //Instant variable declaration
    private long id = 0;
    private String path = "";
    private String subtitle = "";
    private String name = "";
    private Boolean subtitleHidden = true;

    //getter, setter of each instant variable
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getId() {
        return id;
    }

    public boolean isSubtitleHidden() {
        return subtitleHidden;
    }

    /**
     * The value is discarded; MusicItem has no album id field.
     */
    public void setAlbumId(long albumId) {

    }

    public void setAlbum(String album) {

    }

    public void setDuration(int duration) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubtitleHidden(boolean subtitleHidden) {
        this.subtitleHidden = subtitleHidden;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setId(long id) {
        this.id = id;
    }
}
