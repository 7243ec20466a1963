/*
 * Android service that keeps one Bluetooth RFCOMM link to a bonded printer and drives it from
 * broadcasts. The receiver turns adapter state changes and app actions into calls to
 * connectBluetoothDevice, send or disconnect. connectBluetoothDevice gathers bonded devices and
 * tries connect on a worker thread, while send writes raw bytes to the shared output stream. The
 * socket, stream, connection flag and connected device are static, so all callers share one link.
 * Every status change goes through updateBluetoothViewStatus, which notifies the registered
 * CallBack, broadcasts the value and records it in BT_CONNECTED_STATUS.
 */
package cn.valrano.shop.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrintService extends BaseService {
	public static String UPDATE_ACTION = "bluetoothprint.update";
	public static final String ACTION_BLUEBOOTH_PRINT="action.bluetooth.print";
	private final String TAG="BluetoothPrintService";
	/**
	 * Holds the last status passed to updateBluetoothViewStatus, using the UNCONNECTED to
	 * CONNECTED_FAIL codes below.
	 */
	public static int BT_CONNECTED_STATUS = 1;
	/**
	 * Fixed service UUID used to open the RFCOMM socket in connect.
	 */
	private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BluetoothSocket mBluetoothSocket ;
	private static OutputStream mOutputStream;
	private static boolean mIsConnection =false;
	private static BluetoothDevice mConnectedDevice;//当前连接的蓝牙设备
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private ArrayList<BluetoothDevice> mBondDevices = new ArrayList<>();
	/**
	 * Status codes sent to the UI callback and carried in the printer_link_status broadcast.
	 */
	final int UNCONNECTED = 1;
	final int CONNECTING = 2;
	final int CONNECTED = 3;
	final int CONNECTED_FAIL = 4;
	public FileOutputStyle mFileOutputStyle;
	/**
	 * Lets only one connection attempt run at a time. It is cleared when an attempt starts and set
	 * back on each exit path of connectBluetoothDevice, including the end of the worker thread.
	 */
	boolean canConnect = true;
	static CallBack mCallBack;
    /**
     * Cache entry for the Bluetooth printer, reused for the connect, disconnect and delete updates
     * sent to CacheArrayList.
     */
    PrintTypeItem mBluetoothPrintItem = null;

	public BluetoothPrintService() {
		super();
	}

	public static void setCallBack(CallBack cb) {
		mCallBack = cb;
		LogUtils.w("BluetoothPrintService", "setCallBack mCallback:"+mCallBack);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) ||
					BluetoothDevice.ACTION_FOUND.equals(action) ||
					BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// All three Bluetooth actions re-read the adapter state. Off drops the link and
				// reports UNCONNECTED, on starts a normal reconnect, and intermediate states are
				// ignored.
				if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					mIsConnection = false;
					disconnect();
					updateBluetoothViewStatus(UNCONNECTED);
				} else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					connectBluetoothDevice(false,false, "", true);
				}
			} else if (UPDATE_ACTION.equals(action)) {
				String type = intent.getStringExtra("type");
				// A "new" update runs the connect in first-time mode, which tries every bonded
				// device rather than only those known to the server map.
				if (type!=null&&type.equals("new")) {
					connectBluetoothDevice(false,true, "", true);
				} else {
					connectBluetoothDevice(false,false, "", true);
				}
			} else if (ACTION_BLUEBOOTH_PRINT.equals(action)) {
				Log.w("huopu", "蓝牙接受空指令");
				byte[] data = intent.getByteArrayExtra("data.pos");
				boolean silent = intent.getBooleanExtra("data.silent", true);
				String type = intent.getStringExtra("data.name");
                String orderno = intent.getStringExtra("data.orderno");
				String printerno = intent.getStringExtra("data.printerno");
				String suborderNumber = intent.getStringExtra("data.suborderNumber");
				String printerName = intent.getStringExtra("printer.name");
				if (printerName==null) printerName = "";
				// Only payloads tagged BluePrint or Print are written. Silent defaults to true, so
				// no toast appears unless the sender asks for one.
				if (data!=null&&type!=null && (type.equals("BluePrint") || type.equals("Print"))) {
					send(data, silent, orderno, printerName,printerno, suborderNumber);
				}
			} else if ("action.print".equals(action)) {
				byte[] data = intent.getByteArrayExtra("data.pos");
				boolean silent = intent.getBooleanExtra("data.silent", true);
				String type = intent.getStringExtra("data.name");
                String orderno = intent.getStringExtra("data.orderno");
				String printerno = intent.getStringExtra("data.printerno");
				String suborderNumber = intent.getStringExtra("data.suborderNumber");
				String printerName = intent.getStringExtra("printer.name");
				if (printerName==null) printerName = "";
				if (data!=null&&type!=null&&(type.equals("BluePrint") || type.equals("Print"))) {
					send(data, silent, orderno,printerName, printerno,suborderNumber);
				}
			} else if ("action.resconnect.print".equals(action)) {
				String print_type = intent.getStringExtra("print.type");
				String alias = intent.getStringExtra("alias");
				if (alias==null)alias="";
				if (print_type!=null&&print_type.equals("BluePrint")) {
					// Reconnect requests pass showcallback, so the fragment callback hears of
					// success or failure.
					connectBluetoothDevice(true,false, alias, true);
				}
			} else if (Application.CONNECT_PRINTER_ACTION.equals(action)) {
				LogUtils.w("pzh","A");
				// Connects without a failure toast.
				connectBluetoothDevice(false,false, "", false);
			} else if ("action.delete.print".equals(action)) {
			String print_type = intent.getStringExtra("print.type");
			String alias = intent.getStringExtra("alias");
			String device = intent.getStringExtra("device");
			if (print_type!=null&&print_type.equals("BluePrint")) {
				if (mBluetoothPrintItem == null) mBluetoothPrintItem = new PrintTypeItem();
				mBluetoothPrintItem.setType(PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT);
				mBluetoothPrintItem.setDevice(device);
				mBluetoothPrintItem.setAlias(alias);
				// Disconnecting first marks the cached item as disconnected; the item is then
				// removed from both cached lists.
				disconnect();
				CacheArrayList.removeConnectedList(mBluetoothPrintItem);
				CacheArrayList.removeDisconnectedList(mBluetoothPrintItem);
			}
		}
		}
	};

    public static boolean ismIsConnection() {
        return mIsConnection;
    }

	/**
	 * 注册广播监听事件
	 */
	private void initIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(UPDATE_ACTION);
		intentFilter.addAction(ACTION_BLUEBOOTH_PRINT);
		intentFilter.addAction("action.print");
		intentFilter.addAction("action.disconnect.print");
		intentFilter.addAction("action.resconnect.print");
		intentFilter.addAction("action.delete.print");
		intentFilter.addAction(Application.CONNECT_PRINTER_ACTION);
		registerReceiver(receiver, intentFilter);
	}

    /**
     * @param isFirst 是否第一次连接
     */
	public void connectBluetoothDevice(final boolean showcallback,final boolean isFirst, final String alias, final boolean toastOnFailure) {
		LogUtils.w(TAG,"connectBluetoothDevice .canConnect:"+canConnect);
		// A call made while another attempt is running only reports CONNECTING and does nothing
		// else.
		if (!canConnect){
			updateBluetoothViewStatus(CONNECTING);
		}
		if (canConnect) {
			canConnect = false;
			mBondDevices.clear();
			if (mBluetoothAdapter != null) {
				// With Bluetooth turned off, the attempt ends at once with a toast and the gate is
				// reopened.
				if (!mBluetoothAdapter.isEnabled()) {
					ToastUtils.showToast(getApplicationContext(), alias+"打印机无法连接，请开启蓝牙");
					canConnect = true;
					return;
				}
				Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
				LogUtils.w(TAG,"devices.length:" + devices.size());
				Iterator<BluetoothDevice> it = devices.iterator();
				while (it.hasNext()) {
					BluetoothDevice device = it.next();
					if (!mBondDevices.contains(device)) {
						mBondDevices.add(device);
						LogUtils.w(TAG,"bluetoothDevice name:" + device.getName());
					}
				}
			}
			// With no adapter or no bonded devices, the link is dropped and UNCONNECTED is
			// reported on the calling thread, with no worker started.
			if (mBluetoothAdapter == null || mBondDevices.size() == 0) {
				mIsConnection = false;
				disconnect();
				LogUtils.w(TAG,"mCallBack:"+mCallBack);
				updateBluetoothViewStatus(UNCONNECTED);
                if (!isFirst && toastOnFailure) {
                    showToast(alias);
                }
				canConnect = true;
			} else
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (mBondDevices.size() > 0) {
							updateBluetoothViewStatus(CONNECTING);
							for (BluetoothDevice device : mBondDevices) {
								LogUtils.w(TAG,"Bluetoothdevice name:" + device.getName());
								// Outside first-time mode, a bonded device is tried only when its
								// name is a key in the server map. The loop stops at the first
								// device that connects.
								if (isFirst || CacheArrayList.getmServerMap().get(device.getName())!=null) {
									boolean isconnect = connect(device);
                                    LogUtils.w(TAG,"isconnect:" + isconnect);
									if (isconnect) {
										mIsConnection = true;
										/*第一次连接就 发送指令 ID*/
										if (isFirst) {
											// After a first-time connect, the setup bytes from
											// FileOutputStyle are written over the new link, and
											// an add.new.printer broadcast carries the device
											// name.
											if (mFileOutputStyle == null) mFileOutputStyle = FileOutputStyle.getInstance(getApplicationContext());
											sendConnect(mFileOutputStyle.setOutputStream(1, device.getName()));
											Intent intent = new Intent("add.new.printer");
											intent.putExtra("print.sn",device.getName());
											intent.putExtra("print.type","bluetooth");
											sendBroadcast(intent);
										}
										if (mBluetoothPrintItem == null) mBluetoothPrintItem = new PrintTypeItem();
										mBluetoothPrintItem.setType(PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT);
										mBluetoothPrintItem.setDevice(device.getName());
										mBluetoothPrintItem.setIsconnect(true);
										// The alias comes from the server map title when the
										// device name is known there.
										if (CacheArrayList.getmServerMap().get(device.getName())!=null)
											mBluetoothPrintItem.setAlias(CacheArrayList.getmServerMap().get(device.getName()).getTitle());
										CacheArrayList.updateDeviceList(mBluetoothPrintItem);
										break;
									}
								}
							}
						}
						// The result is read from the shared static flag, so a link that was
						// already open also counts as connected.
						if (mIsConnection) {
							updateBluetoothViewStatus(CONNECTED);
						} else {
							if (!isFirst&&toastOnFailure) showToast(alias);
							updateBluetoothViewStatus(CONNECTED_FAIL);
						}

						// The fragment callback is told the result only when showcallback was set.
						if (showcallback){
							if (mIsConnection && mConnectinfoPrintFragmentCallback != null){
								mConnectinfoPrintFragmentCallback.reconnectsuccess();
							} else if (!mIsConnection && mConnectinfoPrintFragmentCallback != null) {
								mConnectinfoPrintFragmentCallback.reconnectfail();
							}
						}
						canConnect = true;
                    }
				}).start();
		}
	}

	/**
	 * 蓝牙连接
	 */
	public synchronized boolean connect(final BluetoothDevice device) {
		// Discovery is cancelled first because an ongoing scan slows connection attempts.
		if (mBluetoothAdapter.isDiscovering()) {
			System.out.println("关闭适配器！");
			mBluetoothAdapter.cancelDiscovery();
		}
		LogUtils.w("BluetoothPrinterActivity","mIsConnection before:"+mIsConnection);
		// A link to a different device is closed first. A link to the same device is kept and
		// reported as success without opening a new socket.
		if (mIsConnection && !device.equals(mConnectedDevice)) {
			disconnect();
		}
		if (!mIsConnection) {
			try {
				mBluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
				mBluetoothSocket.connect();
				mOutputStream = mBluetoothSocket.getOutputStream();
				Application.BluePrintNumber="[BT:" + device.getName() + "]";
				mIsConnection = true;
				mConnectedDevice = device;
			} catch (Exception e) {
				// On failure the half-open socket is closed, and returning false lets the caller
				// move on to the next bonded device.
				CrashReport.postCatchedException(e);
				e.printStackTrace();
				try {
					if (mBluetoothSocket != null) mBluetoothSocket.close();
				} catch (IOException closeException) {
					CrashReport.postCatchedException(closeException);
				}
				LogUtils.w("BluetoothPrinterActivity","Bluetoothdevice name return false");
				return false;
			}
			LogUtils.w("BluetoothPrinterActivity","Bluetoothdevice name return true:"+device.getName());
			return true;
		}
		return true;
	}

	/**
	 * Closes the socket and stream, marks the cached item disconnected, and clears the flag even
	 * when closing throws.
	 */
	public void disconnect() {
		System.out.println("断开蓝牙设备连接");
		try {
			if (mBluetoothSocket != null) {
				mBluetoothSocket.close();
				mBluetoothSocket = null;
			}
			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}
			if (mBluetoothPrintItem!=null) {
				mBluetoothPrintItem.setIsconnect(false);
				CacheArrayList.updateDeviceList(mBluetoothPrintItem);
			}
		} catch (IOException e) {
			CrashReport.postCatchedException(e);
			e.printStackTrace();
		}
		mIsConnection = false;
	}
	@Override
	public void onCreate() {
		// The receiver is registered here and unregistered in onDestroy after the link is closed.
		initIntentFilter();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		disconnect();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Writes the whole payload only while connected. On success it may toast, broadcasts
	 * print_result when an order number is given, and calls sendsuccess. A write error drops the
	 * link, reports UNCONNECTED and calls sendfail. Both callbacks fire only for payloads longer
	 * than 2 bytes, so a 2-byte command triggers neither.
	 */
	public void send(byte[] data, boolean silent, String orderno, String printerName, String printerno, String suborderNumber){
		if (mIsConnection) {
			System.out.println("开始打印！！");
			try {
				mOutputStream.write(data, 0, data.length);
				if (!silent) ToastUtils.showToast(this, printerName+getString(R.string.print_success));
				if (orderno!=null) {
					Intent intent = new Intent("print_result");
					intent.putExtra("data.orderno",orderno);
					intent.putExtra("data.printerno",printerno);
					intent.putExtra("data.suborderNumber",suborderNumber);
					sendBroadcast(intent);
				}
				if (mConnectinfoPrintFragmentCallback!=null&&data.length>2) {
					mConnectinfoPrintFragmentCallback.sendsuccess();
				}
			} catch (IOException e) {
				CrashReport.postCatchedException(e);
				disconnect();
				updateBluetoothViewStatus(UNCONNECTED);
				if (!silent) ToastUtils.showToast(this, printerName+"打印失败，无法连接到打印机！");
				if (mConnectinfoPrintFragmentCallback!=null&&data.length>2) {
					mConnectinfoPrintFragmentCallback.sendfail();
				}
				e.printStackTrace();
			}
		} else {
			if (!silent) ToastUtils.showToast(this, printerName+"打印失败，无法连接到打印机！");
		}
	}

	/**
	 * Writes without checking the flag; the only caller runs right after connect succeeded, when
	 * the stream is open.
	 */
	public void sendConnect(byte[] data){
		try {
			mOutputStream.write(data, 0, data.length);
		} catch (IOException e) {
			CrashReport.postCatchedException(e);
			e.printStackTrace();
		}
	}

	/**
	 * 更新当前连接视图
	 * @param value 状态值
     */
	public void updateBluetoothViewStatus(int value ){
		LogUtils.w(TAG,"value:"+value);
		// This also runs on the connect worker thread, so the callback may be called off the main
		// thread. The broadcast lets other components follow the same status.
		if (mCallBack != null)
			mCallBack.updateBluetoothConnectionView(value);
		Intent broadcast = new Intent();
		broadcast.setAction("printer_link_status");
		broadcast.putExtra("type", "bluetooth_printer_status");
		broadcast.putExtra("status", value);
		sendBroadcast(broadcast);
		BT_CONNECTED_STATUS = value;
	}

	public void showToast(final String alias) {
		LogUtils.w("pipa","BLUE");
		// Posts to the main looper because showToast is also called from the connection worker
		// thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showToast(getApplicationContext(), alias+"打印机无法连接，请检查设置项或重启蓝牙打印机");
			}
		});
	}

	//UI更新接口
	public interface CallBack{
		/**
		 * Receives one of the UNCONNECTED to CONNECTED_FAIL codes on every status change.
		 */
		public void updateBluetoothConnectionView(int value);
	}
}
