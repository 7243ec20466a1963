/*
 * Shows the detail panel for one saved printer and turns its buttons into a test print, a
 * reconnect request or a confirmed delete. The connection flag and printer come from setConnect or
 * from saved state, and updateAttachView redraws from those two fields on resume and whenever the
 * panel is unhidden. Reconnect and delete are announced by broadcast intents that carry the
 * printer type, IP, alias and device. After its broadcast, delete also starts a server-side
 * removal on a one-shot timer thread, using the token, shop number and alias read from the local
 * database.
 */
package cn.valrano.shop.print;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.PrintManagerActivity;
import cn.valrano.shop.R;
import cn.valrano.shop.adapter.PrintDeviceAdapter;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.item.PrinterConfigsResult;
import cn.valrano.shop.utils.CommonDialog;
import cn.valrano.shop.utils.HttpDeleteUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the PrintManagerActivity handed to its constructor, so the ValidFragment lint check is
 * suppressed for the argument constructor. The framework restores it through the no-argument
 * constructor; onAttach then supplies the activity and onCreate the printer it showed.
 */
@SuppressLint("ValidFragment")
public class ConnectinfoPrintFragment extends Fragment implements View.OnClickListener, CommonDialog.confirmReturn, HttpDeleteUtils.CallBack {
    /**
     * Broadcast actions sent by onClick and confirm; a receiver only gets these intents if it
     * filters on these exact strings.
     */
    public static final String ACTION_DELETE_PRINT = "action.delete.print";
    public static final String ACTION_DISCONNECT_PRINT = "action.disconnect.print";
    public static final String ACTION_RECONNECT_PRINT = "action.resconnect.print";
    public static final String SHOW_DIALOG = "print.show.dialog";
    /**
     * Extra keys shared by both broadcasts; PRINT_TYPE holds BluePrint, USBPrint or network, and
     * IP is filled only for network printers and is null otherwise.
     */
    public static final String PRINT_TYPE = "print.type";
    public static final String ALIAS = "alias";
    public static final String DEVICE = "device";
    public static final String IP = "IP";
    private static final String TAG = "ConnectinfoPrintFragment";
    private PrintManagerActivity mActivity;
    private TextView mPrintTest;
    private TextView mTitlePrintName;
    private View mPrintTestDivider;
    private TextView mReconnect;
    private View mReconnectDivider;
    /**
     * Picks whether test print or reconnect is offered, and survives recreation through
     * onSaveInstanceState.
     */
    private boolean mIsconnect = false;
    /**
     * Printer whose details are shown; set by setConnect or restored from saved state, and read by
     * every action.
     */
    private PrintTypeItem mCurrentPrintTypeItem;
    private FileOutputStyle mFileOutputStyle;
    /**
     * Delete confirmation, built on the first delete click and reused afterwards; this fragment is
     * its confirm and cancel listener.
     */
    private Dialog mConfirmDialog;


    private HttpDeleteUtils mDeleteUtils;
    /**
     * One-shot timer whose thread builds and starts the delete request; each new delete cancels
     * the previous timer first.
     */
    private Timer mDeleteTimer;
    /**
     * Read from database slot 3 in deletePrinter; when it is null or empty no delete request is
     * sent. It keeps its previous value when slot 3 is absent.
     */
    private String getui_alias;
    /**
     * Server number of the shown printer, looked up by device in deletePrinter and appended to the
     * delete URL.
     */
    private String printer_config_no;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    /**
     * Bound to the looper of the thread that constructs the fragment, and handed to
     * HttpDeleteUtils together with this callback.
     */
    private Handler mHandler = new Handler();

    /**
     * The activity kept here is replaced again in onAttach, so both constructors end up with the
     * same host.
     */
    public ConnectinfoPrintFragment(PrintManagerActivity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Lets the framework recreate the fragment; mActivity is then supplied by onAttach.
     */
    public ConnectinfoPrintFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, restore what setConnect provided so updateAttachView can redraw the same
        // printer.
        if (savedInstanceState != null) {
            mIsconnect = savedInstanceState.getBoolean("isconnect");
            mCurrentPrintTypeItem = (PrintTypeItem) savedInstanceState.getSerializable("item");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putBoolean("isconnect", mIsconnect);
        outState.putSerializable("item", mCurrentPrintTypeItem);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_print_info, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // Print helper built from the application context; only the test-print button uses it.
        mFileOutputStyle = FileOutputStyle.getInstance(getActivity().getApplicationContext());
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Close the dialog and stop the delete timer so neither outlives the attachment;
        // Timer.cancel does not interrupt a task that has already started.
        if (null != mConfirmDialog){
            mConfirmDialog.dismiss();
        }
        if (null != mDeleteTimer) {
            mDeleteTimer.cancel();
        }
        super.onDetach();
    }

    /**
     * Only stores the values; nothing is redrawn here, and updateAttachView picks them up on the
     * next resume or unhide.
     */
    public void setConnect(boolean isconnect, PrintTypeItem item) {
        mIsconnect = isconnect;
        mCurrentPrintTypeItem = item;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting means this fragment can only attach to a PrintManagerActivity; any other host
        // throws ClassCastException.
        mActivity = (PrintManagerActivity) context;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateAttachView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtils.w("PrintTypeFragment", "onHiddenChanged hidden:" + hidden);
        // Showing a hidden fragment does not call onResume again, so the redraw is repeated here
        // when the panel becomes visible.
        if (!hidden) {
            updateAttachView();
        }
        super.onHiddenChanged(hidden);
    }

    private void updateAttachView() {
        // Connected printers offer a test print, while disconnected ones offer reconnect instead,
        // each button with its own divider.
        if (mIsconnect) {
            mPrintTest.setVisibility(View.VISIBLE);
            mPrintTestDivider.setVisibility(View.VISIBLE);
            mReconnect.setVisibility(View.GONE);
            mReconnectDivider.setVisibility(View.GONE);
        } else {
            mPrintTest.setVisibility(View.GONE);
            mPrintTestDivider.setVisibility(View.GONE);
            mReconnect.setVisibility(View.VISIBLE);
            mReconnectDivider.setVisibility(View.VISIBLE);
        }
        // Title reads alias(device); for example, alias Bar with device P1 gives Bar(P1).
        mTitlePrintName.setText(mCurrentPrintTypeItem.getAlias() + "(" + mCurrentPrintTypeItem.getDevice() + ")");
    }

    private void initView(View view) {
        mPrintTest = view.findViewById(R.id.print_test);
        mPrintTest.setOnClickListener(this);
        mReconnect = view.findViewById(R.id.reconnect);
        mReconnect.setOnClickListener(this);
        mTitlePrintName = view.findViewById(R.id.printname);
        mPrintTestDivider = view.findViewById(R.id.view2);
        mReconnectDivider = view.findViewById(R.id.view4);
        view.findViewById(R.id.cancel_info).setOnClickListener(this);
        view.findViewById(R.id.delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The close button is forwarded to the activity's click handler before any printer check.
        if (id == R.id.cancel_info) {
            mActivity.onClick(v);
        } else {
            // Any type other than USB or network keeps the BluePrint default, and only network
            // printers send an IP, which is their device field.
            String print_type = "BluePrint";
            String ip = null;
            if (mCurrentPrintTypeItem == null)
                return;
            if (mCurrentPrintTypeItem.getType() == PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT) {
                print_type = "BluePrint";
            } else if (mCurrentPrintTypeItem.getType() == PrintDeviceAdapter.TYPE_USB_PRINT) {
                print_type = "USBPrint";
            } else if (mCurrentPrintTypeItem.getType() == PrintDeviceAdapter.TYPE_ETH_PRINT) {
                print_type = "network";
                ip = mCurrentPrintTypeItem.getDevice();
            }

            // Test print, reconnect and delete are handled below; any other clicked id does
            // nothing.
            if (id != R.id.print_test) {
                if (id != R.id.reconnect) {
                    if (id == R.id.delete) {
                        if (mConfirmDialog == null) {
                            mConfirmDialog = CommonDialog.createConfirmDialog(getContext(), getString(R.string.delete_printer), getString(R.string.back), getString(R.string.determine), this);
                        }
                        mConfirmDialog.show();
                    }

                } else {
                    // Reconnect is only requested by broadcast, and the panel hides right after
                    // sending without waiting for any result.
                    Intent mIntent = new Intent(ACTION_RECONNECT_PRINT);
                    mIntent.putExtra(PRINT_TYPE, print_type);
                    mIntent.putExtra(IP, ip);
                    mIntent.putExtra(ALIAS, mCurrentPrintTypeItem.getAlias());
                    mIntent.putExtra(DEVICE, mCurrentPrintTypeItem.getDevice());
                    getActivity().sendBroadcast(mIntent);
                    mActivity.hideFragment(this);

                }
            } else {
                // The final true argument is passed straight to printTest, and the panel hides
                // once the call returns.
                mFileOutputStyle.printTest(getActivity(), print_type, ip, true);
                mActivity.hideFragment(this);
            }
        }
    }

    /**
     * Builds the request from the local database: slot 2 as token and slot 1 as selected_shop_no
     * go into the map only when present, and slot 3 becomes the alias passed to the request.
     */
    private void deletePrinter() {
        try {
            mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(getContext());
            Map<String, String> map = new HashMap<>();
            if (mDataBaseOpenHelper.QueryBeingClass(2)) {
                String token = mDataBaseOpenHelper.QueryClass(2);
                map.put("token", token);
            }
            if (mDataBaseOpenHelper.QueryBeingClass(1)) {
                String selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
                map.put("selected_shop_no", selected_shop_no);
            }
            if (mDataBaseOpenHelper.QueryBeingClass(3)) {
                getui_alias = mDataBaseOpenHelper.QueryClass(3);

            }
            // Without an alias no server delete is attempted, and the user is asked by toast to
            // log in again.
            if (getui_alias == null || getui_alias.equals("")) {
                ToastUtils.showToast(getContext(), "店铺信息获取失败，请重新登陆");

            } else {
                // The server record is found by device in the cached server map, and its number
                // goes into the URL built later by DeleteTask.
                PrinterConfigsResult.Data.Printers printers = CacheArrayList.getmServerMap().get(mCurrentPrintTypeItem.getDevice());
                printer_config_no = printers.getNo();
                startTimer(map);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }


    }

    /**
     * Replaces any earlier timer and schedules DeleteTask with zero delay, so the request starts
     * at once on the timer's own thread.
     */
    public void startTimer(Map<String, String> map) {
        if (null != mDeleteTimer) {
            mDeleteTimer.cancel();
        }
        mDeleteTimer = new Timer();
        mDeleteTimer.schedule(new DeleteTask(map), 0);
    }

    /**
     * Hiding keeps the dialog instance for reuse; onDetach dismisses it later.
     */
    @Override
    public void cancel() {
        if (null != mConfirmDialog) {
            if (mConfirmDialog.isShowing()) {
                mConfirmDialog.hide();
            }
        }
    }

    /**
     * The broadcast and hideFragment run before deletePrinter, so the local removal goes ahead
     * whatever the server call does.
     */
    @Override
    public void confirm() {
        if (null != mConfirmDialog) {
            if (mConfirmDialog.isShowing()) {
                mConfirmDialog.hide();
            }
        }
        // Same type mapping as in onClick; here it is needed for the delete broadcast.
        String print_type = "BluePrint";
        String ip = null;
        if (mCurrentPrintTypeItem != null) {
            if (mCurrentPrintTypeItem.getType() == PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT) {
                print_type = "BluePrint";
            } else if (mCurrentPrintTypeItem.getType() == PrintDeviceAdapter.TYPE_USB_PRINT) {
                print_type = "USBPrint";
            } else if (mCurrentPrintTypeItem.getType() == PrintDeviceAdapter.TYPE_ETH_PRINT) {
                print_type = "network";
                ip = mCurrentPrintTypeItem.getDevice();
            }
        }
        Intent mIntent = new Intent(ACTION_DELETE_PRINT);
        mIntent.putExtra(PRINT_TYPE, print_type);
        mIntent.putExtra(IP, ip);
        mIntent.putExtra(ALIAS, mCurrentPrintTypeItem.getAlias());
        mIntent.putExtra(DEVICE, mCurrentPrintTypeItem.getDevice());
        getActivity().sendBroadcast(mIntent);
        mActivity.hideFragment(this);
        deletePrinter();
    }

    /**
     * The server's answer is only logged, because the panel was already updated in confirm.
     */
    @Override
    public void setDeleteResponseData(String responseData) {
        LogUtils.w(TAG, responseData);
    }

    /**
     * Runs on the timer thread and reads printer_config_no and getui_alias when it runs, so
     * deletePrinter sets both before calling startTimer.
     */
    class DeleteTask extends TimerTask {
        private Map<String, String> value;

        public DeleteTask(Map<String, String> value) {
            this.value = value;

        }
        @Override
        public void run() {
            // The URL ends with the printer's server number; the helper reports back through this
            // fragment's setDeleteResponseData.
            mDeleteUtils = new HttpDeleteUtils(mActivity, ConnectinfoPrintFragment.this,
                    "https://shop.example/api/v1/merchant/printer_configs/" + printer_config_no, mHandler, value, getui_alias);
            mDeleteUtils .start();

        }

    }
}
