// Stand-in for the ESC/POS template library's Text: a text element (type 0): the text, its
// alignment (format), size (1 to 8), bold, underline and the line feeds after it.
package com.sublulu.escp.params;

public class Text {

    private String text;

    private int format;

    private int size;

    private boolean bold;

    private boolean underline;

    private int line;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
