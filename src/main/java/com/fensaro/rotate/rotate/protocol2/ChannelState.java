package com.fensaro.rotate.rotate.protocol2;

/**
 * The selected output channel and the sound-field point on a width by height grid (14 by 14,
 * so raw 7 is the centre).
 */
public class ChannelState {
    private int index = 0;
    private int mode = 0;
    private int x = 0;
    private int y = 0;
    private int width = 14;
    private int height = 14;

    public int getChannelIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * The caller has already shifted the point by half the grid, so it is kept as x.
     */
    public void setCenterX(int x) {
        setX(x);
    }

    public void setCenterY(int y) {
        setY(y);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
