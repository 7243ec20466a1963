/*
 * Serves as the base screen for USB printer settings, showing connection status, a test print and
 * links to the order and settings pages. onCreate picks a landscape layout with a sidebar or a
 * portrait layout. Subclasses must call initView before updateConnectionStatusView runs, because
 * that method uses the views initView binds. onResume calls the subclass's updateConnectionStatus,
 * which is expected to drive updateConnectionStatusView. The last status shown is kept in the
 * static USB_CONNECTED_STATUS so it is readable across the app.
 */
package cn.valrano.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrano.shop.view.SideBarView;
import cn.valrano.shop.view.TitleBarView;

import java.io.IOException;
import java.io.InputStream;

/**
 * USB方式打印相关设置的父Activity
 */
public abstract class PrintSettingActivity extends AppCompatActivity implements View.OnClickListener,SideBarView.jump {
    public final static String TAG = "PrintSettingActivity";
    /**
     * Broadcasts with this action never trigger a refresh in mBroadcastReceiver.
     */
    public final static String ACTION_CALL_BACK = "com.usbprint.call";

    protected TitleBarView printSettingTitleBarView;
    protected View mPrintTestView;
    protected TextView mConnectionStatusText;
    protected TextView mConnecttionInfo;
    protected TextView mDisconnectTxt;
    protected ImageView mConnectionStatusImg;
    protected RotateAnimation mRotateAnimation;
    protected TextView mUnconnectionHint;

    protected final int UNCONNECTED = 1;//未连接
    protected final int CONNECTING = 2;//连接中
    protected final int CONNECTED = 3;//已连接
    protected final int CONNECTED_FAIL = 4;//连接失败


    protected FileOutputStyle mFileOutputStyle;//打印输出样式
    protected String printName;//打印机名称

    /**
     * Static and written only by updateConnectionStatusView. It holds one of the status codes and
     * starts at 1, the same value as UNCONNECTED.
     */
    public static int USB_CONNECTED_STATUS = 1;

    protected SideBarView printSettingSidebarview;
    protected String type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sidebar exists only in the landscape layout. In portrait, printSettingSidebarview
        // stays null.
        if(Application.isLand){
            setContentView(R.layout.activity_print_land);
            printSettingSidebarview=(SideBarView) findViewById(R.id.printSetting_sidebarview);
            printSettingSidebarview.setView(PrintSettingActivity.this,"printer",false);
        }else{
            setContentView(R.layout.activity_print_port);
        }
        mFileOutputStyle = new FileOutputStyle(PrintSettingActivity.this);
    }

    public void initView() {
        printSettingTitleBarView=(TitleBarView)findViewById(R.id.printSetting_titleBarView);
        mPrintTestView = findViewById(R.id.print_test);
        mPrintTestView.setOnClickListener(this);
        mConnectionStatusText = (TextView) findViewById(R.id.con_status_text);
        mUnconnectionHint = (TextView) findViewById(R.id.unconnection_hint);
        mConnectionStatusImg = (ImageView) findViewById(R.id.con_status_img);
        mConnecttionInfo = (TextView) findViewById(R.id.connection_info);
        mDisconnectTxt = (TextView) findViewById(R.id.disconnect_txt);
        mDisconnectTxt.setOnClickListener(this);
        //连接中旋转
        mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lir = new LinearInterpolator();
        mRotateAnimation.setInterpolator(lir);
        mRotateAnimation.setDuration(1000);//设置动画持续时间
        mRotateAnimation.setRepeatCount(Animation.INFINITE);//设置重复次数
        mRotateAnimation.setFillAfter(true);
        mRotateAnimation.setStartOffset(10);//执行前的等待时间
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a new intent delivered to the activity is picked up.
        type=getIntent().getStringExtra("new_edit");
        updateConnectionStatus();
    }

    /**
     * 打印机连接状态
     */
    public abstract void updateConnectionStatus();

    protected void updateConnectionStatusView(int status) {
        //1未连接，2连接中，3已连接，4连接失败
        mConnectionStatusImg.setAnimation(null);
        mUnconnectionHint.setVisibility(View.GONE);
        if (status == CONNECTED) {
            mConnectionStatusText.setText(R.string.connected);
            mConnectionStatusText.setTextColor(0xFF69B219);
            mConnectionStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.connection_success));
            mPrintTestView.setVisibility(View.VISIBLE);
        } else if (status == UNCONNECTED) {
            mConnectionStatusText.setText(R.string.unconnected);
            mConnectionStatusText.setTextColor(0xFFD43C33);
            mConnectionStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.unconnected));
            mPrintTestView.setVisibility(View.GONE);
        } else if (status == CONNECTING) {
            mConnectionStatusText.setText(R.string.loading);
            mConnectionStatusText.setTextColor(0xFFD43C33);
            mConnectionStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.loading));
            mConnectionStatusImg.setAnimation(mRotateAnimation);
            mConnectionStatusImg.startAnimation(mRotateAnimation);
            mPrintTestView.setVisibility(View.GONE);
        }else if (status == CONNECTED_FAIL) {
            mConnectionStatusText.setText(R.string.connected_fail);
            mConnectionStatusText.setTextColor(0xFFD43C33);
            mConnectionStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.connection_fail));
            mUnconnectionHint.setVisibility(View.VISIBLE);
        }
        USB_CONNECTED_STATUS = status;
    }

    public void setPrintName(String printName) {
        this.printName = printName;
    }


    @Override
    protected void onPause() {
        // Disables the transition animation when leaving this screen.
        overridePendingTransition(0,0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected abstract void callPhone();

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.print_test) {
            // Uses printName as set by setPrintName; it is null if that was never called.
            mFileOutputStyle.printTest(PrintSettingActivity.this,printName,null,false);

        } else if (view.getId() == R.id.disconnect_txt) {
            callPhone();
        }
    }

    /**
     * Returns null if the asset cannot be opened or decoded.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap bm = null;
        AssetManager am = null;

        am = getResources().getAssets();
        InputStream is;
        try {
            is = am.open(fileName);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Refreshes the status only when a USB device is detached. Registering this receiver is left
     * to the subclasses.
     */
    public BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG,"intent.getAction():"+intent.getAction());
            if(!ACTION_CALL_BACK.equals(intent.getAction())&&UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())){
                updateConnectionStatus();
            }
        }
    };
    //打开订单或设置页面
    @Override
    public void putIntent(String tab){
        Intent intent=new Intent(PrintSettingActivity.this,EmptyActivity.class);
        if(tab.equals("order")){
            intent.putExtra("intentUrl",getString(R.string.root_url)+"/merchant/orders,action=advance");
        }else{
            intent.putExtra("intentUrl",getString(R.string.root_url)+"/merchant/setting");
        }
        startActivity(intent);
    }
}
