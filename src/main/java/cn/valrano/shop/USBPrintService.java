/*
 * Receives print broadcasts that carry raw byte arrays and writes each one by USB bulk transfer to
 * the printer last chosen by updateUsbDevice. It also keeps the shared CacheArrayList device entry
 * in step with attach, detach, reconnect, connect and delete broadcasts. onCreate registers both
 * receivers, stores the UsbManager in a static field and reports attached printer-class devices
 * once; attach events and ACTION_USB_POST repeat that report on a fresh Timer thread.
 * updateUsbDevice sets the static mCurrentUsbDevice and mIsconnection that USBPrintTask reads on
 * its background thread. Results return through printSuccess and printFailed, which post to
 * mToastHandler.
 */
package cn.valrano.shop;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.adapter.PrintDeviceAdapter;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintService;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * usb打印
 */
public class USBPrintService extends BaseService implements HttpPostUtils.CallBack {

    /**
     * Extra keys read by myBroadcastReceiver from a print intent; when absent, DATA_TYPE falls
     * back to 3 and DATA_SILENT to true.
     */
    public static final String ACTION_USB_PRINT = "action.usb.print";
    public static final String DATA_POS = "data.pos";
    public static final String DATA_TYPE = "data.type";
    public static final String DATA_TOTALPAY_ID = "data.totalpay.id";
    public static final String DATA_CALLBACK_ACTION = "data.callback.action";
    public static final String DATA_SILENT = "data.silent";
    /**
     * DATA_NO, DATA_PRINTER_NO and DATA_SUBORDERNUMBER are also copied onto the "print_result"
     * broadcast after a successful transfer that carried an order number.
     */
    public static final String DATA_NO = "data.orderno";
    public static final String DATA_NAME = "data.name";
    public static final String DATA_PRINTER_NO = "data.printerno";
    public static final String DATA_SUBORDERNUMBER = "data.suborderNumber";

    /**
     * Broadcasting this action only re-runs postUSB_ID; it does not rescan the connection state.
     */
    public static final String ACTION_USB_POST = "action.usb.post";

    public static final String ACTION_USB_DEVICE_ATTACHED
            = "com.example.ACTION_USB_DEVICE_ATTACHED";

    public static final String ACTION_USB_DEVICE_UNATTACHED
            = "com.example.ACTION_USB_DEVICE_UNATTACHED";
    /**
     * mUsbReceiver is the only receiver registered for this action.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"; // 声明广播的action  请求获取usb权限
    private static final int NOTIFICATION_ID = 1;
    /**
     * The bulkTransfer timeout, where 0 means wait with no limit.
     */
    private static final int TIMEOUT = 0;
    /** Message code that shows the toast in the bundle's "msg", then refreshes the USB state. */
    private static final int SHOW_TOAST = 0;
    /**
     * Refreshes the cached USB entry, but only while no printer is connected.
     */
    static final int UPDATE_USB_DEVICE = 1;

    private static final String TAG = "USBPrintService";
    /**
     * Assigned in onCreate; postUSB_ID, updateUsbDevice and USBPrintTask all read it, so they need
     * onCreate to have run first.
     */
    private static UsbManager manager;
    /**
     * The single entry this service writes into CacheArrayList; created lazily by updateArrayList
     * or the delete branch, and nulled after a delete.
     */
    private static PrintTypeItem mUsbPrintItem;

    private PendingIntent mPermissionIntent;
    private static UsbDevice mCurrentUsbDevice; //当前usb连接的设备
    /**
     * Reset to false at the start of every updateUsbDevice call and set true only when a device is
     * chosen.
     */
    static boolean mIsconnection; //usb打印机是否已经连接

    /**
     * Set to true only when a permission broadcast reports a denial.
     */
    public static boolean mHasUsbPrintDevice;

    /**
     * Handed to each HttpPostUtils built by PrinterTask.
     */
    private Handler mHandler = new Handler();
    /**
     * At most one live Timer: startTimer cancels the previous one, and onDestroy cancels the last.
     */
    private Timer mPrinterTimer;
    private HttpPostUtils mPrinterUtils;

    /**
     * Extra key for the printer label that prefixes failure messages; a missing value becomes "".
     */
    public static final String PRINTER_NAME = "printer.name";

    /**
     * Created while the service is being constructed, so messages are handled on that thread's
     * looper.
     */
    Handler mToastHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = null;
            switch (msg.what){
                case SHOW_TOAST:
                    bundle = msg.getData();
                    String s = bundle.getString("msg");
                    ToastUtils.showToast(USBPrintService.this.getApplicationContext(),s);
                    // falls through to refresh the usb state
                case UPDATE_USB_DEVICE:
                    // With isCurrentConnect false, updateUsbDevice never scans; it only pushes the
                    // disconnected state into the cached entry.
                    if(!mIsconnection){
                        updateUsbDevice(false, false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Dispatches on the intent action; each branch ends in a print job, a device report or a call
     * to updateUsbDevice.
     */
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ACTION_USB_PRINT.equals(action) || "action.print".equals(action)){
                Log.w("huopu","usb接受空指令");
                byte[] order_bytes = intent.getByteArrayExtra(USBPrintService.DATA_POS);
                int order_type = intent.getIntExtra(USBPrintService.DATA_TYPE, 3);
                String totalpay_id = intent.getStringExtra(USBPrintService.DATA_TOTALPAY_ID);
                String callback_action = intent.getStringExtra(USBPrintService.DATA_CALLBACK_ACTION);
                boolean silent = intent.getBooleanExtra(USBPrintService.DATA_SILENT, true);
                String name = intent.getStringExtra(USBPrintService.DATA_NAME);
                String order_no = intent.getStringExtra(USBPrintService.DATA_NO);
                String printer_no = intent.getStringExtra(USBPrintService.DATA_PRINTER_NO);
                String suborder_number = intent.getStringExtra(USBPrintService.DATA_SUBORDERNUMBER);

                String printer = intent.getStringExtra(USBPrintService.PRINTER_NAME);
                printer = printer==null?"":printer;
                // Any other name, or a missing one, drops the job without a message.
                if(name!=null && (name.equals("USBPrint")||name.equals("Print"))){
                    // The transfer itself runs off the main thread in doInBackground.
                    new USBPrintTask(order_type, totalpay_id, callback_action, silent, order_no, printer, printer_no, suborder_number).execute(order_bytes);
                }
            }else if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // The device report comes first; the rescan with isReconnect false then picks only
                // printers whose key is in the server map.
                USBPrintService.this.postUSB_ID();
                updateUsbDevice(true, false);

            }else if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // If no attached device is both known and permitted, mIsconnection ends false and
                // the cache entry is marked disconnected.
                updateUsbDevice(true, false);
            }else if(ACTION_USB_POST.equals(intent.getAction())){
                USBPrintService.this.postUSB_ID();
            }else if ("action.resconnect.print".equals(action)) {
                String type = intent.getStringExtra("print.type");
                String alias = intent.getStringExtra("alias");
                boolean isShowDialog = intent.getBooleanExtra("print.show.dialog",true);

                // The alias only appears in the failure toast, so an empty alias just leaves the
                // toast unprefixed.
                alias = alias==null?"":alias;

                if (type != null) {
                    if (type.equals("USBPrint")) {
                        boolean isconnect = updateUsbDevice(true, true);
                        if (!isconnect){
                            showToast(alias);
                        }
                        if (isconnect){
                            // Callbacks fire only when print.show.dialog is true, which is its
                            // default.
                            if(mConnectinfoPrintFragmentCallback !=null && isShowDialog){
                                mConnectinfoPrintFragmentCallback.reconnectsuccess();
                            }
                        }else {
                            if(mConnectinfoPrintFragmentCallback !=null && isShowDialog){
                                mConnectinfoPrintFragmentCallback.reconnectfail();
                            }
                        }
                    }
                }
            }else if(Application.CONNECT_PRINTER_ACTION.equals(action)){
                // Same known-device rescan as an attach event.
                updateUsbDevice(true,false);
            }else if("action.delete.print".equals(action)) {
                String type = intent.getStringExtra("print.type");
                String alias = intent.getStringExtra("alias");
                String device = intent.getStringExtra("device");

                if (type != null){
                    if(type.equals("USBPrint")){
                        // The entry is marked disconnected before it is removed from both lists.
                        updateUsbDevice(false,false);
                        if (mUsbPrintItem == null)
                            mUsbPrintItem = new PrintTypeItem();
                        // The item is refilled from the intent's device and alias so that the
                        // removal calls below can match it.
                        mUsbPrintItem.setType(PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT);
                        mUsbPrintItem.setDevice(device);
                        mUsbPrintItem.setAlias(alias);
                        CacheArrayList.removeConnectedList(mUsbPrintItem);
                        CacheArrayList.removeDisconnectedList(mUsbPrintItem);
                        // Forgotten, so the next rescan doesn't list the deleted printer again.
                        mUsbPrintItem = null;
                    }
                }
            }
        }
    };


    @Override
    public IBinder onBind(Intent arg0){
        return null;
    }

    @Override
    public void setPostFailedResponse(String response) {}

    @Override
    public void setPostResponseData(String response) {}

    @Override
    public void setPostTimeoutResponse(String response) {}

    /**
     * 广播接收器
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // usb权限请求的结果

            if (ACTION_USB_PERMISSION.equals(action)) {
                // The lock is the receiver object itself.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            System.out.println("permission ok for device " + device);
                        }
                    } else {
                        System.out.println("permission denied for device " + device);
                        mHasUsbPrintDevice = true;
                    }
                }
            }
        }
    };
    /**
     * Called from the print task's background thread, so sendsuccess runs on that thread. Payloads
     * of two bytes or fewer skip the callback. Example with silent false: UPDATE_USB_DEVICE is
     * queued, then SHOW_TOAST; the toast case falls through to the same refresh check.
     */
    public void printSuccess(String callbackAction, int type, String totalpayId, String res, boolean silent, byte[] orderBytes){
        if(mConnectinfoPrintFragmentCallback != null && orderBytes.length>2){
            mConnectinfoPrintFragmentCallback.sendsuccess();
        }

        mToastHandler.sendEmptyMessage(UPDATE_USB_DEVICE);
        if(!silent){
            Message message = mToastHandler.obtainMessage();
            message.what = SHOW_TOAST;
            Bundle bundle = new Bundle();
            bundle.putString("msg", res);
            message.setData(bundle);
            mToastHandler.sendMessage(message);

        }

    }

    /**
     * Unlike printSuccess, no UPDATE_USB_DEVICE message is sent; the two-byte rule for the
     * callback and the silent rule for the toast are the same.
     */
    public void printFailed(String callbackAction, String res, boolean silent, byte[] orderBytes){
        LogUtils.w("huopu","usb"+res);
        if(mConnectinfoPrintFragmentCallback!=null && orderBytes.length>2){
            mConnectinfoPrintFragmentCallback.sendfail();
        }
        if(!silent){
            Message message = mToastHandler.obtainMessage();
            message.what = SHOW_TOAST;
            Bundle bundle = new Bundle();
            bundle.putString("msg", res);
            message.setData(bundle);
            mToastHandler.sendMessage(message);
        }
    }

    /**
     * Mirrors mIsconnection into the cached entry. The connected branch relies on
     * mCurrentUsbDevice being set, which updateUsbDevice ensures before it sets the flag. The
     * device key is the product name on API 21 and later, otherwise the device name. This is the
     * same key updateUsbDevice uses to look up the server map, whose title becomes the alias.
     */
    private static void updateArrayList(){
        if(mIsconnection){
            if (mUsbPrintItem == null){
                mUsbPrintItem = new PrintTypeItem();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mUsbPrintItem.setDevice(mCurrentUsbDevice.getProductName());
            } else {
                mUsbPrintItem.setDevice(mCurrentUsbDevice.getDeviceName());
            }
            mUsbPrintItem.setIsconnect(true);
            mUsbPrintItem.setType(PrintDeviceAdapter.TYPE_USB_PRINT);
            if (CacheArrayList.getmServerMap().get(mUsbPrintItem.getDevice()) != null) {
                mUsbPrintItem.setAlias(CacheArrayList.getmServerMap().get(mUsbPrintItem.getDevice()).getTitle());
            }

            CacheArrayList.updateDeviceList(mUsbPrintItem);
        }else {
            // When disconnected and no entry was ever created, the cache is left untouched.
            if (mUsbPrintItem != null) {
                mUsbPrintItem.setIsconnect(false);
                if (CacheArrayList.getmServerMap().get(mUsbPrintItem.getDevice()) != null){
                    mUsbPrintItem.setAlias(CacheArrayList.getmServerMap().get(mUsbPrintItem.getDevice()).getTitle());
                }

                CacheArrayList.updateDeviceList(mUsbPrintItem);
            }
        }

    }
    /**
     * Synchronized on the service, so receivers and the handler cannot interleave scans. The first
     * device in HashMap order that passes the check is chosen, so with two eligible printers the
     * pick is unspecified. Example with isReconnect false: a permitted device whose product name
     * is missing from the server map is skipped. When nothing matches, mCurrentUsbDevice keeps its
     * old value, but mIsconnection is false.
     */
    public synchronized boolean updateUsbDevice(boolean isCurrentConnect,boolean isReconnect) {
        mIsconnection = false;
        if (isCurrentConnect){
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            for (UsbDevice device:deviceList.values()){
                if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if((isReconnect || CacheArrayList.getmServerMap().get(device.getProductName()) != null)&& manager.hasPermission(device)){   //isReconnect是否重连
                        mCurrentUsbDevice = device;
                        mIsconnection = true;
                        break;
                    }
                } else {
                    if((isReconnect || CacheArrayList.getmServerMap().get(device.getDeviceName()) != null)&& manager.hasPermission(device)){
                        mCurrentUsbDevice = device;
                        mIsconnection = true;
                        break;
                    }
                }
            }
        }else {
            mIsconnection = false;
        }
        // Runs in every case, so the cached entry always reflects the returned value.
        updateArrayList();
        return mIsconnection;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.w(TAG,"printservice oncreate");

        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerAppReceiver(mUsbReceiver, filter);
        // Must be assigned before the postUSB_ID call below, which reads it.
        manager = (UsbManager)this.getSystemService(Context.USB_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USB_PRINT);
        intentFilter.addAction("action.print");
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(ACTION_USB_POST);
        intentFilter.addAction("action.disconnect.print");
        intentFilter.addAction("action.resconnect.print");
        intentFilter.addAction("action.delete.print");
        intentFilter.addAction(Application.CONNECT_PRINTER_ACTION);
        registerAppReceiver(myBroadcastReceiver, intentFilter);

        // Initial report of printers already attached when the service starts.
        postUSB_ID();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(myBroadcastReceiver);
        // A report still waiting on the timer is dropped.
        if (mPrinterTimer != null) {
            mPrinterTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 开始主服务
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Reports attached printer-class devices: a device whose class is set per interface, with a
     * first interface of the printer class. Any exception abandons the whole report.
     */
    private void postUSB_ID() {
        // Each matching device becomes a map of stringified IDs and interface fields. A device
        // with no interfaces throws at getInterface(0), and the catch then abandons the report. On
        // API 21 and later, Application.USBPrintNumber is overwritten for each match, so the last
        // device iterated wins.
        try {
            List<Map<String,String>> devices = new ArrayList<>();

            HashMap<String,UsbDevice> deviceList = USBPrintService.manager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if(device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE && device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    Map<String,String> map = new HashMap<>();
                    map.put("VID", device.getVendorId()+"");
                    map.put("PID", device.getProductId()+"");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        map.put("Class", device.getInterface(0).getName());
                        map.put("ProductName", device.getProductName());
                        Application.USBPrintNumber = "[USB:"+device.getProductName()+"]";
                    }
                    map.put("Protocol", device.getInterface(0).getInterfaceProtocol()+"");
                    map.put("Subclass", device.getInterface(0).getInterfaceSubclass() + "");
                    devices.add(map);
                }
            }

            // With no printer-class devices, nothing is posted and no timer is started.
            if(!devices.isEmpty()){

                HashMap<String,List<Map<String,String>>> body = new HashMap<>();
                body.put("devices",devices);

                // The body serializes as an object whose "devices" key holds the list of maps.
                String post = JsonUtils.beanToJson(body);
                LogUtils.w(TAG,post);
                startTimer(post);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }
    /**
     * Runs on the Timer's own thread and posts the device JSON. A null argument leaves mJson
     * null.
     */
    class PrinterTask extends TimerTask{
        private String mJson;
        PrinterTask(String json){
            if(json!=null)
                mJson = json;
        }
        @Override
        public void run() {
            // Runs on the Timer thread; this service is the callback, and mHandler was created on
            // the service's construction thread.
            mPrinterUtils = new HttpPostUtils(USBPrintService.this.getApplicationContext(),USBPrintService.this, "https://shop.example/api/v1/merchant/unknown_printers", mHandler, mJson);
            mPrinterUtils.start();
        }
    }
    /**
     * 开启计时器
     */
    public void startTimer(String json) {
        // Cancelling first means that only the newest report is sent when calls overlap; delay 0
        // runs it at once on a new Timer thread.
        if (mPrinterTimer != null) {
            mPrinterTimer.cancel();
        }
        mPrinterTimer = new Timer();
        mPrinterTimer.schedule(new PrinterTask(json), 0);
    }

    public void showToast(final String alias){
        LogUtils.w("pipa","USB");
        // Posting to the main looper lets callers on any thread show the toast.
        Handler main = new Handler(getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), alias + "打印机无法连接，请检查设置项或重启USB打印机");
            }
        });

    }

    /**
     * Captures the intent's job details at construction so that doInBackground and print can
     * report with them later.
     */
    private class USBPrintTask extends AsyncTask<byte[], Integer, String> {
        private int type;
        private String totalpayId;
        private String backAction;
        private boolean isSilent;
        private String order_no;
        private String printerName;
        private String printer_no;
        private String suborder_number;

        public USBPrintTask(int type,String totalpayId,String backAction,boolean isSilent,String order_no,String printerName,String printer_no,String suborder_number){
            this.type = type;
            this.totalpayId = totalpayId;
            this.backAction = backAction;
            this.isSilent = isSilent;
            this.order_no = order_no;
            this.printerName = printerName;
            this.printer_no = printer_no;
            this.suborder_number = suborder_number;
        }

        /**
         * Waits only while BluetoothPrintService reports a connection; otherwise it returns at
         * once.
         */
        private void sleep(int time) throws InterruptedException {
            if(BluetoothPrintService.ismIsConnection()){
                Thread.sleep(time);
            }
        }
        @Override
        protected synchronized  String doInBackground(byte[]... params) {
            byte[] orderBytes = params[0];
            try {
                sleep(2000);
            } catch (InterruptedException e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
            boolean printed = false;
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            while (iterator.hasNext()){
                UsbDevice device = iterator.next();
                // The bytes go to the printer updateUsbDevice chose, when it is attached and has
                // permission.
                if (device.equals(mCurrentUsbDevice) && manager.hasPermission(device)){
                    print(device, orderBytes);
                    printed = true;
                    break;
                }
            }
            // Reached when no device was chosen, the chosen one is detached, or its permission is
            // gone.
            if(!printed){
                printFailed(backAction, printerName+"打印失败！无法连接到打印机",isSilent, orderBytes);
            }
            return null;
        }


        /**
         * Uses interface 0, opens the device and force-claims the interface. Every claimed path
         * releases the interface and closes the connection before returning, and each failure path
         * calls printFailed with its own message.
         */
        private void print(UsbDevice device, byte[] orderBytes){
            UsbInterface usbInterface = device.getInterface(0);
            if (usbInterface != null) {
                UsbDeviceConnection connection = manager.openDevice(device);
                if (connection != null && connection.claimInterface(usbInterface, true)) {
                    UsbEndpoint outUsbEndpoint = null, inputUsbEndpoint = null;
                    // If several bulk OUT endpoints exist, the last one found is used.
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
                        if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {//输出Bulk
                                outUsbEndpoint = usbEndpoint;
                            } else {//输入Bulk
                                inputUsbEndpoint = usbEndpoint;
                            }
                        }
                    }

                    if (outUsbEndpoint == null) {
                        printFailed(backAction, "不支持的USB打印设备！", isSilent, orderBytes);
                        Log.d(TAG, "usb print no support");
                    } else {
                        // TIMEOUT 0 blocks until the transfer ends; any return other than -1,
                        // including a count below orderBytes.length, counts as success.
                        if (connection.bulkTransfer(outUsbEndpoint, orderBytes, orderBytes.length, TIMEOUT) != -1) {
                            printSuccess(backAction, type, totalpayId, getString(R.string.print_success), isSilent, orderBytes);
                            // The result broadcast is sent only when the job carried an order
                            // number.
                            if(order_no != null){
                                Intent intent = new Intent("print_result");
                                intent.putExtra(DATA_NO, order_no);
                                intent.putExtra(DATA_PRINTER_NO, printer_no);
                                intent.putExtra(DATA_SUBORDERNUMBER, suborder_number);
                                USBPrintService.this.sendBroadcast(intent);
                            }
                            Log.d(TAG, "usb print success");
                        } else {
                            printFailed(backAction, "不支持的USB打印设备！", isSilent, orderBytes);
                            Log.d(TAG, "usb print failed");
                        }
                    }

                    if (inputUsbEndpoint != null) {
                        usbInterface.getEndpoint(0);
                    }

                    connection.releaseInterface(usbInterface);
                    connection.close();
                } else {
                    // The device opened but the claim failed, so the connection is closed before
                    // reporting.
                    if (connection != null) {
                        connection.close();
                    }
                    printFailed(backAction, "打印机无法独占使用！", isSilent, orderBytes);
                }
            } else {
                // Reached when the device returns no interface 0.
                printFailed(backAction, "找不到USB打印机！", isSilent, orderBytes);
            }
        }

    }
}
