/*
 * Keeps two small text files in a shop folder on external storage: one holding a single ID string
 * and one listing printer IPs one per line. Every method first creates the folder if missing;
 * reads return null or an empty list when the file is absent, the ID write overwrites from the
 * start and the IP write appends. Errors are printed and swallowed, so callers see null, a partial
 * list or a skipped write.
 */
package cn.valrano.shop.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    // SD卡目录
    public final static String filePath = Environment.getExternalStorageDirectory().getPath() + "/shop/";
    public final static String uuidfileName = "uuid.txt";
    public final static String printerIPfileName = "printerIP.txt";

    public static String readUUID() {
        String UUID = null;
        InputStreamReader inputStreamReader = null;

        File f = new File(filePath);
        // 判断文件目录是否存在
        if (!f.exists()) {
            f.mkdirs();
        }

        File file = new File(filePath + uuidfileName);
        try {
            if (file.exists()) {

                inputStreamReader = new InputStreamReader(new FileInputStream(file));
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                // Only the first line counts; an empty file gives null.
                UUID = bufferedReader.readLine();
                inputStreamReader.close();
                bufferedReader.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UUID;
    }

    public static void whiteUUID(String uuid) {
        File f = new File(filePath);
        // 判断文件目录是否存在
        if (!f.exists()) {
            f.mkdirs();
        }

        File file = new File(filePath + uuidfileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            // "rwd" mode writes content through to storage on each write; writing starts at offset
            // 0 with no newline, since readUUID takes the first line.
            RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
            randomFile.seek(0);
            randomFile.write(uuid.getBytes());
            randomFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static List<String> readIP() {
        InputStreamReader inputStreamReader = null;
        List<String> list = new ArrayList<>();

        File f = new File(filePath);
        // 判断文件目录是否存在
        if (!f.exists()) {
            f.mkdirs();
        }

        File file = new File(filePath + printerIPfileName);
        try {
            if (file.exists()) {

                inputStreamReader = new InputStreamReader(new FileInputStream(file));
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    // Each line is kept as is, including blank lines and repeats.
                    list.add(line);
                }
                inputStreamReader.close();
                bufferedReader.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void whiteIP(String ip) {
        File f = new File(filePath);
        // 判断文件目录是否存在
        if (!f.exists()) {
            f.mkdirs();
        }

        File file = new File(filePath + printerIPfileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
            // 追加到文件末尾
            randomFile.seek(randomFile.length());
            // The newline separates entries so readIP returns one per line; the same IP written
            // twice appears twice.
            ip = ip + "\n";
            randomFile.write(ip.getBytes());
            randomFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
