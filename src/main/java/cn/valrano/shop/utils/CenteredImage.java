/*
 * Treats a Bitmap as a black-and-white grid of a chosen width centred horizontally on it, so
 * callers can sample pixels as dark or light by weighted grey level.
 */
package cn.valrano.shop.utils;

import android.graphics.Bitmap;

public class CenteredImage {

    private Bitmap image;
    private int width;

    public CenteredImage(Bitmap image, int width) {
        this.image = image;
        this.width = width;
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public boolean isBlack(int x, int y) {
        // Example: a 400-pixel bitmap read at width 384 gives offset 8, so x = 0 samples column 8;
        // a width wider than the bitmap makes the offset negative and outer columns read as white.
        int offset = (image.getWidth() - width) / 2;
        x += offset;
        if (x >= 0 && x < image.getWidth() && y >= 0 && y < image.getHeight()) {
            int pixel = image.getPixel(x, y);

            // 灰度值小于128视为黑色
            return (int) (0.3 * ((pixel & 0x00ff0000) >> 16) +
                    0.59 * ((pixel & 0x0000ff00) >> 8) + 0.11 * (pixel & 0x000000ff)) < 128;
        } else {
            return false;
        }
    }

}
