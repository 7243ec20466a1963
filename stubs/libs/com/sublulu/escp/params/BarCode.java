// Stand-in for the ESC/POS template library's BarCode: a barcode element (type 1): its
// content, alignment (format), bar width and height in dots and the line feeds after it.
package com.sublulu.escp.params;

public class BarCode {

    private String content;

    private int format;

    private int width;

    private int height;

    private int line;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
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

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
