/*
 * Tracks network receipt printers and sends raw print bytes to them over TCP sockets. A receiver
 * registered in onCreate handles connect, print, reconnect, edit and delete broadcasts.
 * ConnectThread checks that a printer is reachable by opening and closing a socket, then records
 * the port and state in the static maps, updates the cached device lists and reports a status code
 * through the static CallBack. Each print job then opens its own short-lived socket on a new
 * thread, using the port that portOf remembers for that ip. Because the maps, flag and callback
 * are static, the activity and all senders share one connection state.
 */
package cn.valrano.shop.networkprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.valrano.shop.Application;
import cn.valrano.shop.BaseService;
import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.R;
import cn.valrano.shop.adapter.PrintDeviceAdapter;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkPrintService extends BaseService {

    private final String TAG = "NetworkPrintService";
    public static final String ACTION_CONNECT_PRINT = "action.connect.network.print";
    public static final String ACTION_NETWORK_PRINT = "action.network.print";

    public static String UPDATE_ACTION = "networkprint.update";
    /**
     * Keyed by printer ip: true after a successful probe, false after a disconnect that keeps the
     * printer. Print broadcasts without an "IP" extra go to every ip mapped to true. It is
     * concurrent because connect threads write to it while the receiver iterates it.
     */
    public static Map<String , Boolean> mConnectedIpMap = new ConcurrentHashMap<>();
    private static Map<String , Integer> mPortMap = new ConcurrentHashMap<>();//IP连接成功时所用的端口
    private static String mCurrentIp;
    private String ip, port;
    /**
     * One listener at a time, set by NetworkPrintActivity; when it is null,
     * updateNetworkViewStatus drops the update.
     */
    static CallBack mCallBack;

    /**
     * new Handler() binds to the looper of the thread that builds the service, which for an
     * Android service is the main thread, so toasts posted here run on the UI thread.
     */
    Handler mainHandler;
    public FileOutputStyle mFileOutputStyle;
    private static OutputStream mOutputStream;
    /**
     * Holds the result of the latest probe or failed send, whichever printer it concerned, not a
     * per-printer state.
     */
    private static boolean mIsConnection;

    /**
     * These codes go unchanged to CallBack.updateConnectedStatus.
     */
    final int UNCONNECTED = 0x00000001;//网络打印机未连接状态
    final int CONNECTING = 0x00000002;//网络打印机连接中
    final int CONNECTED = 0x00000003;//网络打印机已连接
    final int CONNECTED_FAIL = 0x00000004;//连接失败
    final int CONNECTED_FAIL_EDIT = 0x00000007;//连接失败，修改页面

    public static String getmCurrentIp() {
        return mCurrentIp;
    }

    public static void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public static boolean ismIsConnection() {
        return mIsConnection;
    }

    public NetworkPrintService() {
        mainHandler = new Handler();
    }


    /**
     * The receiver is registered with BaseService's registerAppReceiver and unregistered in
     * onDestroy.
     */
    private void initIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECT_PRINT);
        filter.addAction(ACTION_NETWORK_PRINT);
        filter.addAction("action.print");
        filter.addAction("action.disconnect.print");
        filter.addAction("action.resconnect.print");
        filter.addAction("action.delete.print");
        filter.addAction(Application.CONNECT_PRINTER_ACTION);
        filter.addAction(UPDATE_ACTION);

        registerAppReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // First-time add: the port comes from the broadcast as a string and is parsed in
            // ConnectThread.connect.
            if (ACTION_CONNECT_PRINT.equals(action)) {
                Bundle bundle = intent.getExtras();
                ip = bundle.getString("ip");
                port = bundle.getString("port");
                // Any ip already present as a key is refused, even one mapped to false after
                // disconnect, so such a printer is reconnected through "action.resconnect.print"
                // instead.
                if (isConnected(ip)) {
                    return;
                }
                // CONNECTING is reported before the probe thread starts, so the UI shows progress
                // until CONNECTED or CONNECTED_FAIL follows.
                updateNetworkViewStatus(CONNECTING, ip);
                new ConnectThread(ip, true, "", port).start();

            } else if (ACTION_NETWORK_PRINT.equals(action) ) {
                Log.w("huopu", "网络接受空指令");
                byte data[] = intent.getByteArrayExtra("data.pos");
                boolean silent = intent.getBooleanExtra("data.silent", true);
                String name = intent.getStringExtra("data.name");
                String orderno = intent.getStringExtra("data.orderno");
                String printerno = intent.getStringExtra("data.printerno");
                String suborderno = intent.getStringExtra("data.suborderNumber");
                String printerName = intent.getStringExtra("printer.name");
                if(printerName==null){
                    printerName = "";
                }
                String specifyIP = intent.getStringExtra("IP");

                // Without an "IP" extra the job is broadcast to every connected printer; with one
                // it goes only to that ip.
                if (null == specifyIP) {
                    //分发
                    Iterator<String> it = mConnectedIpMap.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        // Only ips whose value is true receive data; those marked false by
                        // disconnect are skipped.
                        if (mConnectedIpMap.get(key)) {//连接状态是true
                            if(data != null){
                                // Data is sent only when "data.name" is "network" or "Print";
                                // other names are ignored.
                                if(name.equals("network") || name.equals("Print")){
                                send(data, key, silent, orderno,printerName,printerno,suborderno);
                            }
                            }
                        }
                    }
                } else {
                    // A specified ip is sent to even if it is not in mConnectedIpMap, and its port
                    // falls back to 9100 through portOf.
                    if(data != null){
                        if(name.equals("network") || name.equals("Print")){
                                   send(data, specifyIP, silent,orderno,printerName,printerno,suborderno);
                            }


                    }
                }
            }else if("action.print".equals(action)){
                // "action.print" is handled exactly like ACTION_NETWORK_PRINT.
                byte data[] = intent.getByteArrayExtra("data.pos");
                boolean silent = intent.getBooleanExtra("data.silent", true);
                String name = intent.getStringExtra("data.name");
                String orderno = intent.getStringExtra("data.orderno");
                String printerno = intent.getStringExtra("data.printerno");
                String suborderno = intent.getStringExtra("data.suborderNumber");
                String printerName = intent.getStringExtra("printer.name");
                if(printerName==null){
                    printerName = "";
                }
                String specifyIP = intent.getStringExtra("IP");

                if (null == specifyIP) {
                    //分发
                    Iterator<String> it = mConnectedIpMap.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        if (mConnectedIpMap.get(key) == true) {//连接状态是true
                            if(data != null){

                                if(name.equals("network") || name.equals("Print")){

                                    send(data, key, silent,orderno,printerName,printerno,suborderno);
                                }
                            }
                        }
                    }
                } else {
                    if(data != null){
                        if(name.equals("network") || name.equals("Print")) {
                            send(data, specifyIP, silent,orderno,printerName,printerno,suborderno);
                        }

                    }
                }
            } else if ("action.resconnect.print".equals(action)) {
                // Reconnect of a known printer: mFirst is false, so nothing is sent on connection,
                // and on failure a toast names the alias ("" when absent).
                String type = intent.getStringExtra("print.type");
                String sn = intent.getStringExtra("IP");
                String sn_alias = intent.getStringExtra("alias");
                if(sn_alias == null) {
                    sn_alias = "";
                }
                if (type != null) {
                    if (type.equals("network") && sn != null) {
                        new ConnectThread(sn, false, sn_alias, null).start();
                    }
                }
            }  else if(Application.CONNECT_PRINTER_ACTION.equals(action)) {
                // Tries to connect every cached server entry whose key is an IPv4 address, using
                // the entry's ip address as the alias for the failure toast.
                for (String sn : CacheArrayList.getmServerMap().keySet()) {
                    if (sn != null) {
                        Pattern pattern = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|[1-9])\\.(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)\\.(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)\\.(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)");
                        Matcher matcher = pattern.matcher(sn);
                        if (matcher.matches()) {
                            new ConnectThread(sn, false, CacheArrayList.getmServerMap().get(sn).getIp_address(), null).start();
                        }
                    }
                }
            } else if(UPDATE_ACTION.equals(action)){
                String type = intent.getStringExtra("type");
                String sn = intent.getStringExtra("ip");
                // Only the "edit" type starts a probe; it passes type "edit" so a failure reports
                // CONNECTED_FAIL_EDIT.
                if(type.equals("edit")){
                    new ConnectThread(sn,false,"",null, type).start();
                }
            } else if ("action.delete.print".equals(action)) {
                String type = intent.getStringExtra("print.type");
                String sn = intent.getStringExtra("IP");
                if (type != null) {
                    if (type.equals("network") && sn != null) {
                        // isDelete true removes the printer from the map and from both cached
                        // lists.
                        disconnect(sn,true);
                    }
                }
            }
        }
    };

    //断开某设备连接，参数为设备IP和是否删除此设备
    public void disconnect(String ip,boolean isDelete){
        // With isDelete false the ip stays in the map as false, so print dispatch skips it and
        // isConnected still refuses to add it again.
        mIsConnection = false;
        updateArrayList(ip,isDelete,false);
        if(isDelete){
            mConnectedIpMap.remove(ip);
        }else{
            mConnectedIpMap.put(ip,false);
        }
    }

    /**
     * Checks only whether the ip is a key, not its value; when it is, it shows a toast on the
     * application context and returns true.
     */
    private boolean isConnected(String ip) {
        Iterator<String> it = mConnectedIpMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals(ip)) {
                ToastUtils.showToast(getApplicationContext(), "IP已绑定");
                return true;
            }
        }
        return false;
    }
    /**
     * Implemented by NetworkPrintActivity; called from worker threads and from the receiver, so an
     * implementation must hand off to its UI thread itself.
     */
    public interface CallBack{
        /**更新界面中网络打印机连接状态*/
        void updateConnectedStatus(int status, String ip);
    }

    /**
     * Synchronized because probe threads and send threads update the shared device lists at the
     * same time. It finds the ethernet item for this ip, then deletes it, updates its connected
     * flag, or adds a new one.
     */
    public synchronized void updateArrayList(String ip,boolean isDelete,boolean isConnection){
        List<PrintTypeItem> connectedList = CacheArrayList.getmConnectedlist();
        List<PrintTypeItem> disconnectedList = CacheArrayList.getmDisConnectedList();
        PrintTypeItem printTypeItem = null;
        for( PrintTypeItem s : connectedList){
            if (s.getType()== PrintDeviceAdapter.TYPE_ETH_PRINT&&s.getDevice().equals(ip)){
                printTypeItem = s;
                break;
            }
        }

        // Searched after the connected list, so a match here replaces any match found there.
        for( PrintTypeItem s : disconnectedList){
            if (s.getType()== PrintDeviceAdapter.TYPE_ETH_PRINT&&s.getDevice().equals(ip)){
                printTypeItem = s;
                break;
            }
        }
        // When deleting an ip that is not in either list, nothing happens.
        if(isDelete&&printTypeItem!=null){
            CacheArrayList.removeConnectedList(printTypeItem);
            CacheArrayList.removeDisconnectedList(printTypeItem);
        }else{
            if(printTypeItem!=null){
                printTypeItem.setIsconnect(isConnection);
                CacheArrayList.updateDeviceList(printTypeItem);
            }else{
                // An unknown ip is added only on a successful connection; a failure for an unknown
                // ip leaves the lists unchanged.
                if(isConnection){
                    printTypeItem = new PrintTypeItem();
                    printTypeItem.setDevice(ip);
                    printTypeItem.setType(PrintDeviceAdapter.TYPE_ETH_PRINT);
                    printTypeItem.setIsconnect(isConnection);
                    CacheArrayList.updateDeviceList(printTypeItem);
                }
            }

        }
    }

    @Override
    public void onCreate() {
        // The receiver is registered before super.onCreate, so broadcasts are handled from service
        // creation on.
        initIntentFilter();
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Probes one printer on its own thread. mFirst marks a newly added printer, which gets the
     * initial output bytes and an "add.new.printer" broadcast. mType "edit" changes which failure
     * code is reported.
     */
    private class ConnectThread extends Thread{
        String mIp;
        boolean mFirst;
        String mAlias;
        String mPort;
        String mType;
        ConnectThread(String ip, Boolean first, String alias,String port,String type){
            mIp = ip;
            mFirst = first;
            mAlias = alias;
            mPort = port;
            mType = type;
        }
        /**
         * Leaves mType null, so a failure reports CONNECTED_FAIL.
         */
        ConnectThread(String ip, Boolean first, String alias,String port){
            mIp = ip;
            mFirst = first;
            mAlias = alias;
            mPort = port;
        }
        @Override
        public void run() {
            boolean isConnection = connect(mIp);
            mIsConnection = isConnection;
            if(isConnection) {
                if(mFirst) {
                    if (mFileOutputStyle == null) {
                        mFileOutputStyle = FileOutputStyle.getInstance(getApplicationContext());
                    }

                    // The bytes from FileOutputStyle are written over a new socket by sendConnect;
                    // the socket used for the probe is already closed by then.
                    sendConnect(mFileOutputStyle.setOutputStream(3, mIp), mIp);

                    // The ip serves as both address and serial number of the new printer.
                    Intent intent = new Intent("add.new.printer");
                    intent.putExtra("print.ipaddress",mIp);
                    intent.putExtra("print.sn",mIp);
                    intent.putExtra("print.type","network");
                    sendBroadcast(intent);
                }
                updateNetworkViewStatus(CONNECTED, mIp);
            }else {
                // A failed first-time add shows no toast here; the activity learns of it from the
                // status code instead.
                if(!mFirst) {
                    showToast(mAlias);
                }
                if(mType!=null&&mType.equals("edit")){//修改IP界面，需要做区分
                    updateNetworkViewStatus(CONNECTED_FAIL_EDIT, mIp);
                }else {
                    updateNetworkViewStatus(CONNECTED_FAIL, mIp);
                }
            }

            // Runs on success and on failure, so the cached lists always reflect the latest probe.
            updateArrayList(mIp,false,isConnection);

            if(isConnection){
                if(mConnectinfoPrintFragmentCallback!=null) {
                    mConnectinfoPrintFragmentCallback.reconnectsuccess();
                }
            }else{
                if(mConnectinfoPrintFragmentCallback!=null) {
                    mConnectinfoPrintFragmentCallback.reconnectfail();
                }
            }
        }

        /**
         * Returns true when the socket connects within 3000 ms. It then records the remote port
         * and marks the ip true, and the finally block closes the socket, so the result only shows
         * the printer was reachable. Any exception, including a non-numeric port string, returns
         * false.
         */
        private boolean connect(String ip){
            Socket socket = null;
            OutputStream os = null;
            boolean isSucess = true;
            try {
                socket = new  Socket();
                // An explicit port is used on first add; reconnects pass null and use the stored
                // port or 9100.
                if(mPort != null) {
                    socket.connect(new InetSocketAddress(mIp,Integer.parseInt(mPort)), 3000);
                }else{
                    socket.connect(new InetSocketAddress(mIp,portOf(mIp)), 3000);
                }
                os = socket.getOutputStream();
                // socket.getPort() is the remote port, so a printer first added on "9101" later
                // gets 9101 from portOf instead of 9100.
                mPortMap.put(ip,socket.getPort());
                mConnectedIpMap.put(ip,true);
            }catch (Exception ex){
                CrashReport.postCatchedException(ex);
                isSucess = false;
                ex.printStackTrace();
            }finally {
                try {
                    if (null != socket) {
                        socket.close();
                    }
                    if (null != os) {
                        os.close();
                    }
                }catch (Exception e){
                    CrashReport.postCatchedException(e);
                    e.printStackTrace();
                }
            }
            return isSucess;
        }

    }

    /**
     * Each call starts a thread that opens a new socket (1000 ms timeout), writes all the data and
     * closes it. On success it reports sendsuccess, shows a toast unless silent, and broadcasts
     * "print_result" when orderNo is set.
     */
    public void send(final byte data[],final String ip,final boolean silent,
                     final String orderNo,final String printerName,final String printer_no,final String suborder_number) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(ip, portOf(ip)), 1000);
                    OutputStream os = socket.getOutputStream();
                    os.write(data);
                    os.flush();
                    os.close();
                    // Payloads of two bytes or fewer skip the fragment callbacks, on success and
                    // on failure.
                    if(mConnectinfoPrintFragmentCallback!=null && data.length > 2) {
                        mConnectinfoPrintFragmentCallback.sendsuccess();
                    }
                    if (!silent) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(NetworkPrintService.this,printerName+getString(R.string.print_success));
                            }
                        });
                    }
                    // printer_no and suborder_number go into the result broadcast only with an
                    // order number.
                    if(orderNo != null){
                        Intent intent = new Intent("print_result");
                        intent.putExtra("data.orderno",orderNo);
                        intent.putExtra("data.printerno",printer_no);
                        intent.putExtra("data.suborderNumber",suborder_number);

                        sendBroadcast(intent);
                    }
                } catch (Exception ex) {
                    CrashReport.postCatchedException(ex);
                    ex.printStackTrace();
                    // A failed send marks the printer disconnected in the cached lists, but its
                    // mConnectedIpMap entry stays true, so later dispatches still try it.
                    mIsConnection = false;
                    updateArrayList(ip,false,false);
                    if(mConnectinfoPrintFragmentCallback!=null && data.length > 2) {
                        mConnectinfoPrintFragmentCallback.sendfail();
                    }
                    if (!silent) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(NetworkPrintService.this,printerName+"打印失败，请检查网络是否正常连接！");
                            }
                        });
                    }
                }finally {
                    try {
                        if (null != socket) {
                            socket.close();
                        }
                    }catch (Exception e){
                        CrashReport.postCatchedException(e);
                    }
                }

            }
        }).start();
    }

    /**
     * Same socket write as send, but with no callbacks, toasts or broadcasts; failures are only
     * logged.
     */
    public void sendConnect(final byte data[], final String printerIp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(printerIp, portOf(printerIp)), 1000);
                    OutputStream os = socket.getOutputStream();
                    os.write(data);
                    os.flush();
                    os.close();

                } catch (Exception ex) {
                    CrashReport.postCatchedException(ex);
                    ex.printStackTrace();
                }finally {
                    try {
                        if (null != socket) {
                            socket.close();
                        }
                    }catch (Exception e){
                        CrashReport.postCatchedException(e);
                    }
                }
            }
        }).start();
    }

    //打印机连接成功时的端口，未连接过时为默认的9100
    private static int portOf(String ip) {
        // Example: an ip never probed, or probed without success, has no entry and gets 9100.
        Integer port = mPortMap.get(ip);
        return port != null ? port : 9100;
    }

    /**
     * Runs on the caller's thread, often a ConnectThread, so the callback must post to the UI
     * itself.
     */
    public void updateNetworkViewStatus(int status, String currentIp) {
        if(mCallBack != null){
            mCallBack.updateConnectedStatus(status, currentIp);
        }
    }


    public void showToast(final String alias) {
        LogUtils.w("pipa","NETWORK");
        // Posts to the main looper because showToast is called from ConnectThread, not the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                ToastUtils.showToast(getApplicationContext(),alias+"打印机无法连接，请检查设置项或重启网络打印机");
            }
        });
    }
}
