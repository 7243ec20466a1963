// Stand-in for the ESC/POS template library's QrCode: a QR code element (type 2): its
// content, alignment (format), module size in dots and the line feeds after it.
package com.sublulu.escp.params;

public class QrCode {

    private String content;

    private int format;

    private int size;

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

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
