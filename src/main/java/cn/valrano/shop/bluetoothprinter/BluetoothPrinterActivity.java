package cn.valrano.shop.bluetoothprinter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.PrintSettingActivity;
import cn.valrano.shop.R;

/**
 * Bluetooth flavour of the print settings screen. BluetoothPrintService connects the bonded printer
 * and reports each status through its CallBack.
 */
public class BluetoothPrinterActivity extends PrintSettingActivity implements BluetoothPrintService.CallBack {

    protected CustomDialog mCustomDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothPrintService.setCallBack(this);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        printSettingTitleBarView.setTitleBar(getString(R.string.bluetooth_printer_title), true);
        mConnecttionInfo.setText(R.string.bluetooth_printer_connection_info);
        mCustomDialog = new CustomDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPrintName("BluePrint");
    }

    /**
     * "new" makes the service send the first-connect page and announce add.new.printer.
     */
    @Override
    public void updateConnectionStatus() {
        Intent intent = new Intent(BluetoothPrintService.UPDATE_ACTION);
        intent.putExtra("type", type);
        sendBroadcast(intent);
    }

    /**
     * Called by the service, also from its connect thread.
     */
    @Override
    public void updateBluetoothConnectionView(final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectionStatusView(value);
            }
        });
    }

    @Override
    protected void onDestroy() {
        BluetoothPrintService.setCallBack(null);
        super.onDestroy();
    }

    @Override
    public void callPhone() {
        mCustomDialog.showDailog();
    }
}
