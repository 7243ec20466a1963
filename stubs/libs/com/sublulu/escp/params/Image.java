// Stand-in for the ESC/POS template library's Image: an image element (type 3): its path,
// alignment (format) and the line feeds after it.
package com.sublulu.escp.params;

public class Image {

    private String path;

    private int format;

    private int line;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
