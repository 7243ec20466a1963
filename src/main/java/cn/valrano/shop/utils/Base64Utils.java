/*
 * Turns Base64 text into bytes and zlib-inflates bytes into a String; the byte array from
 * decodeBase64 can be passed straight to decompress. Neither method throws on bad data: decoding
 * yields null and inflation falls back to the input bytes, with the stack trace printed in both
 * cases.
 */
package cn.valrano.shop.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;

import android.util.Base64;

/**
 * Base64的解压缩编码工具类
 */
public class Base64Utils {

    /**
     * Base64解码，失败时返回null
     */
    public static byte[] decodeBase64(String data) {
        byte[] bytes = null;
        try {
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 解压，失败时按原始数据转换为字符串
     */
    public static String decompress(byte[] bytes) {
        //创建解压缩类
        Inflater decompresser = new Inflater();
        //设置为默认值
        decompresser.reset();
        // 给解压器 输入数据
        decompresser.setInput(bytes);

        // Sized to the compressed length as a first guess; the stream grows as inflate hands back
        // up to 1024 bytes per pass.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        byte[] buf = new byte[1024];
        try {
            while (!decompresser.finished()) {
                int len = decompresser.inflate(buf);
                // A truncated stream runs out of input before it finishes; it fails like a corrupt
                // one.
                if (len == 0 && decompresser.needsInput() && !decompresser.finished()) {
                    throw new IOException("incomplete compressed data");
                }
                out.write(buf, 0, len);
            }

            // Reached only after the stream finishes, so any exception, such as a
            // DataFormatException on non-zlib data, leaves bytes holding the input.
            bytes = out.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 使用完解压器,要调用此方法,释放空间
        decompresser.end();
        // Decodes with the platform default charset.
        return new String(bytes);
    }
}
