/*
 * Hosts printer setup for network and GPRS printers, choosing a settings or status fragment and a
 * status dialog from one status code. Codes arrive as Message.what on myHandler. handleMessage
 * passes every code except the two action codes to updateConnectionStatusView, which stores it in
 * mConnectStatus and calls updateFragment. updateFragment closes dialogs, picks the fragment for
 * the status and hands it to switchFragment, which hides the current one and adds or shows the new
 * one. Fragments are created on first use and reused, and mCurrentFrgment tracks the one on
 * screen.
 */
package cn.valrano.shop.networkprinter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import cn.valrano.shop.Application;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.R;
import cn.valrano.shop.gprsprinter.GPRSPrintSettingFragment;
import cn.valrano.shop.gprsprinter.GPRSPrintStatusFragment;
import cn.valrano.shop.utils.CommonDialog;
import cn.valrano.shop.view.SideBarView;
import cn.valrano.shop.view.TitleBarView;

import com.tencent.bugly.crashreport.CrashReport;

public class PrintActivity extends FragmentActivity implements SideBarView.jump{
    /**
     * Network codes, GPRS codes and the handler actions ACTION_REVERT_FRAGMENT (5) and
     * ACTION_DISMISS_DIALOG (6) share one int space. handleMessage treats 5 and 6 as actions, so a
     * status sent with either value is never stored.
     */
    public static final int NET_CONNECTING = 2;
    public static final int NET_CONNECTED = 3;
    public static final int NET_UNCONNECTED = 1;
    public static final int NET_CONNECTED_FAIL = 4;
    public static final int ACTION_REVERT_FRAGMENT = 5;
    public static final int ACTION_DISMISS_DIALOG = 6;
    public static final int NET_CONNECTED_FAIL_EDIT = 7;

    public static final int GPRS_UNCONNECTED = 11;
    public static final int GPRS_CONNECTING = 12;
    public static final int GPRS_CONNECTED = 13;
    public static final int GPRS_CONNECTED_FAIL_CHECKCODE = 14;
    public static final int GPRS_CONNECTED_FAIL_CODINGUSED = 15;
    public static final int GPRS_CONNECTED_FAIL_POSITION = 16;
    public static final int GPRS_CONNECTED_FAIL = 17;

    protected NetworkPrintSettingFragment mNetworkPrintSettingFragment;
    protected NetworkPrintStatusFragment mNetworkPrintStatusFragment;
    protected GPRSPrintSettingFragment mGPRSPrintSettingFragment;
    protected GPRSPrintStatusFragment mGPRSPrintStatusFragment;
    /**
     * -1 matches no branch in updateFragment, so no fragment is shown until a status arrives.
     */
    protected int mConnectStatus = -1;

    protected String mCurrentIp;
    public String deviceName;
    protected FileOutputStyle mFileOutputStyle;
    protected TitleBarView mTitleBarView;
    protected Fragment mCurrentFrgment = null;
    private Dialog mLoadingDialog;
    private Dialog mFailedDialog;
    private Dialog mCodeFailedDialog;
    private Dialog mCodeUseFailedDialog;
    private Dialog mGPRSFailedDialog;
    protected SideBarView printSettingSidebarview;
    protected LinearLayout mView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the landscape layout has the side bar, so printSettingSidebarview stays null in
        // portrait.
        if (Application.isLand){
            setContentView(R.layout.activity_network_print_setting_land);
            printSettingSidebarview=(SideBarView) findViewById(R.id.printSetting_sidebarview);
            printSettingSidebarview.setView(this,"printer",false);
        }else {
            setContentView(R.layout.activity_network_print_setting_port);
        }

        mFileOutputStyle = FileOutputStyle.getInstance(getApplicationContext());
        // A restored activity takes back the status fragment the framework re-created under its
        // class name (see switchFragment), as the current one if it was shown.
        mNetworkPrintStatusFragment = (NetworkPrintStatusFragment) getSupportFragmentManager()
                .findFragmentByTag(NetworkPrintStatusFragment.class.getName());
        if (mNetworkPrintStatusFragment != null && !mNetworkPrintStatusFragment.isHidden()) {
            mCurrentFrgment = mNetworkPrintStatusFragment;
        }

        // All five dialogs are built once here and reused. The failure dialogs are closed by
        // closeDialog or by the delayed ACTION_DISMISS_DIALOG message.
        mLoadingDialog = CommonDialog.createLoadingDialog(this, getString(R.string.connecting), 1);
        mFailedDialog = CommonDialog.createLoadingDialog(this, getString(R.string.network_connected_fail), 0);
        mCodeFailedDialog = CommonDialog.createLoadingDialog(this, getString(R.string.gprs_code_fail), 0);
        mCodeUseFailedDialog = CommonDialog.createLoadingDialog(this, getString(R.string.gprs_codeuse_fail), 0);
        mGPRSFailedDialog = CommonDialog.createLoadingDialog(this, getString(R.string.gprs_connected_fail), 0);
    }


    /**
     * Reached from MyHandler for every message that is not an action code.
     */
    private void updateConnectionStatusView(int status) {
        mConnectStatus = status;
        updateFragment(null);
    }

    /**
     * The action only matters for NET_UNCONNECTED and GPRS_UNCONNECTED. For example, with status
     * NET_UNCONNECTED and action "edit", dialogs are closed, the settings layout flag is set
     * false, the loading dialog is shown and the settings fragment is switched in.
     */
    public void updateFragment(String action) {
        Fragment fragment = null;
        // Dismissing first keeps at most one status dialog visible across a status change, and a
        // failure dialog's pending dismiss goes with it, so it cannot close the next dialog.
        closeDialog();
        myHandler.removeMessages(ACTION_DISMISS_DIALOG);

        if (mConnectStatus == NET_UNCONNECTED) {
            if (mNetworkPrintSettingFragment == null) {
                mNetworkPrintSettingFragment = new NetworkPrintSettingFragment();
            }
            fragment = mNetworkPrintSettingFragment;
            if (action != null && action.equals("edit")) {
                // The fragment reads this flag in its initView, so it takes effect when that
                // fragment's view is next created.
                mNetworkPrintSettingFragment.setmNetworkLiy(false);
                if (mLoadingDialog == null) {
                    mLoadingDialog = CommonDialog.createLoadingDialog(PrintActivity.this, "网络打印机连接中", 1);
                }
                mLoadingDialog.show();
            } else {
                mNetworkPrintSettingFragment.setmNetworkLiy(true);
            }
        } else if (mConnectStatus == NET_CONNECTED) {
            if (mNetworkPrintStatusFragment == null) {
                mNetworkPrintStatusFragment = new NetworkPrintStatusFragment(mFileOutputStyle);
            }
            fragment = mNetworkPrintStatusFragment;
            // The status fragment stores the IP and status even before its view exists, and draws
            // them in its onViewCreated.
            mNetworkPrintStatusFragment.updateConnectView(mCurrentIp, mConnectStatus);
            hidInputMethod();
        } else if (mConnectStatus == NET_CONNECTING) {
            // Connecting states only show the loading dialog. fragment stays null, so
            // switchFragment returns early and the current fragment remains.
            showMsgDialog(NET_CONNECTING);
        } else if (mConnectStatus == NET_CONNECTED_FAIL) {
            showMsgDialog(NET_CONNECTED_FAIL);
            // The failure dialog closes itself 3000 ms later. The removeMessages call above
            // cancels this if another status arrives first.
            myHandler.sendEmptyMessageDelayed(ACTION_DISMISS_DIALOG, 3000);
        } else if (mConnectStatus == NET_CONNECTED_FAIL_EDIT) {
            if (mNetworkPrintStatusFragment == null) {
                mNetworkPrintStatusFragment = new NetworkPrintStatusFragment(mFileOutputStyle);
            }
            fragment = mNetworkPrintStatusFragment;
            mNetworkPrintStatusFragment.updateConnectView(mCurrentIp, mConnectStatus);
        } else if (mConnectStatus == GPRS_UNCONNECTED) {
            if(mGPRSPrintSettingFragment==null){
                mGPRSPrintSettingFragment=new GPRSPrintSettingFragment();
            }
            mGPRSPrintSettingFragment.putContect(this.getApplicationContext());
            fragment=mGPRSPrintSettingFragment;
            if(action!=null&&action.equals("edit")){
                mGPRSPrintSettingFragment.setmGPRSLiy(false);
                mGPRSPrintSettingFragment.startTimer(GPRSPrintSettingFragment.TYPE_STATE,deviceName);
                if (mLoadingDialog == null) {
                    mLoadingDialog = CommonDialog.createLoadingDialog(this, getString(R.string.connecting), 1);
                }
                mLoadingDialog.show();
            }else{
                mGPRSPrintSettingFragment.setmGPRSLiy(true);
            }
        }else if(mConnectStatus==GPRS_CONNECTED){
            if(mGPRSPrintStatusFragment==null){
                mGPRSPrintStatusFragment=new GPRSPrintStatusFragment();
            }
            fragment= mGPRSPrintStatusFragment;
            mGPRSPrintStatusFragment.updateConnectView(mConnectStatus, deviceName);
            hidInputMethod();
        } else if (mConnectStatus == GPRS_CONNECTING) {
            showMsgDialog(GPRS_CONNECTING);
        }else if (mConnectStatus == GPRS_CONNECTED_FAIL_CHECKCODE) {
            showMsgDialog(GPRS_CONNECTED_FAIL_CHECKCODE);
            myHandler.sendEmptyMessageDelayed(ACTION_DISMISS_DIALOG, 3000);
        }else if (mConnectStatus == GPRS_CONNECTED_FAIL_CODINGUSED) {
            showMsgDialog(GPRS_CONNECTED_FAIL_CODINGUSED);
            myHandler.sendEmptyMessageDelayed(ACTION_DISMISS_DIALOG, 3000);
        } else if (mConnectStatus == GPRS_CONNECTED_FAIL_POSITION) {
            showMsgDialog(GPRS_CONNECTED_FAIL_POSITION);
            myHandler.sendEmptyMessageDelayed(ACTION_DISMISS_DIALOG, 3000);
        } else if (mConnectStatus == GPRS_CONNECTED_FAIL) {
            if(mGPRSPrintStatusFragment==null){
                mGPRSPrintStatusFragment=new GPRSPrintStatusFragment();
            }
            fragment= mGPRSPrintStatusFragment;
            mGPRSPrintStatusFragment.updateConnectView(mConnectStatus, deviceName);
        }

        switchFragment(fragment);
    }

    /**
     * getCurrentFocus() may return null when nothing has focus. The resulting exception is caught,
     * reported to Bugly and printed.
     */
    public void hidInputMethod(){
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }catch (Exception e){
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    public void switchFragment(Fragment fragment) {
        try {
            // Re-selecting the shown fragment, or a status with no fragment, leaves the screen
            // unchanged.
            if (mCurrentFrgment == fragment || fragment == null) {
                return;
            }
            FragmentManager fmgr = getSupportFragmentManager();
            FragmentTransaction transaction = fmgr.beginTransaction();

            if (mCurrentFrgment != null) {
                // Hiding rather than removing keeps the old fragment and its view state for when
                // it is shown again.
                transaction.hide(mCurrentFrgment);
            }
            if (!fragment.isAdded()) {
                // Using the class name as the tag is what lets onCreate find the status fragment
                // again after a restore.
                transaction.add(R.id.main_content, fragment, fragment.getClass().getName());

            } else {
                transaction.show(fragment);

            }
            // This is set after commit, which runs asynchronously. A commit after the activity
            // state is saved throws, and the catch reports it; the current fragment then stays.
            transaction.commit();
            mCurrentFrgment = fragment;
        }catch (Exception e){
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * Only shows a dialog; statuses without a dialog here, such as GPRS_CONNECTED_FAIL, do
     * nothing. Exceptions from show() are printed, not rethrown.
     */
    private void showMsgDialog(int status){
        try {
            if (status == NET_CONNECTING || status==GPRS_CONNECTING) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.show();
                }
            }else if (status == NET_CONNECTED_FAIL) {
                if (mFailedDialog != null) {
                    mFailedDialog.show();
                }
            }else if (status == GPRS_CONNECTED_FAIL_CHECKCODE) {
                if (mCodeFailedDialog != null) {
                    mCodeFailedDialog.show();
                }
            }else if (status == GPRS_CONNECTED_FAIL_CODINGUSED ) {
                if (mCodeUseFailedDialog != null) {
                    mCodeUseFailedDialog.show();
                }
            }else if (status == GPRS_CONNECTED_FAIL_POSITION ) {
                if (mGPRSFailedDialog != null) {
                    mGPRSFailedDialog.show();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (mLoadingDialog!=null){
            mLoadingDialog.dismiss();
        }
        if (mFailedDialog!=null){
            mFailedDialog.dismiss();
        }
        if (mCodeFailedDialog!=null){
            mCodeFailedDialog.dismiss();
        }
        if (mCodeUseFailedDialog!=null){
            mCodeUseFailedDialog.dismiss();
        }
        if (mGPRSFailedDialog!=null){
            mGPRSFailedDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Dismisses only dialogs that are showing. It is called on every status change and by the
     * delayed ACTION_DISMISS_DIALOG message.
     */
    protected void closeDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        if (mFailedDialog != null && mFailedDialog.isShowing()) {
            mFailedDialog.dismiss();
        }

        if (mCodeFailedDialog != null && mCodeFailedDialog.isShowing()) {
            mCodeFailedDialog.dismiss();
        }

        if (mCodeUseFailedDialog != null && mCodeUseFailedDialog.isShowing()) {
            mCodeUseFailedDialog.dismiss();
        }

        if (mGPRSFailedDialog != null && mGPRSFailedDialog.isShowing()) {
            mGPRSFailedDialog.dismiss();
        }
    }

    /**
     * A no-argument Handler uses the looper of the thread that creates it. This one is created
     * with the activity, so switches and dialogs run on that thread.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_REVERT_FRAGMENT) {
                // Shows the network settings fragment without changing mConnectStatus. If that
                // fragment was never created, switchFragment gets null and does nothing.
                switchFragment(mNetworkPrintSettingFragment);
            } else if (msg.what == ACTION_DISMISS_DIALOG) {
                closeDialog();
            } else {
                updateConnectionStatusView(msg.what);
            }
        }
    }

    /**
     * Status senders post codes here, e.g. sendEmptyMessage(NET_CONNECTED), and the fragment
     * switch then happens on this handler's thread.
     */
    protected MyHandler myHandler = new MyHandler();

    @Override
    public void putIntent(String tab) {
        Intent intent=new Intent(this, EmptyActivity.class);
        if(tab.equals("order")){
            intent.putExtra("intentUrl",getString(R.string.root_url)+"/merchant/orders,action=advance");
        }else{
            intent.putExtra("intentUrl",getString(R.string.root_url)+"/merchant/setting");
        }
        startActivity(intent);
    }
}
