/*
 * Runs the printer manager screen: a list of cached printers, a panel with one printer's
 * connection info, and the add-printer flow. Adding goes type chooser, then that type's setting
 * activity, then the add.new.printer broadcast with type, sn and IP, then the location chooser,
 * then the name dialog, then a POST of the new config whose success starts a fresh sync.
 * syncPrinterConfigs turns the server's configs into list entries in CacheArrayList and broadcasts
 * CONNECT_PRINTER_ACTION for the printer services. Calls from CacheArrayList and the services
 * arrive on other threads and are moved to the main thread.
 */
package cn.valrano.shop;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.adapter.PrintDeviceAdapter;
import cn.valrano.shop.bluetoothprinter.BluetoothPrinterActivity;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.gprsprinter.GPRSPrinterActivity;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.item.PrinterConfigs;
import cn.valrano.shop.item.PrinterConfigsResult;
import cn.valrano.shop.item.Result;
import cn.valrano.shop.networkprinter.NetworkPrintActivity;
import cn.valrano.shop.print.ConnectinfoPrintFragment;
import cn.valrano.shop.print.PrintLocationFragment;
import cn.valrano.shop.print.PrintTypeFragment;
import cn.valrano.shop.utils.CommonDialog;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;
import cn.valrano.shop.view.SideBarView;
import cn.valrano.shop.view.TitleBarView;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机管理: lists the cached printers, shows a printer's info, and adds a printer through type,
 * setting screen, location and name.
 */
public class PrintManagerActivity extends FragmentActivity implements View.OnClickListener,
        PrintTypeFragment.type, PrintLocationFragment.location, CommonDialog.printerName,
        CacheArrayList.CacheArrayListCallBack, BaseService.ConnectinfoPrintFragmentCallback,
        HttpPostUtils.CallBack, SideBarView.jump {

    private static final String TAG = "PrintManagerActivity";

    /** 同步服务器的打印机配置 */
    public static final String PRINTER_CONFIGS_ACTION = "action.printer.configs";

    private TitleBarView mTitleBarView;
    private SideBarView printSettingSidebarview;
    private PrintDeviceAdapter mAdapter;
    private ConnectinfoPrintFragment mConnectinfoPrintFragment;
    private PrintTypeFragment mPrintTypeFragment;
    private PrintLocationFragment mPrintLocationFragment;
    private CommonDialog mCommonDialog;
    private Dialog mInputDialog;
    /**
     * Created with the activity on the main thread, so HttpPostUtils posts the add-printer answer
     * back there.
     */
    private Handler mHandler = new Handler();

    /** 新打印机: type, sn and IP from add.new.printer, kind from the location chooser */
    private String mNewType;
    private String mNewSn;
    private String mNewIp;
    private String mNewKind;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the landscape layout has the side bar; in portrait printSettingSidebarview stays
        // null.
        if (Application.isLand) {
            setContentView(R.layout.activity_print_manager_land);
            printSettingSidebarview = (SideBarView) findViewById(R.id.printSetting_sidebarview);
            printSettingSidebarview.setView(this, "printer", false);
        } else {
            setContentView(R.layout.activity_print_manager_port);
        }
        mTitleBarView = (TitleBarView) findViewById(R.id.printSetting_titleBarView);
        mTitleBarView.setTitleBar(getString(R.string.print_manager_title), true);
        findViewById(R.id.print_manager_add).setOnClickListener(this);

        mAdapter = new PrintDeviceAdapter(this, new PrintDeviceAdapter.MyClickListener() {
            @Override
            public void myOnClick(int position, View view) {
                // A row opens the info panel for its entry with the entry's connected flag; a null
                // item does nothing.
                PrintTypeItem item = (PrintTypeItem) mAdapter.getItem(position);
                if (item != null) {
                    mConnectinfoPrintFragment.setConnect(item.isIsconnect(), item);
                    showFragment(mConnectinfoPrintFragment);
                }
            }
        });
        ((ListView) findViewById(R.id.print_manager_list)).setAdapter(mAdapter);

        // A restored activity takes back the info fragment the framework re-created under its
        // class name (see showFragment).
        mConnectinfoPrintFragment = (ConnectinfoPrintFragment) getSupportFragmentManager()
                .findFragmentByTag(ConnectinfoPrintFragment.class.getName());
        // On a fresh start nothing carries that tag, so the panel is built here with this activity
        // passed in.
        if (mConnectinfoPrintFragment == null) {
            mConnectinfoPrintFragment = new ConnectinfoPrintFragment(this);
        }
        mPrintTypeFragment = new PrintTypeFragment();
        mPrintLocationFragment = new PrintLocationFragment();
        mCommonDialog = new CommonDialog();

        CacheArrayList.setmCallBack(this);
        // BaseService keeps this activity in a static field until onDestroy passes null, so
        // reconnect and send results reach it.
        BaseService.setConnectinfoPrintFragmentCallback(this);
        // Registered for the activity's whole life, not just while resumed, because the broadcast
        // comes while a setting screen is in front.
        registerReceiver(mBroadcastReceiver, new IntentFilter(BaseActivity.ADD_NEW_PRINTER));
        // A server sync starts at every creation; until it returns, onResume shows whatever the
        // cache already holds.
        syncPrinterConfigs(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every return, for example after a setting activity closes, since the cache
        // may have changed meanwhile.
        updateCurrentList();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registrations so neither the receiver nor the static callbacks reach a
        // destroyed activity.
        unregisterReceiver(mBroadcastReceiver);
        CacheArrayList.setmCallBack(null);
        BaseService.setConnectinfoPrintFragmentCallback(null);
        // A name dialog left open would leak its window once the activity is gone.
        if (mInputDialog != null) {
            mInputDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Zero resources switch off the transition animation for whatever move pauses this screen.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    /**
     * The info fragment's cancel button and the add control land here.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_info) {
            // Only hidden, not removed, so the panel keeps its view for the next row click.
            hideFragment(mConnectinfoPrintFragment);
        } else if (view.getId() == R.id.print_manager_add) {
            showFragment(mPrintTypeFragment);
        }
    }

    /**
     * Shows one of the hosted fragments and hides the others.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The three fragments are added on first use and then only hidden and shown, so each keeps
        // its view between uses; ones never added are skipped.
        for (Fragment f : new Fragment[]{mConnectinfoPrintFragment, mPrintTypeFragment, mPrintLocationFragment}) {
            if (f != fragment && f.isAdded()) {
                transaction.hide(f);
            }
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            // The class name as tag is what onCreate looks up to take back the info panel after a
            // restore.
            transaction.add(R.id.print_manager_content, fragment, fragment.getClass().getName());
        }
        // add.new.printer may arrive while the setting screen is in front.
        transaction.commitAllowingStateLoss();
    }

    public void hideFragment(Fragment fragment) {
        // Null, or a fragment never added, is ignored.
        if (fragment != null && fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void updateCurrentList() {
        // CacheArrayList calls back from the services' threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Connected printers first, then disconnected ones; the adapter gets a new list,
                // not the cache's own lists.
                List<PrintTypeItem> list = new ArrayList<>();
                list.addAll(CacheArrayList.getmConnectedlist());
                list.addAll(CacheArrayList.getmDisConnectedList());
                mAdapter.setList(list);
            }
        });
    }

    /**
     * 选择打印机类型, null cancels.
     */
    @Override
    public void selectType(String type) {
        // Hidden before anything else, so both cancel and a choice close the chooser.
        hideFragment(mPrintTypeFragment);
        if (type == null) {
            return;
        }
        Intent intent;
        // Any other non-null type, GPRS included, falls through to the GPRS screen.
        if (BaseActivity.PRINTER_USB.equals(type)) {
            intent = new Intent(this, UsbPrintSettingAcitivy.class);
        } else if (BaseActivity.PRINTER_NETWORK.equals(type)) {
            intent = new Intent(this, NetworkPrintActivity.class);
        } else if (BaseActivity.PRINTER_BLUETOOTH.equals(type)) {
            intent = new Intent(this, BluetoothPrinterActivity.class);
        } else {
            intent = new Intent(this, GPRSPrinterActivity.class);
        }
        // For Bluetooth, "new" makes the service announce add.new.printer, which the receiver
        // below turns into the location step.
        intent.putExtra("new_edit", "new");
        startActivity(intent);
    }

    /**
     * 选择打印机位置, null cancels; a kind asks for the printer's name.
     */
    @Override
    public void selectLocation(String location) {
        hideFragment(mPrintLocationFragment);
        if (location == null) {
            return;
        }
        // Kept until putValue builds the config; the name dialog gets the token (2) and shop
        // number (1).
        mNewKind = location;
        DataBaseOpenHelper helper = DataBaseOpenHelper.getInstance(getApplicationContext());
        // Stored so putValue and onDestroy can dismiss it.
        mInputDialog = mCommonDialog.createInputDialog(this, this,
                helper.QueryClass(2), helper.QueryClass(1), "");
        mInputDialog.show();
    }

    /**
     * 打印机名称 (validated by validate_title), null cancels; a name is posted as a new printer
     * config.
     */
    @Override
    public void putValue(String printer_name) {
        // Closes the dialog on cancel and on confirm alike.
        if (mInputDialog != null) {
            mInputDialog.dismiss();
        }
        if (printer_name == null) {
            return;
        }
        try {
            DataBaseOpenHelper helper = DataBaseOpenHelper.getInstance(getApplicationContext());
            PrinterConfigs configs = new PrinterConfigs();
            configs.setToken(helper.QueryClass(2));
            configs.setSelected_shop_no(helper.QueryClass(1));
            PrinterConfigs.Printer_Config config = new PrinterConfigs.Printer_Config();
            config.setTitle(printer_name);
            // The name comes from this step, the kind from the location step, and type, sn and IP
            // from the last add.new.printer broadcast.
            config.setKind(mNewKind);
            config.setPrinter_type(mNewType);
            config.setSn(mNewSn);
            config.setIp_address(mNewIp);
            configs.setPrinter_config(config);
            // The POST runs on its own thread; its answer comes back through mHandler to one of
            // the three setPost methods below.
            new HttpPostUtils(this, this, "https://shop.example/api/v1/merchant/printer_configs",
                    mHandler, JsonUtils.beanToJson(configs)).start();
        } catch (Exception e) {
            // A failure while building the body, for instance in JsonUtils, goes to the crash
            // report and nothing is sent.
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void setPostResponseData(String json) {
        LogUtils.w(TAG, json);
        try {
            Result result = JsonUtils.jsonToBean(json, Result.class);
            // Boolean.TRUE.equals counts a null success value as failure without unboxing it.
            if (result != null && Boolean.TRUE.equals(result.getSuccess())) {
                ToastUtils.showToast(this, getString(R.string.print_manager_add_success));
                // The full list is fetched again instead of adding the printer locally, so the
                // cache gets the server's entry with its config number.
                syncPrinterConfigs(getApplicationContext());
            } else if (result != null && result.getMessage() != null) {
                ToastUtils.showToast(this, result.getMessage());
            } else {
                ToastUtils.showToast(this, getString(R.string.print_manager_add_fail));
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void setPostFailedResponse(String result) {
        LogUtils.w(TAG, result);
        // An HTTP error status and a timeout give the user the same text; only the log shows which
        // it was.
        ToastUtils.showToast(this, getString(R.string.print_manager_add_fail));
    }

    @Override
    public void setPostTimeoutResponse(String result) {
        LogUtils.w(TAG, result);
        ToastUtils.showToast(this, getString(R.string.print_manager_add_fail));
    }

    /**
     * The services call these from their worker threads.
     */
    @Override
    public void reconnectsuccess() {
        // getString runs on the service thread; only the toast is moved to the main thread by
        // showToastOnUi.
        showToastOnUi(getString(R.string.print_manager_reconnect_success));
    }

    @Override
    public void reconnectfail() {
        showToastOnUi(getString(R.string.print_manager_reconnect_fail));
    }

    @Override
    public void sendsuccess() {
        showToastOnUi(getString(R.string.print_success));
    }

    @Override
    public void sendfail() {
        showToastOnUi(getString(R.string.print_failed));
    }

    private void showToastOnUi(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(PrintManagerActivity.this, text);
            }
        });
    }

    @Override
    public void putIntent(String tab) {
        Intent intent = new Intent(this, EmptyActivity.class);
        // Any tab but "order" opens the settings page; both URLs hang off root_url.
        if ("order".equals(tab)) {
            intent.putExtra("intentUrl", getString(R.string.root_url) + "/merchant/orders");
        } else {
            intent.putExtra("intentUrl", getString(R.string.root_url) + "/merchant/setting");
        }
        startActivity(intent);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting screen (or its service) found the new printer: ask where it stands.
            mNewType = intent.getStringExtra(BaseActivity.PRINT_TYPE);
            mNewSn = intent.getStringExtra(BaseActivity.PRINT_SN);
            mNewIp = intent.getStringExtra(BaseActivity.PRINT_IPADDRESS);
            // The fields keep these values until the next broadcast, so cancelling the location or
            // name step leaves them for the next add.
            showFragment(mPrintLocationFragment);
        }
    };

    /**
     * Fetches the shop's printer configs with the stored token (2) and shop number (1), puts each
     * into CacheArrayList and tells the printer services to connect them.
     */
    public static void syncPrinterConfigs(final Context context) {
        DataBaseOpenHelper helper = DataBaseOpenHelper.getInstance(context);
        // Needs both the shop number (1) and the token (2); with either row missing nothing is
        // fetched.
        if (!helper.QueryBeingClass(1) || !helper.QueryBeingClass(2)) {
            return;
        }
        String url = String.format("https://shop.example/api/v1/merchant/printer_configs?token=%s&selected_shop_no=%s",
                helper.QueryClass(2), helper.QueryClass(1));
        // A main-looper handler is made here because this static method is also called from the
        // application-wide receiver, which has no handler of its own.
        new HttpGetUtils(context, new HttpGetUtils.CallBack() {
            @Override
            public void setResponseData(String responseData) {
                LogUtils.w(TAG, responseData);
                try {
                    PrinterConfigsResult result = JsonUtils.jsonToBean(responseData, PrinterConfigsResult.class);
                    // A failed call, missing data or a missing list leaves the cache and the
                    // server map as they were.
                    if (result == null || !Boolean.TRUE.equals(result.getSuccess()) || result.getData() == null
                            || result.getData().getPrinter_configs() == null) {
                        return;
                    }
                    // The server's list replaces the old one, so updateList drops removed printers.
                    CacheArrayList.getmServerMap().clear();
                    for (PrinterConfigsResult.Data.Printers printers : result.getData().getPrinter_configs()) {
                        CacheArrayList.setmServerlistMap(printers);
                        // Every configured printer is listed; the services move those that connect.
                        String type = printers.getPrinter_type();
                        PrintTypeItem item = new PrintTypeItem();
                        // Maps the server's type string to the adapter's row type; an unknown
                        // string gives 0.
                        item.setType(BaseActivity.PRINTER_USB.equals(type) ? PrintDeviceAdapter.TYPE_USB_PRINT
                                : BaseActivity.PRINTER_BLUETOOTH.equals(type) ? PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT
                                : BaseActivity.PRINTER_NETWORK.equals(type) ? PrintDeviceAdapter.TYPE_ETH_PRINT
                                : BaseActivity.PRINTER_GPRS.equals(type) ? PrintDeviceAdapter.TYPE_GPRS_PRINT : 0);
                        item.setDevice(printers.getSn());
                        item.setAlias(printers.getTitle());
                        item.setPrinter_config_no(printers.getNo());
                        item.setCloud_printer_no(printers.getCloud_printer_no());
                        CacheArrayList.updateList(item);
                    }
                    // Runs once after the loop, so it compares against the complete server map.
                    CacheArrayList.updateList();
                    // Sent only after the cache is filled, so the services see every configured
                    // printer when they connect.
                    context.sendBroadcast(new Intent(Application.CONNECT_PRINTER_ACTION));
                } catch (Exception e) {
                    // An exception mid-loop ends the pass: entries merged so far stay, the server
                    // map stays partly filled, and no connect broadcast goes out.
                    CrashReport.postCatchedException(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void setFailedResponse(String returnCode) {
                // Failures and timeouts are only logged; the cache keeps its previous entries and
                // no retry is made.
                LogUtils.w(TAG, returnCode);
            }

            @Override
            public void setTimeoutResponse(String returnCode) {
                LogUtils.w(TAG, returnCode);
            }
        }, url, new Handler(Looper.getMainLooper())).start();
    }

    /**
     * Registered by the Application for the app's whole life on PRINTER_CONFIGS_ACTION.
     */
    public static class ConfigSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncPrinterConfigs(context.getApplicationContext());
        }
    }
}
