// Stand-in for the TakePhoto library's TImage: one picked image, its source and its compressed
// copy.
package com.jph.takephoto.model;

public class TImage {

    private final String originalPath;

    private final String compressPath;

    public TImage(String originalPath, String compressPath) {
        this.originalPath = originalPath;
        this.compressPath = compressPath;
    }

    /**
     * The picked image's URI, as the gallery gave it.
     */
    public String getOriginalPath() {
        return originalPath;
    }

    /**
     * The file path of the compressed JPEG, or null when none was written.
     */
    public String getCompressPath() {
        return compressPath;
    }
}
