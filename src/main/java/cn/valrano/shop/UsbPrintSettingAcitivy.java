/*
 * Runs the USB printer settings screen on top of PrintSettingActivity. onCreate registers the
 * inherited receiver for callbacks, USB detach and USB print posts, and onDestroy unregisters it.
 * updateConnectionStatus picks the first attached USB device the app has permission for and
 * broadcasts a reconnect request. For type "new" it also announces the printer and sends it a
 * setup byte block on a background task. USBPrintConnect writes those bytes to the first permitted
 * device through a bulk OUT endpoint, and the screen then broadcasts CONNECTED or UNCONNECTED.
 */
package cn.valrano.shop;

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
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

import cn.valrano.shop.bluetoothprinter.BluetoothPrintService;
import cn.valrano.shop.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbPrintSettingAcitivy extends PrintSettingActivity {


    protected CustomDialog mCustomDialog;
    /**
     * Created lazily from the application context when the first permitted device is found, and
     * reused after that.
     */
    public FileOutputStyle mFileOutputStyle;
    private UsbManager manager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(ACTION_CALL_BACK);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);//注册USB回显
        filter.addAction(USBPrintService.ACTION_USB_POST);//注册USB打印
        registerReceiver(mBroadcastReceiver, filter);
        // USBPrintConnect also reads this on its worker thread, so it must be set before any task
        // starts.
        manager = (UsbManager) getSystemService(USB_SERVICE);
        initView();
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void updateConnectionStatus() {
        boolean isConnected = false;
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> device = usbManager.getDeviceList();
        for (String deviceName : device.keySet()) {
            UsbDevice usbDevice = device.get(deviceName);
            // The loop breaks after the first permitted device, so isConnected is still false at
            // every check and devices without permission are just skipped.
            if (!usbManager.hasPermission(usbDevice) && !isConnected)
                continue;
            isConnected = true;
            Intent intent = new Intent("action.resconnect.print");
            intent.putExtra("print.type", "USBPrint");
            intent.putExtra("print.show.dialog", false);
            // type comes from the parent activity and goes to the reconnect receiver; below it
            // also decides whether the device is set up as a new printer.
            intent.putExtra("type", type);
            sendBroadcast(intent);

            if (mFileOutputStyle == null) {
                mFileOutputStyle = FileOutputStyle.getInstance(this.getApplicationContext());
            }
            if (type.equals("new")) {
                Intent intent2 = new Intent("add.new.printer");
                // getProductName exists from API 21 on; older systems use the device path name as
                // the serial, both in the broadcast and when building the setup bytes.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    intent2.putExtra("print.sn", usbDevice.getProductName());
                    new USBPrintConnect().execute(new byte[][]{mFileOutputStyle.setOutputStream(2, usbDevice.getProductName())});
                } else {
                    new USBPrintConnect().execute(new byte[][]{mFileOutputStyle.setOutputStream(2, usbDevice.getDeviceName())});
                    intent2.putExtra("print.sn", usbDevice.getDeviceName());
                }
                intent2.putExtra("print.type", "usb");
                sendBroadcast(intent2);
            }
            // Only the first permitted device is handled, even when several are attached.
            break;
        }
        Intent intent = new Intent();
        intent.setAction("printer_link_status");
        intent.putExtra("type", "usb_printer_status");
        // The same code goes to the status view and to the "printer_link_status" broadcast:
        // CONNECTED when a permitted device was found, UNCONNECTED otherwise.
        if (isConnected) {
            updateConnectionStatusView(CONNECTED);
            intent.putExtra("status", CONNECTED);
        } else {
            updateConnectionStatusView(UNCONNECTED);
            intent.putExtra("status", UNCONNECTED);
        }
        sendBroadcast(intent);
    }

    @Override
    public void initView() {
        super.initView();
        printSettingTitleBarView.setTitleBar(getString(R.string.usb_print), true);
        mConnecttionInfo.setText(R.string.connection_info);
        mCustomDialog = new CustomDialog(this);
        // The connection hint depends on Application.isLand and replaces the text set just above.
        if (Application.isLand) {
            mConnecttionInfo.setText(getString(R.string.connection_info_device));
        } else {
            mConnecttionInfo.setText(getString(R.string.connection_info));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same name as the print.type extra sent in updateConnectionStatus.
        setPrintName("USBPrint");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }


    /**
     * 配置单打印
     */

    private class USBPrintConnect extends AsyncTask<byte[], Integer, String> {


        /**
         * Waits only when a Bluetooth printer is connected; otherwise it returns at once.
         */
        private void sleep(int time) throws InterruptedException {
            //已连接蓝牙打印机时先等待
            if (BluetoothPrintService.ismIsConnection())
                Thread.sleep(time);
        }

        @Override
        protected synchronized String doInBackground(final byte[]... params) {
            byte[] setupBytes = params[0];
            try {
                sleep(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The device map is copied into a list, so the loop runs over a fixed set. The first
            // permitted device gets the bytes and the method returns.
            List<UsbDevice> deviceList = new ArrayList<UsbDevice>(manager.getDeviceList().values());
            for (UsbDevice usbDevice : deviceList) {
                if (manager.hasPermission(usbDevice)) {
                    // has permission
                    print(usbDevice, setupBytes);
                    return null;
                }
            }
            LogUtils.w("PrintSettingActivity", "找不到可以支持的USB打印机！");
            return null;
        }

        private void print(UsbDevice device, byte[] data) {
            // Only interface 0 is used, even when the device has several.
            UsbInterface usbInterface = device.getInterface(0);
            if (usbInterface != null) {
                UsbDeviceConnection conn = manager.openDevice(device);
                // force = true lets the claim detach a kernel driver bound to the interface. If
                // the claim fails, nothing is sent. The connection is closed either way.
                if (conn.claimInterface(usbInterface, true)) {
                    UsbEndpoint endpointIN = null;
                    UsbEndpoint endpointOUT = null;
                    // Looks for bulk endpoints; when more than one points the same way, the last
                    // one found is kept.
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                endpointOUT = endpoint;
                            } else {
                                endpointIN = endpoint;
                            }
                        }
                    }
                    if (endpointOUT == null) {
                        Log.d("PrintSettingActivity", "usb print no support");
                    } else {

                        // Sends the whole array in one transfer with a timeout of 0, which Android
                        // treats as no timeout, so this thread can block until the device takes
                        // the data.
                        int result = conn.bulkTransfer(endpointOUT, data, data.length, 0);
                        if (result == -1) {
                            Log.d("PrintSettingActivity", "usb print failed");
                        }

                    }
                    if (endpointIN != null) {
                        usbInterface.getEndpoint(0);
                    }
                }
                conn.close();
            }
        }

    }

    @Override
    public void callPhone() {
        // The receiver registered in onCreate also listens for this action, so this screen gets
        // the broadcast too before the dialog is shown.
        sendBroadcast(new Intent(USBPrintService.ACTION_USB_POST));
        jumpURL();
    }

    public void jumpURL() {
        mCustomDialog.showDailog();
    }

}
