/*
 * Shows whether the GPRS printer is connected and lets the user send a test print to it. The host
 * passes a status and device name to updateConnectView(int, String), which stores them and
 * redraws. Because onViewCreated redraws from the stored fields, a status set before the view
 * exists is still shown once it does. printTest builds a body from the shop number and token
 * loaded in onAttach and schedules a TestTask on a Timer thread; the HttpPostUtils callbacks then
 * report the outcome as a toast.
 */
package cn.valrano.shop.gprsprinter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.R;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.Result;
import cn.valrano.shop.networkprinter.PrintActivity;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GPRSPrintStatusFragment extends Fragment implements View.OnClickListener, HttpPostUtils.CallBack {
    private String TAG = "GPRSPrintStatusFragment";
    private ImageView mConnectImg;
    private TextView mConnectedTextView;
    private TextView mDisconnectTxt;
    private View mPrintTest;
    private Activity mActivity;
    /**
     * Last status from the host; it is 0 until updateConnectView(int, String) is called.
     */
    private int mCurrentStatus;
    private Handler mHandler = new Handler();
    private Timer mTestTimer;
    private HttpPostUtils mTestUtils;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private String auth_token,selected_shop_no;
    private String mDeviceName;
    protected CustomDialog mCustomDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_gprs_print_status, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        updateConnectView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be an Activity, or this cast throws.
        mActivity = (Activity) context;
        initData();
    }

    @Override
    public void onDestroy() {
        if (mTestTimer != null) {
            mTestTimer.cancel();
        }
        super.onDestroy();
    }

    private void initView(View view) {
        mConnectImg = view.findViewById(R.id.gprs_con_status_img);
        mConnectedTextView = view.findViewById(R.id.gprs_con_status_text);
        mDisconnectTxt = view.findViewById(R.id.gprs_disconnect_txt);
        mDisconnectTxt.setOnClickListener(this);
        mPrintTest = view.findViewById(R.id.gprs_print_test);
        mPrintTest.setOnClickListener(this);
        mCustomDialog = new CustomDialog(getContext());
    }

    private void initData() {
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mActivity);
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
        }
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
        }
    }

    /**
     * Can be called before onViewCreated. The view fields are then null, so the redraw throws
     * inside its try and the exception is swallowed; onViewCreated later applies the stored
     * status.
     */
    public void updateConnectView(int status, String deviceName) {
        mCurrentStatus = status;
        mDeviceName = deviceName;
        updateConnectView();
    }

    /**
     * Only GPRS_CONNECTED and GPRS_CONNECTED_FAIL change the view. Any other code leaves the
     * previous appearance in place.
     */
    private void updateConnectView() {
        try {
            if (mCurrentStatus == PrintActivity.GPRS_CONNECTED) {// 成功
                mConnectImg.setImageResource(R.drawable.connection_success);
                mConnectedTextView.setText(R.string.connected);
                mConnectedTextView.setTextColor(0xFF69B219);
                // The test button is visible only after GPRS_CONNECTED, so a tap on it in the view
                // can only reach printTest in that state.
                mPrintTest.setVisibility(View.VISIBLE);
            } else if (mCurrentStatus == PrintActivity.GPRS_CONNECTED_FAIL) {// 失败
                mConnectedTextView.setText(R.string.connected_fail);
                mConnectedTextView.setTextColor(0xFFD43C33);
                mConnectImg.setImageResource(R.drawable.connection_fail);
                mPrintTest.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gprs_print_test) {
            printTest();
        } else if (v.getId() == R.id.gprs_disconnect_txt) {
            callPhone();
        }
    }

    public void callPhone(){
        mCustomDialog.showDailog();
    }

    /**
     * The body carries the token and shop number. The device number goes in the path, taken from
     * mDeviceName when TestTask runs, and mDeviceName stays null until the host supplies a name.
     */
    public void printTest() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("token", auth_token);
            map.put("selected_shop_no", selected_shop_no);
            String json = JsonUtils.beanToJson(map);
            startTimer(json);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancels any earlier Timer before scheduling, so pending test tasks can exist only on the
     * newest Timer. Timer.cancel does not interrupt a task already running, and the new task runs
     * with no delay.
     */
    public void startTimer(String json) {
        if (mTestTimer != null) {
            mTestTimer.cancel();
        }
        mTestTimer = new Timer();
        mTestTimer.schedule(new TestTask(json), 0);
    }

    class TestTask extends TimerTask {
        private String value;
        public TestTask(String value){
            this.value = value;
        }
        @Override
        public void run() {
            mTestUtils = new HttpPostUtils(mActivity, GPRSPrintStatusFragment.this,
                    String.format("https://shop.example/api/v1/merchant/cloud_printers/%s/test", mDeviceName),mHandler,value);
            mTestUtils.start();
        }
    }

    /**
     * A null result (an empty or unparsable body) toasts the failure without a server message.
     */
    @Override
    public void setPostResponseData(String content) {
        LogUtils.w(TAG,content);
        try{
            Result result = JsonUtils.jsonToBean(content, Result.class);
            // On success a fixed success toast is shown; otherwise the failure toast appends the
            // server message when there is one.
            if(result!=null&&result.getSuccess()){
                ToastUtils.showToast(mActivity,"打印成功");
            }else {
                ToastUtils.showToast(mActivity,"打印失败" + (result != null ? result.getMessage() : ""));
            }
        }catch (Exception e){
            // The exception text is appended to the failure toast.
            ToastUtils.showToast(mActivity,"打印失败" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void setPostFailedResponse(String content) {
        // Failure and timeout both append the raw content handed over by HttpPostUtils to the
        // failure text.
        ToastUtils.showToast(mActivity,"打印失败" +content);
    }

    @Override
    public void setPostTimeoutResponse(String content) {
        ToastUtils.showToast(mActivity,"打印失败" +content);
    }
}
