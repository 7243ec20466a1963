// Stand-in for the TakePhoto library's CompressConfig: the limits a picked image is compressed
// to.
package com.jph.takephoto.compress;

public class CompressConfig {

    /** Largest file size in bytes; 0 means no limit. */
    private int maxSize;

    /** Largest width or height in pixels; 0 means no limit. */
    private int maxPixel;

    /** Kept for the callers; a gallery pick never deletes the user's own file. */
    private boolean enableReserveRaw = true;

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxPixel() {
        return maxPixel;
    }

    public static class Builder {

        private final CompressConfig config = new CompressConfig();

        public Builder setMaxSize(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            config.maxPixel = maxPixel;
            return this;
        }

        public Builder enableReserveRaw(boolean enableReserveRaw) {
            config.enableReserveRaw = enableReserveRaw;
            return this;
        }

        public CompressConfig create() {
            return config;
        }
    }
}
