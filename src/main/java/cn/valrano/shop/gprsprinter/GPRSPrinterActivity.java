/*
 * Hosts the GPRS printer screens on top of PrintActivity and relays the statuses reported by
 * GPRSPrintSettingFragment. In onCreate it registers itself as that fragment's static callback.
 * Each reported status is stored in mConnectStatus and sent to myHandler as an empty message whose
 * what is the status code.
 */
package cn.valrano.shop.gprsprinter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.LinearLayout;

import cn.valrano.shop.R;
import cn.valrano.shop.networkprinter.PrintActivity;
import cn.valrano.shop.view.TitleBarView;

public class GPRSPrinterActivity extends PrintActivity implements GPRSPrintSettingFragment.CallBack {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GPRSPrintSettingFragment.setCallBack(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets to GPRS_UNCONNECTED and re-reads the intent extras on every resume, so returning to the screen
        // discards the last reported status.
        mConnectStatus = GPRS_UNCONNECTED;
        String newEdit = getIntent().getStringExtra("new_edit");
        deviceName = getIntent().getStringExtra("devicename");
        updateFragment(newEdit);
    }


    private void initView() {
        mView = (LinearLayout) findViewById(R.id.main_content);
        mTitleBarView = (TitleBarView) this.findViewById(R.id.printSetting_titleBarView);
        mTitleBarView.setTitleBar(getString(R.string.gprs_print), true);
    }

    @Override
    public void updateConnectedStatus(int status, String deviceName) {
        mConnectStatus = status;
        this.deviceName = deviceName;
        myHandler.sendEmptyMessage(status);
    }

    @Override
    public void updateConnectedStatus(int status) {
        // Leaves deviceName unchanged, so the name from the last two-argument report or from the
        // last resume stays in place.
        mConnectStatus = status;
        myHandler.sendEmptyMessage(status);
    }
}
