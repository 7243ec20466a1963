/*
 * Builds ESC/POS byte streams for receipt printers and hands them to the printing services through
 * broadcast Intents. The test pages come from resource strings written straight into a
 * ByteArrayOutputStream, between the shared command byte arrays. A server print task takes a
 * different path: addPrintTask calls sendPrintTask, which fills a JSON template, walks its
 * sections and uses chained private builders to append text, code and style fragments to the
 * instance field commandString. That string is then GBK-encoded between the init, font-mode and
 * feed bytes and broadcast under "action.print". The public send methods are synchronized, so
 * tasks sent through the same instance do not interleave their fragments.
 */
package cn.valrano.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintService;
import cn.valrano.shop.item.PrintTaskItem;
import cn.valrano.shop.item.PrinterConfigsResult;
import cn.valrano.shop.print.PrintTypeFragment;
import cn.valrano.shop.utils.CenteredImage;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.PrintEncoding;
import cn.valrano.shop.utils.StringUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sublulu.escp.params.BarCode;
import com.sublulu.escp.params.Constant;
import com.sublulu.escp.params.Goods;
import com.sublulu.escp.params.Image;
import com.sublulu.escp.params.PosParam;
import com.sublulu.escp.params.PosTpl;
import com.sublulu.escp.params.QrCode;
import com.sublulu.escp.params.Text;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//生成Byte[]数组类
public class FileOutputStyle {
    /**
     * Shared instance created lazily by getInstance; it keeps the Context passed on the first
     * call.
     */
    static FileOutputStyle mFileOutputStyle;
    /**
     * Used to read resource strings and to send every broadcast except printTest's, which uses the
     * Activity it is given.
     */
    private Context mContext;
    private BluetoothPrintService mBluetoothPrintService;
    private final String TAG = "FileOutputStyle";
    /**
     * Numbers of tasks already broadcast by addPrintTask. It is static, so all instances share it
     * for the life of the process, and it only grows.
     */
    static ArrayList<String> printtasklist = new ArrayList<String>();
    final byte[] initprint = {0x1B, 0x40};//初始化打印机
    final byte[] printnext = {0x0D, 0x0A};//打印完毕后走纸
    final byte[] printnext1 = {0x1b, 0x64, 0x05};//手动走纸五行
    final byte[] chinesebyte = {0x1C, 0x21, 0x0C};//设置字体模式
    final byte[] bytesize = {0x1D, 0x21, 0x00};
    final byte[] bytesize1 = {0x1D, 0x21, 0x11};
    final byte[] bytesize2 = {0x1D, 0x21, 0x01};
    final byte[] bytestyle0 = {0x1B, 0x61, 0x00};//字体靠左
    final byte[] bytestyle1 = {0x1B, 0x61, 0x01};//字体居中
    final byte[] bytestyle2 = {0x1B, 0x61, 0x02};//字体靠右
    final byte[] end = {0x1B, 0x4A, (byte) 0x90};//走纸至裁剪
    final byte[] blankLines = {0x0A, 0x0A};//两部分空行
    final byte[] hul = {0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x0A};//虚线
    final byte[] huanhang = {0x0A};//换行
    final byte[] space = {0x20};//空格
    //常用ESC/POS指令
    final byte[][] byteCommands = {{0x1B, 0x40}, {0x1B, 0x4D, 0x00}, {0x1B, 0x4D, 0x01}, {0x1D, 0x21, 0x00},
            {0x1D, 0x21, 0x11}, {0x1B, 0x45, 0x00}, {0x1B, 0x45, 0x01}, {0x1B, 0x7B, 0x00}, {0x1B, 0x7B, 0x01},
            {0x1D, 0x42, 0x00}, {0x1D, 0x42, 0x01}, {0x1B, 0x56, 0x00}, {0x1B, 0x56, 0x01}, {0x1B, 0x61, 0x00},
            {0x1B, 0x61, 0x01}, {0x1B, 0x61, 0x02}, {0x1B, 0x4A, 0x50}};
    /**
     * Repeated by divider() to draw the rule between ticket sections.
     */
    String dividerString="-";
    /**
     * Accumulator for the ticket being built. Each builder method appends its fragment and returns
     * this, and sendPrintTask GBK-encodes the whole string once the template has been walked.
     */
    String commandString="";
    /**
     * Appended by line() once for each requested line break.
     */
    String newLine="\n";
    String enter="\n";

    public FileOutputStyle(Context context) {
        this.mContext = context;
    }

    /**
     * Lazy singleton: the first call creates the object with its Context, and later calls return
     * that same object and ignore their argument.
     */
    public static FileOutputStyle getInstance(Context context)  {
        if (mFileOutputStyle == null)  {
            mFileOutputStyle = new FileOutputStyle(context);
        }
        return mFileOutputStyle;
    }

    //string 转 byte[]  gbk模式
    public static byte[] getBytes(String text) {
        // GBK is the encoding used by the page builders and by sendPrintTask, so CJK characters
        // encode as two bytes each while ASCII control characters stay single bytes.
        return getBytes(text, "GBK");
    }

    /**
     * Charset.forName throws for an unknown or unsupported name, so callers must pass a name the
     * platform supports.
     */
    public static byte[] getBytes(String text, String charsetName) {
        return text.getBytes(Charset.forName(charsetName));
    }

    //打印请求背景图。
    public byte[] transPrintMode(Bitmap bitmap) {
        // Converts a bitmap to the ESC/POS raster image command GS v 0, which is an 8-byte header
        // followed by one bit per pixel, with rows written top to bottom. The bitmap is wrapped in
        // CenteredImage at its own width, and that wrapper supplies the width, the height and
        // isBlack for each pixel.
        CenteredImage centeredImage = new CenteredImage(bitmap, bitmap.getWidth());//打印区域与边界对齐 居中
        byte[] cmd = new byte[8];  //4+4B
        cmd[0] = 0x1d;
        cmd[1] = 0x76;
        cmd[2] = 0x30;
        cmd[3] = 0x00;
        // Width rounds up to whole bytes: 384 pixels give 48 bytes, while 385 give 49, and that
        // last byte carries one real pixel.
        int widthBytes = (centeredImage.getWidth() + 7) / 8;      /*每个字节8位换算字节宽度*/
        int height = centeredImage.getHeight();
        // The printer reads width and height as little-endian 16-bit values. A height of 300 rows
        // gives yL = 44 and yH = 1, because 1 * 256 + 44 = 300.
        int xL = widthBytes % 256;
        int xH = widthBytes / 256;
        int yL = height % 256;
        int yH = height / 256;
        cmd[4] = (byte) xL;// 图像单位字节
        cmd[5] = (byte) xH;// 图像单位字节高8位
        cmd[6] = (byte) yL;// 图像单位行数
        cmd[7] = (byte) yH;// 图像单位行数高8位

        // One byte per 8 horizontal pixels for each row; the inner loop writes exactly widthBytes
        // bytes per row because i steps by 8 up to the width.
        byte[] bytes = new byte[widthBytes * centeredImage.getHeight()];

        int offset = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0, width = centeredImage.getWidth(); i < width; i += 8) {
                // Packs eight pixels most significant bit first, so the leftmost pixel ends in bit
                // 7. Black, white, then six black give 0b10111111 = 0xBF, and each set bit is a
                // printed dot.
                int value = 0;
                value = (centeredImage.isBlack(i, j) ? 1 : 0) | value;
                value <<= 1;
                value = (centeredImage.isBlack(i + 1, j) ? 1 : 0) | value;
                value <<= 1;
                value = (centeredImage.isBlack(i + 2, j) ? 1 : 0) | value;
                value <<= 1;
                value = (centeredImage.isBlack(i + 3, j) ? 1 : 0) | value;
                value <<= 1;
                value = (centeredImage.isBlack(i + 4, j) ? 1 : 0) | value;
                value <<= 1;
                value = (centeredImage.isBlack(i + 5, j) ? 1 : 0) | value;
                value <<= 1;
                value = (centeredImage.isBlack(i + 6, j) ? 1 : 0) | value;
                value <<= 1;
                value = (centeredImage.isBlack(i + 7, j) ? 1 : 0) | value;
                bytes[offset++] = (byte) value;
            }
        }

        // Header followed by the pixel data in one array; addPrintTask(Bitmap) wraps it with the
        // init and feed bytes.
        byte[] codecontent = new byte[cmd.length + bytes.length];
        System.arraycopy(cmd, 0, codecontent, 0, cmd.length);
        System.arraycopy(bytes, 0, codecontent, cmd.length, bytes.length);
        return codecontent;
    }

    //打印测试页数据
    public byte[] setNewOutputStream() {
        // Builds the printer self-test page from resource strings printtest1 to printtest11, all
        // encoded as GBK, in four parts: a centred double-size title, then a normal-size
        // left-aligned body, a three-row sample table and a closing section.
        String USBNumber = "";
        String BLENumber = "";
        if(Application.USBPrintNumber!=null)
            USBNumber=USBNumber+Application.USBPrintNumber;
        if(Application.BluePrintNumber!=null)
            BLENumber=BLENumber+Application.BluePrintNumber;
        // The machine number is the USB number followed by the Bluetooth number. It is empty when
        // neither is set, and when both are set they run together with no separator.
        String machine = USBNumber + BLENumber;
        ByteArrayOutputStream ostream = null;
        File f = new File("/mnt/sdcard/" + "liumeng");
        Resources res = mContext.getResources();
        String string1 = res.getString(R.string.printtest1);
        String string2 = res.getString(R.string.printtest2);
        String string3 = res.getString(R.string.printtest3) + machine;
        String string4 = res.getString(R.string.printtest4);
        String string5 = res.getString(R.string.printtest5);
        String string6 = res.getString(R.string.printtest6);
        String string7 = res.getString(R.string.printtest7);
        String string8 = res.getString(R.string.printtest8);
        String string9 = res.getString(R.string.printtest9);
        String string10 = res.getString(R.string.printtest10);
        String string11 = res.getString(R.string.printtest11);
        if (f.exists()) {
            f.delete();
        }
        try {
            ostream = new ByteArrayOutputStream();

            // Order matters: the initialise command goes first so that modes left over from an
            // earlier job are reset, then the font mode, then double size and centring for the
            // title.
            ostream.write(initprint);//初始化打印机
            //第一部分
            ostream.write(chinesebyte);//设置字体模式
            ostream.write(bytesize1);
            ostream.write(bytestyle1);
            ostream.write(getBytes(string1));
            ostream.write(huanhang);//换行
            // Size and alignment go back to normal before the body; otherwise every following line
            // would print double size and centred.
            ostream.write(bytesize);//关闭宽高放大模式
            ostream.write(bytestyle0);
            ostream.write(blankLines);
            ostream.write(getBytes(string2));
            ostream.write(huanhang);
            ostream.write(getBytes(string3));
            ostream.write(huanhang);
            ostream.write(getBytes(string4));
            // string5 follows string4 with no newline in between, so the switch to right alignment
            // is sent in the middle of that line.
            ostream.write(bytestyle2);
            ostream.write(getBytes(string5));//右对齐
            ostream.write(huanhang);
            ostream.write(huanhang);

            //第二部分
            ostream.write(bytestyle0);//左对齐
            // Three identical rows of string6, string7 and string8, separated by seven and then
            // six spaces, printed at the size set by bytesize2.
            ostream.write(bytesize2);
            ostream.write(getBytes(string6));
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(getBytes(string7));
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(getBytes(string8));
            ostream.write(huanhang);

            ostream.write(getBytes(string6));
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(getBytes(string7));
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(getBytes(string8));
            ostream.write(huanhang);

            ostream.write(getBytes(string6));
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(getBytes(string7));
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(space);
            ostream.write(getBytes(string8));
            ostream.write(huanhang);

            //第三部分
            ostream.write(bytesize);
            ostream.write(getBytes(string9));
            ostream.write(huanhang);
            ostream.write(huanhang);
            ostream.write(huanhang);
            ostream.write(bytesize1);
            ostream.write(getBytes(string10));
            ostream.write(huanhang);

            //第四部分
            ostream.write(bytesize);
            ostream.write(getBytes(string11));
            ostream.write(huanhang);

            //打印完毕走纸
            ostream.write(end);

            ostream.flush();
        } catch (FileNotFoundException e) {
            CrashReport.postCatchedException(e); // bugly会将这个throwable上报
            e.printStackTrace();
        } catch (IOException e) {
            CrashReport.postCatchedException(e); // bugly会将这个throwable上报
            e.printStackTrace();
        } finally {
            // Returning from finally hands back whatever was written, even after a caught
            // exception, so a write failure yields a shortened page. The null at the end is
            // reached only if the stream was never created.
            if (ostream != null) {
                byte[] bytes = ostream.toByteArray();
                try {
                    ostream.close();
                } catch (IOException e) {
                    CrashReport.postCatchedException(e); // bugly会将这个throwable上报
                    e.printStackTrace();
                }
                return bytes;
            }
        }
        return null;
    }

    //发送订单给usb
    public synchronized void addPrintTask(PrintTaskItem printTaskItem, boolean issilent, boolean skipPrinted) throws IOException {
        // Task numbers already sent are kept in the static printtasklist. Only a skipPrinted call
        // checks that list and skips a number that is already present. Any other call always
        // prints and appends the number again.
        boolean isprint = true;
        // An unsuccessful result is dropped without any message, and a successful one that has no
        // task also returns without printing.
        if (printTaskItem.isSuccess()) {
            PrintTaskItem.Data.Task task = printTaskItem.getData().getTask();
            if (task == null) return;
            String taskNo = task.getNo();

            // Every stored number is compared with no early exit; a single match is enough to
            // suppress printing.
            if (skipPrinted) {
                for (String sentNo : printtasklist) {
                    if (sentNo.equals(taskNo)) isprint = false;
                }
            }
            Log.w(TAG, "isprint:" + isprint);
            if (isprint == true) {
                // If sendPrintTask throws, the number is not added, so a later skipPrinted call
                // for the same task still prints it.
                sendPrintTask(printTaskItem, issilent, taskNo);//发送自定义打印模板
                printtasklist.add(taskNo);
            }
        }
    }

    //向所有打印机发送空指令
    public synchronized void PrintTaskNULL(){
        // Sends only the printer-initialise bytes, silently and with empty order and printer
        // fields, to the USB service, the Bluetooth service and each cached network printer.
        Log.w("huopu", "发送空指令");
        byte[ ] buffer = this.initprint;
        /*****************usb*****************/
        Intent usbIntent = new Intent("action.usb.print");
        usbIntent.putExtra("data.pos",buffer);
        usbIntent.putExtra("data.callback.action", "");
        usbIntent.putExtra("data.silent", true);
        usbIntent.putExtra("data.name", "Print");
        usbIntent.putExtra("data.printerno","");
        usbIntent.putExtra("data.suborderNumber","");
        usbIntent.putExtra("printer.name","");
        this.mContext.sendBroadcast(usbIntent);
        /*****************ble*****************/
        Intent bluetoothIntent= new Intent("action.bluetooth.print");
        bluetoothIntent.putExtra("data.pos",buffer);
        bluetoothIntent.putExtra("data.callback.action", "");
        bluetoothIntent.putExtra("data.silent", true);
        bluetoothIntent.putExtra("data.name", "Print");
        bluetoothIntent.putExtra("data.printerno","");
        bluetoothIntent.putExtra("data.suborderNumber","");
        bluetoothIntent.putExtra("printer.name","");
        this.mContext.sendBroadcast(bluetoothIntent);
        /*****************network*****************/
        Map<String, PrinterConfigsResult.Data.Printers> strmap=CacheArrayList.getmServerMap();
        Set<String> keySet = strmap.keySet();
        Iterator<String> iterator = keySet.iterator();
        while(iterator.hasNext()) {
            String ip = iterator.next();
            if(ip!=null) {
                String ipv4Regex = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|[1-9])" +
                        "\\.(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)" +
                        "\\.(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)" +
                        "\\.(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)";
                Pattern pattern = Pattern.compile(ipv4Regex);
                Matcher matcher = pattern.matcher(ip);
                if (matcher.matches()) {
                    Intent networkIntent = new Intent("action.network.print");
                    // The address sent is taken from the cached Printers value, not from the map
                    // key.
                    networkIntent.putExtra("IP", strmap.get(ip).getIp_address());
                    networkIntent.putExtra("data.pos", buffer);
                    networkIntent.putExtra("data.callback.action", "");
                    networkIntent.putExtra("data.silent", true);
                    networkIntent.putExtra("data.name", "Print");
                    networkIntent.putExtra("data.printerno", "");
                    networkIntent.putExtra("data.suborderNumber", "");
                    networkIntent.putExtra("printer.name","");
                    this.mContext.sendBroadcast(networkIntent);
                }
            }
        }
    }

    //按打印机类型发送打印数据，GPRS打印机不发送
    public synchronized void PrintTask(String content, String printerType, String ip, boolean issilent, String orderNo,
            String printerName, String printerNo, String suborderNumber) {
        // Encodes content as GB2312. If that charset is unavailable, the buffer stays empty and an
        // empty job is still broadcast.
        LogUtils.w(TAG, content);
        byte[] buffer = new byte[0];
        try {
            buffer = content.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            CrashReport.postCatchedException(e); // bugly会将这个throwable上报
            e.printStackTrace();
        }
        Intent intent = null;
        // GPRS printers get no broadcast at all. USB and BLE types each get their own action, and
        // any other type is treated as a network printer and carries the IP. A null printerType
        // throws NullPointerException at equals.
        if (!printerType.equals(PrintTypeFragment.PRINTER_GPRS)) {
            //usb打印机
            if (printerType.equals(PrintTypeFragment.PRINTER_USB)) {
                intent = new Intent("action.usb.print");
            } else if (printerType.equals(PrintTypeFragment.PRINTER_BLE)) {
                //蓝牙打印机
                intent = new Intent("action.bluetooth.print");
            } else {
                //网口打印机
                intent = new Intent("action.network.print");
                intent.putExtra("IP", ip);
            }
        }
        if (intent == null) return;
        // These extras are read by the receiving services. orderNo, printerNo, suborderNumber and
        // printerName are passed on unchanged, including null.
        intent.putExtra("data.pos", buffer);
        intent.putExtra("data.callback.action", "");
        intent.putExtra("data.silent", issilent);
        intent.putExtra("data.name", "Print");
        intent.putExtra("data.orderno", orderNo);
        intent.putExtra("data.printerno", printerNo);
        intent.putExtra("data.suborderNumber", suborderNumber);
        intent.putExtra("printer.name", printerName);
        this.mContext.sendBroadcast(intent);
    }

    /**
     * 添加打印任务
     *
     * @param image   打印内容图片
     * @param orderNo 订单编号
     */
    public synchronized void addPrintTask(Bitmap image, String orderNo) {
        // Wraps a rendered bitmap between the init and feed bytes and broadcasts it under the
        // generic "action.print" action, never silently.
        byte[] imageContent = transPrintMode(image);//图片转码
        if (imageContent != null&&imageContent.length>0) {
            ByteArrayOutputStream os = null;
            try {
                os = new ByteArrayOutputStream();
                os.write(initprint);
                os.write(imageContent);
                os.write(end);
                byte[] buffer = os.toByteArray();
                if (buffer != null) {
                    Intent intent = new Intent("action.print");
                    intent.putExtra("data.pos", buffer);
                    intent.putExtra("data.callback.action", "");
                    intent.putExtra("data.silent", false);
                    intent.putExtra("data.name", "Print");
                    intent.putExtra("data.orderno", orderNo);
                    mContext.sendBroadcast(intent);
                    LogUtils.w(TAG, "send ACTION_USB_PRINT success");
                }
            } catch (IOException e) {
                CrashReport.postCatchedException(e); // bugly会将这个throwable上报
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        CrashReport.postCatchedException(e); // bugly会将这个throwable上报
                        e.printStackTrace();
                    }
                }
                // The bitmap is recycled here, so the caller must not draw or print it again after
                // this call.
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            }
        }
    }

    /**
     * Returns false for null and for "", and true for anything else, including whitespace.
     */
    public boolean isNotEmpty(String code) {
        if (code == null || code.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 类型:0 文本 1条形码 2二维码 3图片
     */
    private void print(JSONObject json) throws IOException {
        // Dispatches one template element by its "type". Values other than 0 to 3 append nothing,
        // and a missing type throws NullPointerException when the Integer is unboxed for the
        // switch.
        switch (json.getInteger("type")) {
            case 0:
                Text text = JSON.toJavaObject(json, Text.class);
                printText(text);
                break;
            case 1:
                BarCode barCode = JSON.toJavaObject(json, BarCode.class);
                printBarCode(barCode);
                break;
            case 2:
                QrCode qrCode = JSON.toJavaObject(json, QrCode.class);
                printQrCode(qrCode);
                break;
            case 3:
                Image image = JSON.toJavaObject(json, Image.class);
                printImage(image);
                break;
        }
    }

    private void printText(Text text) throws IOException {
        // Styles are switched on before the text and off after it, so each element ends at normal
        // weight, with no underline and at size 1. Only alignment carries over, and every element
        // sets it again.
        align(text.getFormat()).bold(text.isBold()).underline(text.isUnderline())
                .size(text.getSize()).printStr(text.getText())
                .boldOff(text.isBold()).underlineOff(text.isUnderline())
                .sizeReset().line(text.getLine());
    }

    private void printImage(Image image) throws IOException {
        align(image.getFormat()).image(image.getPath()).line(image.getLine());
    }

    /**
     * GS h height, GS w module width, then GS k 73 (CODE128, code set B) with the data length.
     * The ticket string carries bytes 0 to 127 only, so the height is capped at 127.
     */
    private void printBarCode(BarCode barCode) throws IOException {
        // "{B" selects code set B ahead of the content. For content "12345", data is "{B12345", so
        // the length character is 7. The width goes in unchanged as a single char.
        String data = "{B" + barCode.getContent();
        align(barCode.getFormat()).printStr("\u001dh" + (char) Math.min(barCode.getHeight(), 127)
                + "\u001dw" + (char) barCode.getWidth()
                + "\u001dk" + (char) 73 + (char) data.length() + data).line(barCode.getLine());
    }

    /**
     * GS ( k: module size, store the data (pL pH = its GBK length + 3), print the stored code.
     * pL must stay under 128 for the GBK string, so the content is limited to 124 bytes.
     */
    private void printQrCode(QrCode qrCode) throws IOException {
        // For content "ABC", len is 3 + 3 = 6, so pL = 6 and pH = 0. The whole string is
        // GBK-encoded later, so each char below 128 becomes exactly one byte.
        int len = getBytes(qrCode.getContent()).length + 3;
        align(qrCode.getFormat()).printStr("\u001d(k" + (char) 3 + (char) 0 + "1C" + (char) qrCode.getSize()
                + "\u001d(k" + (char) (len % 256) + (char) (len / 256) + "1P0" + qrCode.getContent()
                + "\u001d(k" + (char) 3 + (char) 0 + "1Q0").line(qrCode.getLine());
    }

    /**
     * Writes one column heading per template goods entry, each padded by fillLength to its column
     * width, at size 1 with no bold or underline; sendPrintTask ends the heading row with line(1).
     */
    private void printTitle(Goods goods) throws IOException {
        align(goods.getFormat()).bold(false).underline(false).size(1)
                .printStr(fillLength(goods.getName(), goods))
                .boldOff(false).underlineOff(false).sizeReset();
    }

    /**
     * Writes one receipt row per goods map: each template column looks up its variable in the map
     * and pads the value. A missing key throws NullPointerException at toString. line(0) adds
     * nothing, so all columns stay on one line until line(1) ends the row.
     */
    private void printGoods(Map<String, Object> good, List<Goods> goodsList) throws IOException {
        for (Goods goods : goodsList) {
            align(goods.getFormat()).bold(false).underline(false).size(1)
                    .printStr(fillLength(good.get(goods.getVariable()).toString(), goods))
                    .boldOff(false).underlineOff(false).line(0);
        }
        line(1);
    }

    /**
     * Pads by the byte length in Constant.DEFAULT_ENCODING rather than by character count, so a
     * multi-byte character takes up several columns. A source already at or over the width is
     * returned unchanged and never cut, and so is one with an unknown format.
     */
    private static String fillLength(String source, Goods goods) {
        try {
            int width = goods.getWidth();
            int len = source.getBytes(Constant.DEFAULT_ENCODING).length;
            switch (goods.getFormat()) {
                case 0:
                    while (len < width) {
                        source = source + " ";
                        len++;
                    }
                    break;
                // Centring puts the smaller half before the text: width 10 and "abc" leave 7
                // spaces, with 3 before and 4 after, giving "   abc    ".
                case 1:
                    if (len < width) {
                        String empty = "";
                        int empty_len = width - len;
                        int right_len = empty_len / 2;
                        int left_len = empty_len - right_len;
                        while (right_len > 0) {
                            empty = empty + " ";
                            right_len--;
                        }
                        while (left_len > 0) {
                            source = source + " ";
                            left_len--;
                        }
                        source = empty + source;
                    }
                    break;
                // Right alignment puts all the padding first: "abc" at width 10 gets 7 leading
                // spaces.
                case 2:
                    String left = "";
                    while (len < width) {
                        left = left + " ";
                        len++;
                    }
                    source = left + source;
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            CrashReport.postCatchedException(e); // bugly会将这个throwable上报
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Each builder appends to commandString and returns this so that calls chain; the order of the
     * chain is the order of the bytes on paper.
     */
    private FileOutputStyle align(int format) {
        commandString = commandString + PrintEncoding.getAlignCmd(format);
        return this;
    }

    private FileOutputStyle bold(Boolean bold) {
        // A null Boolean throws NullPointerException on unboxing, here and in boldOff, underline
        // and underlineOff.
        if (bold) {
            commandString = commandString + PrintEncoding.getFontBoldCmd(0);
        }
        return this;
    }

    private FileOutputStyle image(String path) throws IOException {
        return this;
    }

    /**
     * Appends the bold command with the opposite argument to bold(), and only when bold was
     * requested, so the on and off commands stay paired.
     */
    private FileOutputStyle boldOff(Boolean bold) {
        if (bold) {
            commandString = commandString + PrintEncoding.getFontBoldCmd(1);
        }
        return this;
    }

    private FileOutputStyle underline(Boolean underline) {
        if (underline) {
            commandString = commandString + PrintEncoding.getUnderlineCmd(underline);
        }
        return this;
    }

    private FileOutputStyle underlineOff(Boolean underline) {
        // Sends the underline-off command only when underline was switched on for this element.
        if (underline) {
            commandString = commandString + PrintEncoding.getUnderlineCmd(false);
        }
        return this;
    }

    private FileOutputStyle size(int size) {
        // A template size n from 2 to 8 maps to (n - 1) * 17, which puts the same value in both
        // nibbles: size 3 gives 34 = 0x22. Size 1 and any value outside 2 to 8 give 0.
        int mode = 0;
        switch (size) {
            case 2:
                mode = 17;
                break;
            case 3:
                mode = 34;
                break;
            case 4:
                mode = 51;
                break;
            case 5:
                mode = 68;
                break;
            case 6:
                mode = 85;
                break;
            case 7:
                mode = 102;
                break;
            case 8:
                mode = 119;
                break;
        }
        commandString = commandString + PrintEncoding.getFontSizeCmd(mode);
        return this;
    }

    private FileOutputStyle sizeReset() {
        // Mode 0, the same value that size(1) produces.
        commandString = commandString + PrintEncoding.getFontSizeCmd(0);
        return this;
    }

    private FileOutputStyle printStr(String content){
        commandString = commandString + content;
        return this;
    }

    /**
     * A count of zero or less appends nothing.
     */
    private FileOutputStyle line(int lineCount) {
        for(int i=0;i<lineCount;i++){
            commandString = commandString + newLine;
        }
        return this;
    }

    private FileOutputStyle divider(int length) {
        // The centring stays in commandString, so text after a divider is centred until the next
        // element sets its own alignment; sendPrintTask draws 25 dashes.
        align(1);
        for (int i = 0; i < length; i++) {
            commandString = commandString + dividerString;
        }
        return this;
    }

    private FileOutputStyle feedAndCut() {
        // Appended once, at the end of every ticket in sendPrintTask.
        commandString = commandString + PrintEncoding.getCutPaperCmd();
        return this;
    }

    /**
     * 发送自定义打印任务
     *
     * @param printTaskItem 要打印的数据
     */
    private void sendPrintTask(PrintTaskItem printTaskItem, boolean issilent, String taskNo) throws IOException {
        // Parses params into PosParam, which supplies the named values and the goods rows. It then
        // fills the template's placeholders, parses the result as PosTpl and walks the header,
        // goods table, bill and footer. It is called only from the synchronized addPrintTask,
        // which keeps the shared commandString to one ticket at a time.
        PrintTaskItem.Data.Task task = printTaskItem.getData().getTask();
        String params = printTaskItem.getData().getParams();
        String template = printTaskItem.getData().getTemplate();
        PosParam posParam = JSON.parseObject(params, PosParam.class);
        Map<String, Object> keys = posParam.getKeys();
        List<Map<String, Object>> goodsList = posParam.getGoods();
        // A ticket that failed partway must not leave its commands in front of this one.
        commandString = "";
        Pattern pattern = Pattern.compile(Constant.REPLACE_PATTERN);
        Matcher matcher = pattern.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // Every placeholder found in the template must exist in posParam's keys, otherwise
            // toString() throws. Placeholders sit inside the template's JSON strings, so each value
            // is escaped as a JSON string, its quotes dropped. quoteReplacement keeps any $ or \ in
            // it literal rather than treating it as a group reference.
            String value = JSON.toJSONString(keys.get(matcher.group(1)).toString());
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value.substring(1, value.length() - 1)));
        }
        // appendTail copies the text after the last placeholder; without it, the end of the
        // template would be lost and the JSON parse below would fail.
        matcher.appendTail(sb);
        // The template is parsed only after substitution, so placeholder values can sit in any
        // JSON string of the header, goods, bill or footer.
        PosTpl posTpl = JSON.parseObject(sb.toString(), PosTpl.class);
        for (JSONObject json : posTpl.getHeader()) {
            print(json);
        }
        // Ticket layout: header elements, a 25-dash rule, the column headings, a newline, one row
        // per goods map, another rule, the bill and footer elements, two line breaks, then the cut
        // command.
        divider(25)
                .line(1);
        // Columns come from the template's goods definitions and rows come from the params goods
        // list; each row uses every column definition.
        for (Goods good : posTpl.getGoods()) {
            printTitle(good);
        }
        line(1);
        for (Map<String, Object> good : goodsList) {
            printGoods(good, posTpl.getGoods());
        }
        divider(25)
                .line(1);
        for (JSONObject json : posTpl.getBill()) {
            print(json);
        }
        for (JSONObject json : posTpl.getFooter()) {
            print(json);
        }
        line(2);
        feedAndCut();

        // commandString holds every fragment appended by the builder methods above. It is cleared
        // before they run and again after the broadcast has been sent.
        if (!TextUtils.isEmpty(commandString)){
            ByteArrayOutputStream os = null;
            try {
                os = new ByteArrayOutputStream();
                // The ticket is wrapped as init, font mode, the GBK-encoded string and the feed
                // bytes; the control characters the builders add are below 128, so they pass
                // through as single bytes.
                os.write(initprint);
                os.write(chinesebyte);
                os.write(getBytes(commandString));
                os.write(end);
                byte[] buffer = os.toByteArray();
                if (buffer != null) {
                    //发送给打印服务
                    Intent intent = new Intent("action.print");
                    intent.putExtra("data.pos", buffer);
                    intent.putExtra("data.callback.action", "");
                    intent.putExtra("data.silent", issilent);
                    intent.putExtra("data.name", "Print");
                    intent.putExtra("data.orderno", taskNo);
                    this.mContext.sendBroadcast(intent);
                    LogUtils.w(TAG, "send ACTION_USB_PRINT success");
                    commandString = "";
                }
            } catch (IOException e) {
                CrashReport.postCatchedException(e); // bugly会将这个throwable上报
                e.printStackTrace();
                // Only non-silent tasks show the failure to the user; silent ones are reported to
                // the crash service and logged.
                if (!issilent) {
                    ToastUtils.showToast(mContext, mContext.getString(R.string.print_failed) + "," + e.toString());
                }
            } finally {
                try {
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                } catch (IOException e) {
                    CrashReport.postCatchedException(e); // bugly会将这个throwable上报
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 打印服务 模拟打印
     */
    public void printTest(Activity context, String printName, String printerIp, boolean silent) {
        // Reads the classpath resource "/ep.txt" whole, in 8 KB chunks, and broadcasts its raw
        // bytes as a print job through the passed Activity, with the callback action set to
        // "com.usbprint.call".
        Intent intent = new Intent("action.print");
        Log.w(TAG, "printtest");
        InputStream is = this.getClass().getResourceAsStream("/ep.txt");
        int len = 0;
        byte[] data = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024*8];
            while ((len = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            data = outputStream.toByteArray();
        } catch (IOException e) {
            CrashReport.postCatchedException(e); // bugly会将这个throwable上报
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                CrashReport.postCatchedException(e); // bugly会将这个throwable上报
                e.printStackTrace();
            }
        }
        // Nothing is sent if reading failed before the byte array was built.
        if (data != null) {
            intent.putExtra("data.pos", data);
            intent.putExtra("data.callback.action", "com.usbprint.call");
            // The "IP" extra is added only when the address is non-null.
            if (printerIp != null) {
                intent.putExtra("IP", printerIp);
            }
            intent.putExtra("data.silent", silent);
            intent.putExtra("data.name", printName);
            context.sendBroadcast(intent);
        }
    }

    //打印机连接测试数据
    public byte[] setOutputStream(int printerType, String printerNumber) {
        // Builds a connection test slip: a centred double-size line naming the printer type, then
        // the printer number and the current system time at normal size, and finally a feed.
        // printerType 1 means Bluetooth, 2 means USB, and any other value means network.
        ByteArrayOutputStream ostream = null;
        Resources res = mContext.getResources();
        String printType = "";
        String printNo = "";
        String printTime = "";
        if (printerType == 1) {
            printType = res.getString(R.string.bluetooth_printer_connection_normal);
        } else if (printerType == 2) {
            printType = res.getString(R.string.usb_printer_connection_normal);
        } else  {
            printType = res.getString(R.string.network_printer_connection_normal);
        }
        printNo = res.getString(R.string.printtest3) + printerNumber;
        printTime = res.getString(R.string.time) + StringUtils.Companion.getSystemTime();
        try {
            ostream = new ByteArrayOutputStream();
            ostream.write(initprint);//初始化打印机
            //第一部分
            ostream.write(chinesebyte);//设置字体模式
            ostream.write(bytesize1);
            ostream.write(bytestyle1);
            ostream.write(getBytes(printType));
            ostream.write(huanhang);//换行
            ostream.write(bytesize);//关闭宽高放大模式
            ostream.write(bytestyle0);
            ostream.write(blankLines);
            ostream.write(getBytes(printNo));
            ostream.write(huanhang);
            ostream.write(getBytes(printTime));
            ostream.write(huanhang);
            ostream.write(huanhang);

            //打印完毕走纸
            ostream.write(end);

            ostream.flush();
        } catch (FileNotFoundException e) {
            CrashReport.postCatchedException(e); // bugly会将这个throwable上报
            e.printStackTrace();
        } catch (IOException e) {
            CrashReport.postCatchedException(e); // bugly会将这个throwable上报
            e.printStackTrace();
        } finally {
            // As on the self-test page, the bytes written before any exception are still returned,
            // because the return sits in finally.
            if (ostream != null) {
                byte[] bytes = ostream.toByteArray();
                try {
                    ostream.close();
                } catch (IOException e) {
                    CrashReport.postCatchedException(e); // bugly会将这个throwable上报
                    e.printStackTrace();
                }
                return bytes;
            }
        }
        return null;
    }
}
