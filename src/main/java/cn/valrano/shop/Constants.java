package cn.valrano.shop;

public class Constants {
    /**
     * Lets desktop Chrome inspect the app's WebViews.
     */
    public static final boolean DEBUG_WEBVIEW_ENABLE = false;
}
