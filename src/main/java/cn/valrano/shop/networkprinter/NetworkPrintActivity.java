/*
 * Shows the network-printer settings screen and passes connection results from NetworkPrintService
 * to the UI. onCreate registers this activity as the service's single static callback, and each
 * onResume broadcasts the intent's "new_edit" and "ip" extras so the service can probe an edited
 * printer again.
 */
package cn.valrano.shop.networkprinter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.LinearLayout;

import cn.valrano.shop.R;
import cn.valrano.shop.view.TitleBarView;

public class NetworkPrintActivity extends PrintActivity implements NetworkPrintService.CallBack{

    private MyHandler myHandler = new MyHandler();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkPrintService.setCallBack(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**记录当前界面状态*/
        mConnectStatus = NET_UNCONNECTED;

        String new_Edit = getIntent().getStringExtra("new_edit");
        String ip = getIntent().getStringExtra("ip");

        // The service acts on this broadcast only when "type" is "edit", where it probes the given
        // ip and reports a failure as status 7 instead of 4.
        Intent updateIntent = new Intent(NetworkPrintService.UPDATE_ACTION);
        updateIntent.putExtra("type", new_Edit);
        updateIntent.putExtra("ip", ip);
        sendBroadcast(updateIntent);

        updateFragment(new_Edit);
    }


    private void initView() {
        mView = (LinearLayout) findViewById(R.id.main_content);
        mTitleBarView = (TitleBarView) findViewById(R.id.printSetting_titleBarView);
        mTitleBarView.setTitleBar(getString(R.string.network_print),true);
    }


    @Override
    public void updateConnectedStatus(int status, String ip) {
        mConnectStatus = status;
        // Called from the service's worker threads, so the status is posted as the message code of
        // myHandler to reach the UI thread, e.g. 3 after a successful probe.
        myHandler.sendEmptyMessage(status);
        mCurrentIp = ip;
    }

}
