/*
 * Collects a GPRS printer's device number, asks the server whether it may be bound, and reports
 * each step as an integer status through a static CallBack that the hosting activity registers. A
 * tap on the next button checks the entered number, reports GPRS_CONNECTING and schedules a
 * PrinterTask on a Timer thread. The post callbacks then turn the reply into a status and, on
 * success, send an add.new.printer broadcast. A second path, StateTask with the response
 * callbacks, queries a printer's online state and reports connected or failed. The shop number and
 * token come from the database in initData, so putContect has to run before either request is
 * built.
 */
package cn.valrano.shop.gprsprinter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.R;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.Result;
import cn.valrano.shop.item.StateResult;
import cn.valrano.shop.networkprinter.PrintActivity;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GPRSPrintSettingFragment extends Fragment implements View.OnClickListener, HttpPostUtils.CallBack, HttpGetUtils.CallBack {

    private static final String TAG = "GPRSPrintSettingFragment";

    /**
     * Type codes for startTimer: TYPE_MAYBIND_PRINTER schedules the bind check, and any other
     * value schedules the state query.
     */
    public static int TYPE_MAYBIND_PRINTER = 1;
    public static int TYPE_STATE = 2;
    private Context mContext;
    private TextView mPrintInfoTxt;
    private EditText mIpEditText;
    private Button mNextButton;
    private HttpPostUtils mBindPrinterUtils;
    private Handler mHandler = new Handler();
    private Timer mBindPrinterTimer;
    private String auth_token,selected_shop_no;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private FrameLayout mNetworkFly,mLegendFly;
    /**
     * Set by setmGPRSLiy and read only in initView, so it has to be set before the view is created
     * for the network panel's visibility to follow it.
     */
    private boolean isShow;
    protected CustomDialog mCustomDialog;
    private TextView mLegendTxt;
    private Timer mStateTimer;
    private HttpGetUtils mStateUtils;
    private String deviceName;
    /**
     * Static, so every instance of this fragment shares one callback, which stays registered until
     * setCallBack replaces it; while it is null, status reports are dropped.
     */
    private static CallBack mCallBack;

    public static void setCallBack(CallBack call){
        mCallBack = call;
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_gprs_print_setting, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }
    @Override
    public void onDestroy() {
        if (mBindPrinterTimer != null) {
            mBindPrinterTimer.cancel();
        }
        if (mStateTimer != null) {
            mStateTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Must run before doNext. It stores the context used by the HTTP helpers and loads the shop
     * number and token that go into the request body and query string.
     */
    public void putContect(Context context){
        mContext = context;
        initData();
    }

    private void initView(View view) {
        mPrintInfoTxt = view.findViewById(R.id.print_info_txt);
        mIpEditText = view.findViewById(R.id.inputip_edittext);
        mNextButton = view.findViewById(R.id.nextstep);
        mNetworkFly = view.findViewById(R.id.network_fly);
        mLegendFly = view.findViewById(R.id.legend_fly);
        mLegendTxt = view.findViewById(R.id.legend_txt);
        // Applies isShow as it stands when the view is built; a later setmGPRSLiy call does not
        // change this visibility.
        if(!isShow){
            mNetworkFly.setVisibility(View.GONE);
        }else {
            mNetworkFly.setVisibility(View.VISIBLE);
        }

        mNextButton.setOnClickListener(this);
        mLegendTxt.setOnClickListener(this);
        mLegendFly.setOnClickListener(this);
        view.findViewById(R.id.disconnect_txt).setOnClickListener(this);
        mPrintInfoTxt.setText(Html.fromHtml("1、将打印机接通电源；<br>2、按住FEED键不放，开机，获取自检小票；<br>" +
                "3、将自检小票中的[<font color='#ff0000'>DeviceName</font>]行中的编号输入至下框内"));
        // Built here, so callPhone only works after the view has been created.
        mCustomDialog = new CustomDialog(getContext());
    }

    private void initData() {
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mContext);
        // Each value is read only if its row exists; otherwise the field keeps its previous value,
        // which is null at first.
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
        }
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextstep) {
            doNext();
        } else if (v.getId() == R.id.legend_txt) {
            // legend_txt opens the legend overlay, and a tap on the overlay itself closes it.
            mLegendFly.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.legend_fly) {
            mLegendFly.setVisibility(View.GONE);
        } else if (v.getId() == R.id.disconnect_txt) {
            callPhone();
        }
    }

    private void doNext() {
        try {
            deviceName = mIpEditText.getText().toString().trim();
            // Because of trim(), input made only of spaces counts as empty and shows the toast
            // without sending any request.
            if (deviceName == null || deviceName.equals("")){
                ToastUtils.showToast(getActivity(), "打印机编号不能为空");
            } else{
                // The connecting status is reported before the body is built, so the host sees it
                // even if building the JSON throws into the catch below.
                updateNetworkViewStatus(PrintActivity.GPRS_CONNECTING);
                Map<String, String> map = new HashMap<>();
                map.put("token", auth_token);
                map.put("selected_shop_no", selected_shop_no);
                String json = JsonUtils.beanToJson(map);
                startTimer(TYPE_MAYBIND_PRINTER,json);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Stores the flag for initView and, when hiding, reports GPRS_CONNECTING to the host right
     * away.
     */
    public void setmGPRSLiy(boolean show){
        isShow = show;
        if(!show){
           updateNetworkViewStatus(PrintActivity.GPRS_CONNECTING);
        }

    }

    /**
     * Each type keeps its own Timer. Scheduling again cancels the old Timer, which drops a task
     * that has not started yet, then runs the new task with no delay on a fresh Timer.
     * Timer.cancel does not interrupt a task that is already running.
     */
    public void startTimer(int type,String json) {
        if(type == TYPE_MAYBIND_PRINTER) {
            if (mBindPrinterTimer != null) {
                mBindPrinterTimer.cancel();
            }
            mBindPrinterTimer = new Timer();
            mBindPrinterTimer.schedule(new PrinterTask(json), 0);
        }else {
            if (mStateTimer != null) {
                mStateTimer.cancel();
            }
            mStateTimer = new Timer();
            mStateTimer.schedule(new StateTask(json), 0);
        }
    }

    /**
     * Builds the bind-check POST only when it runs, so it uses deviceName as it is at that moment
     * rather than when the task was created. The device number goes in the path and mJson is the
     * body.
     */
    class PrinterTask extends TimerTask {
        private String mJson;
        /**
         * A null argument leaves mJson null, which is then passed as the request body.
         */
        PrinterTask(String json){
            if(json!=null)
                mJson = json;
        }
        @Override
        public void run() {
            mBindPrinterUtils = new HttpPostUtils(mContext, GPRSPrintSettingFragment.this,
                    String.format("https://shop.example/api/v1/merchant/cloud_printers/%s/may_bind", deviceName),mHandler,mJson);
            mBindPrinterUtils.start();
        }
    }

    /**
     * Unlike PrinterTask, the argument here is the printer number placed in the path, and the
     * token and shop number travel as query parameters of a GET.
     */
    class StateTask extends TimerTask{
        private String no;
        public StateTask(String no){
            this.no = no;
        }
        @Override
        public void run() {
            mStateUtils = new HttpGetUtils(mContext, GPRSPrintSettingFragment.this,
                    String.format("https://shop.example/api/v1/merchant/cloud_printers/%s/state?token=%s&selected_shop_no=%s", no,auth_token,selected_shop_no),mHandler);
            mStateUtils.start();
        }
    }

    /**
     * Success reports GPRS_CONNECTED with the name and broadcasts add.new.printer. Two known server
     * messages map to GPRS_CONNECTED_FAIL_CODINGUSED and GPRS_CONNECTED_FAIL_POSITION, and anything
     * else maps to GPRS_CONNECTED_FAIL_CHECKCODE. A null result throws on getMessage, lands in the
     * catch and reports ACTION_DISMISS_DIALOG.
     */
    @Override
    public void setPostResponseData(String content) {
        LogUtils.w(TAG, content);
        try{
            Result result = JsonUtils.jsonToBean(content, Result.class);
            if (result != null && result.getSuccess()) {
                updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED,deviceName);
                // The broadcast carries deviceName as both print.sn and print.devicename, with
                // print.type set to gprs.
                Intent intent = new Intent("add.new.printer");
                intent.putExtra("print.sn",deviceName);
                intent.putExtra("print.type","gprs");
                intent.putExtra("print.devicename",deviceName);
                getActivity().sendBroadcast(intent);
            }else if(result.getMessage().equals(getString(R.string.coding_used))){
                updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL_CODINGUSED);
            }else if(result.getMessage().equals(getString(R.string.printer_position_signal_free))){
                updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL_POSITION);
            }else {
                updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL_CHECKCODE);
            }
        }catch (Exception e){
            updateNetworkViewStatus(PrintActivity.ACTION_DISMISS_DIALOG);
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void setPostFailedResponse(String content) {
        // Failure and timeout only tell the host to dismiss its dialog; the content is not shown.
        updateNetworkViewStatus(PrintActivity.ACTION_DISMISS_DIALOG);
    }

    @Override
    public void setPostTimeoutResponse(String content) {
        updateNetworkViewStatus(PrintActivity.ACTION_DISMISS_DIALOG);
    }

    /**
     * Both overloads do nothing when no callback is registered. This one also passes the device
     * name, which the host stores together with the status.
     */
    public void updateNetworkViewStatus(int status,String deviceName) {
        if(mCallBack!=null) {
            mCallBack.updateConnectedStatus(status,deviceName);
        }
    }

    public void updateNetworkViewStatus(int status) {
        if(mCallBack!=null) {
            mCallBack.updateConnectedStatus(status);
        }
    }

    /**
     * Only a successful response with non-null data and online true reports GPRS_CONNECTED. Every
     * other path, including failure, timeout and parse errors, reports GPRS_CONNECTED_FAIL.
     */
    @Override
    public void setResponseData(String content) {
        LogUtils.w(TAG, content);
        try{
            StateResult stateResult = JsonUtils.jsonToBean(content,StateResult.class);
            if(stateResult!=null && stateResult.getSuccess() && stateResult.getData() != null) {
                if (stateResult.getData().getOnline()) {
                    updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED);
                } else {
                    updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);
                }
            }else {
                updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);
            }
        }catch (Exception e){
            updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);
            e.printStackTrace();
        }
    }

    @Override
    public void setFailedResponse(String content) {
        updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);
    }

    @Override
    public void setTimeoutResponse(String content) {
        updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);
    }

    public void callPhone(){
        mCustomDialog.showDailog();
    }

    /**
     * Implemented by GPRSPrinterActivity, which registers itself through setCallBack. The overload
     * with a name is used only for a successful bind; every other status goes through the
     * one-argument form.
     */
    public interface CallBack{
        void updateConnectedStatus(int status,String deviceName);
        void updateConnectedStatus(int status);
    }
}
