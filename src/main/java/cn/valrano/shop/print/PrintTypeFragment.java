/*
 * Lets the user pick which kind of printer to set up, with one TypeView per supported kind. USB
 * and Bluetooth rows are marked connected when the shared connected-printer list holds a connected
 * entry of that kind. When the view is created the list comes from the response cached in database
 * slot 4. A fresh request then runs on a one-shot timer thread on each resume, using the token
 * from slot 2. Replies that parse are cached back into slot 4, and missing, failed or timed-out
 * data falls back to a fixed USB, Bluetooth and network list; the choice, or null on cancel, goes
 * to the host through the type interface.
 */
package cn.valrano.shop.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.R;
import cn.valrano.shop.adapter.PrintDeviceAdapter;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.KindsResult;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.view.TypeView;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ValidFragment")
public class PrintTypeFragment extends Fragment implements View.OnClickListener, HttpGetUtils.CallBack, TypeView.type {
    public static String PRINTER_BLE = "bluetooth"; //BLE打印机
    public static String PRINTER_USB = "usb"; //USB打印机
    public static String PRINTER_ETH = "network"; //网络打印机
    public static String PRINTER_GPRS = "gprs";

    private static final String TAG = "PrintTypeFragment";
    private View mCancel;
    /**
     * Host activity cast in onAttach; it receives the chosen type value, or null on cancel.
     */
    private type mCallback;

    private LinearLayout printTypeLiy;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    /**
     * Read once in initData rather than on each resume, and put into the request query string.
     */
    private String auth_token;
    private HttpGetUtils mPrinterTypesUtils;
    private Timer mPrinterTypesTimer;
    /**
     * Bound to the looper of the thread that constructs the fragment, and passed to the HTTP
     * helper.
     */
    private Handler mHandler = new Handler();

    /**
     * Each TypeView row calls this with its value, which is passed unchanged to the host.
     */
    @Override
    public void putValue(String type) {
        mCallback.selectType(type);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_print_type_select, container, false);
        return root;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // Draws the cached list once per view creation, before the request that onResume starts.
        initData();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a new request, which cancels the previous timer.
        startTimer();
    }

    @Override
    public void onDestroy() {
        // Stops the request timer's thread; a task already running is not interrupted.
        if (null != mPrinterTypesTimer) {
            mPrinterTypesTimer.cancel();
        }
        super.onDestroy();
    }

    private void initData() {
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(getContext());
        if (mDataBaseOpenHelper.QueryBeingClass(4)) {
            String objectInfo = mDataBaseOpenHelper.QueryClass(4);
            setResponseData(objectInfo);
        } else {
            setDefaultbg();
        }
        // Only stores the token; the request itself is started from onResume.
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);


        }


    }
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (null != context) {
            mCallback = (type) context;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtils.w(TAG, "onHiddenChanged hidden:" + hidden);
        // Becoming visible redraws from the cache only, which also refreshes the connected marks
        // from the shared list; no new request is made.
        if (!hidden) {
            if (mDataBaseOpenHelper.QueryBeingClass(4)) {
                String objectInfo = mDataBaseOpenHelper.QueryClass(4);
                setResponseData(objectInfo);
            } else {
                setDefaultbg();
            }
        }
        super.onHiddenChanged(hidden);
    }

    private void initView(View view) {
        printTypeLiy = view.findViewById(R.id.print_type_liy);
        mCancel = view.findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
    }

    public interface type {
        void selectType(String type);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            mCallback.selectType(null);
        }
    }

    class PrinterTypesTask extends TimerTask {
        @Override
        public void run() {
            // Built when the task runs, using auth_token as initData left it.
            mPrinterTypesUtils = new HttpGetUtils(getContext(), PrintTypeFragment.this, String.format("https://shop.example/api/v1/merchant/printer_configs/printer_types?token=%s", auth_token), mHandler);
            mPrinterTypesUtils.start();

        }
    }

    public void startTimer() {
        if (null != mPrinterTypesTimer) {
            mPrinterTypesTimer.cancel();
        }
        mPrinterTypesTimer = new Timer();
        mPrinterTypesTimer.schedule(new PrinterTypesTask(), 0);
    }

    @Override
    public void setResponseData(String responseData) {
        LogUtils.w(TAG, responseData);
        try {
            printTypeLiy.removeAllViews();
            KindsResult printerTypesResult = JsonUtils.jsonToBean(responseData, KindsResult.class);
            TypeView typeView = null;
            // The flags are only ever set to true, so one connected USB or Bluetooth item is
            // enough to mark its row.
            boolean isUSBconnect = false;
            boolean isBLEconnect = false;
            if (null != printerTypesResult && printerTypesResult.getSuccess()) {
                if (null != printerTypesResult.getData() && !printerTypesResult.getData().isEmpty()) {
                    for (KindsResult.Data data : printerTypesResult.getData()) {
                        PrintTypeItem item = null;
                        // The shared connected list is scanned again for every response entry; it
                        // only sets the two flags above.
                        for (Iterator<PrintTypeItem> it = CacheArrayList.getmConnectedlist().iterator(); it.hasNext(); ) {
                            item = it.next();
                            if (item.getType() == PrintDeviceAdapter.TYPE_USB_PRINT) {
                                if (item.isIsconnect()) {
                                    isUSBconnect = true;
                                }
                            } else if (item.getType() == PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT) {
                                if (item.isIsconnect()) {
                                    isBLEconnect = true;
                                }
                            }
                        }
                        typeView = new TypeView(getContext(), null);
                        // Only usb, bluetooth and network values get a row, so other values such
                        // as gprs are skipped.
                        if (data.getValue().equals(PRINTER_USB)) {

                            typeView.setView(this, data.getText(), data.getValue(), isUSBconnect, R.drawable.icon_usb);
                            printTypeLiy.addView(typeView);
                        } else if (data.getValue().equals(PRINTER_BLE)) {

                            typeView.setView(this, data.getText(), data.getValue(), isBLEconnect, R.drawable.icon_bluetooth);
                            printTypeLiy.addView(typeView);
                        } else if (data.getValue().equals(PRINTER_ETH)) {

                            // Network rows are never marked connected.
                            typeView.setView(this, data.getText(), data.getValue(), false, R.drawable.icon_eth);
                            printTypeLiy.addView(typeView);
                        }
                    }
                } else {
                    setDefaultbg();
                }
            } else {
                setDefaultbg();
            }
            // The raw reply is cached even when unsuccessful, so onHiddenChanged and the next
            // creation redraw from it.
            if (mDataBaseOpenHelper.QueryBeingClass(4)) {
                mDataBaseOpenHelper.UpdateClass(4, responseData);
            } else {
                mDataBaseOpenHelper.AddClass(4, responseData);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
            setDefaultbg();
        }

    }

    @Override
    public void setFailedResponse(String msg) {
        LogUtils.w(TAG, msg);
        setDefaultbg();

    }

    @Override
    public void setTimeoutResponse(String msg) {
        LogUtils.w(TAG, msg);
        setDefaultbg();
    }

    /**
     * Fixed fallback rows in the order USB, Bluetooth and network, with the same connected marks
     * as the parsed list.
     */
    public void setDefaultbg() {
        printTypeLiy.removeAllViews();

        TypeView typeView = null;
        PrintTypeItem item = null;
        boolean isUSBconnect = false;
        boolean isBLEconnect = false;

        // Same scan as in setResponseData: any connected USB or Bluetooth item turns on its flag.
        for (Iterator<PrintTypeItem> it = CacheArrayList.getmConnectedlist().iterator(); it.hasNext(); ) {
            item = it.next();
            if (item.getType() == PrintDeviceAdapter.TYPE_USB_PRINT) {
                if (item.isIsconnect()) {
                    isUSBconnect = true;
                }
            } else if (item.getType() == PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT) {
                if (item.isIsconnect()) {
                    isBLEconnect = true;
                }
            }
        }

        //USB打印机
        typeView = new TypeView(getContext(), null);
        typeView.setView(this, "USB打印机设置", PRINTER_USB, isUSBconnect, R.drawable.icon_usb);
        printTypeLiy.addView(typeView);
        //蓝牙打印机
        typeView = new TypeView(getContext(), null);
        typeView.setView(this, "蓝牙打印机设置", PRINTER_BLE, isBLEconnect, R.drawable.icon_bluetooth);
        printTypeLiy.addView(typeView);
        //网络打印机
        typeView = new TypeView(getContext(), null);
        typeView.setView(this, "网络打印机设置", PRINTER_ETH, false, R.drawable.icon_eth);
        printTypeLiy.addView(typeView);
    }

}
