package cn.valrano.shop.utils;

/**
 * ESC/POS commands as strings, appended to the ticket text. Every parameter stays under 128, so
 * each char becomes one byte in the GBK encoding of the ticket.
 */
public class PrintEncoding {

    /**
     * ESC a n: 0 left, 1 centre, 2 right.
     */
    public static String getAlignCmd(int align) {
        return "\u001ba" + (char) align;
    }

    /**
     * ESC E n. Here 0 turns bold on and 1 turns it off.
     */
    public static String getFontBoldCmd(int flag) {
        return "\u001bE" + (char) (flag == 0 ? 1 : 0);
    }

    /**
     * ESC - n for ASCII and FS - n for Chinese characters.
     */
    public static String getUnderlineCmd(Boolean underline) {
        char n = (char) (underline ? 1 : 0);
        return "\u001b-" + n + "\u001c-" + n;
    }

    /**
     * GS ! n: width multiplier in the high nibble, height in the low one.
     */
    public static String getFontSizeCmd(int mode) {
        return "\u001d!" + (char) mode;
    }

    /**
     * GS V 66 0: feed to the cutter and cut.
     */
    public static String getCutPaperCmd() {
        return "\u001dV" + (char) 66 + (char) 0;
    }
}
