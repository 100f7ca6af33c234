package com.selbera.android.data;

/**
 * The size an image is wanted at, and whether a thumbnail will do.
 */
public class ImageSize {

    private int width;
    private int height;
    private boolean thumb;
    private boolean hasThumbFile;

    /**
     * thumb and hasThumbFile stay false until their setters are called.
     */
    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setThumb(boolean thumb) {
        this.thumb = thumb;
    }

    public void setHasThumbFile(boolean hasThumbFile) {
        this.hasThumbFile = hasThumbFile;
    }
}
