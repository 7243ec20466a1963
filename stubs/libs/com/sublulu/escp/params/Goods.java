// Stand-in for the ESC/POS template library's Goods: one goods table column: its title (name),
// the row key it shows (variable), its width in GBK bytes and its alignment (format: 0 left,
// 1 centre, 2 right).
package com.sublulu.escp.params;

public class Goods {

    private String name;

    private String variable;

    private int width;

    private int format;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
