// Stand-in for the TakePhoto library's TImage: one picked image's compressed copy.
package com.jph.takephoto.model;

public class TImage {

    private final String compressPath;

    public TImage(String compressPath) {
        this.compressPath = compressPath;
    }

    /**
     * The file path of the compressed JPEG, or null when none was written.
     */
    public String getCompressPath() {
        return compressPath;
    }
}
