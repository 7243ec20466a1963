/*
 * Lets page script ask for an order to be printed. printNo first checks the network. It then reads
 * the shop number and login token from database rows 1 and 2. If both are present, it runs a
 * PrintTask at once on a fresh Timer. The task builds a GET URL for the print contents and starts
 * an HttpGetUtils request with itself as the callback. The task's callbacks copy its own order
 * number into the outer mOrder_no and then hand the reply to the outer methods. Those methods pass
 * the JSON to the PrintOpera instance or show an error toast.
 */
package cn.valrano.shop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.utils.ApplicationUtils;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 获取打印内容
 */
public class JSPrintInterface implements HttpGetUtils.CallBack {

    /**
     * Bound to the main thread's Looper, so page script may construct this on its own thread, and
     * replies are handled on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Timer mPrintNoTimer;
    private HttpGetUtils mPrintNoUtils;
    private Context mContext;
    private String mOrder_no;
    /**
     * selected_shop_no and auth_token keep the last values read. A later call that finds a row
     * missing reuses the earlier value rather than clearing it.
     */
    private String selected_shop_no = null;
    private String auth_token = null;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private PrintOpera printOpera;

    JSPrintInterface(Context context) {
        mContext = context;
    }


    @JavascriptInterface
    public void printNo(String order_no, String printer_config_nos,String suborder_number) {
        if (ApplicationUtils.isNetworkAvailable(mContext)) {
            initData(order_no, printer_config_nos,suborder_number);
        } else { // 网络异常
            ToastUtils.showToast(mContext, mContext.getString(R.string.network_disconnect_network_settings));
        }
    }

    private void initData(String order_no, String printer_config_nos,String suborder_number) {
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mContext);
        // 1: 选中的店铺编号, 2: 登录令牌
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
        }
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
        }
        // If either value is still null, no request is made and no message is shown to the page.
        if (selected_shop_no != null && auth_token != null) {
            startTimer(order_no, printer_config_nos,suborder_number);
        }
    }

    public void startTimer(String order_no, String printer_config_nos,String suborder_number) { // 开启打印消息
        // Cancelling the old Timer drops any task it has not yet run. A task already running, or a
        // request it already started, still completes and answers through its own PrintTask.
        if (mPrintNoTimer != null) { mPrintNoTimer.cancel(); }
        mPrintNoTimer = new Timer();
        // A delay of 0 runs the task straight away on the Timer's own background thread, not on
        // the thread that called printNo.
        mPrintNoTimer.schedule(new PrintTask(order_no, printer_config_nos,suborder_number), 0);
    }

    @Override
    public void setResponseData(String JsonData) {
        try {
            // Any exception while parsing or printing the reply is reported through CrashReport. A
            // toast then asks the user to print again, so one bad reply does not crash the page.
            printOpera = PrintOpera.getIntance(mContext);
            // mOrder_no is that of the PrintTask whose request this reply answers.
            printOpera.setDataTwo(JsonData, false, mOrder_no);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            ToastUtils.showToast(mContext, mContext.getString(R.string.parse_print_data_failed_reprint));
            e.printStackTrace();
        }
    }

    @Override
    public void setFailedResponse(String response) {
        // Failure and timeout show the same toast, and the response text itself is not used.
        ToastUtils.showToast(mContext, mContext.getString(R.string.network_exceptions_again));
    }

    @Override
    public void setTimeoutResponse(String response) {
        ToastUtils.showToast(mContext, mContext.getString(R.string.network_exceptions_again));
    }

    class PrintTask extends TimerTask implements HttpGetUtils.CallBack { // 自动任务
        private String mOrder_no,mPrinter_config_nos,mSuborder_number;
        PrintTask(String order_no, String printer_config_nos,String suborder_number) {
            // Kept by this task, so a print asked for meanwhile does not change it.
            mOrder_no = order_no;
            mPrinter_config_nos = printer_config_nos;
            mSuborder_number = suborder_number;
        }

        @Override
        public void run() {
            String url;
            // The suborder_number parameter is added only when the value is non-null and
            // non-empty. For example, order "A1" with configs "3,4" and suborder "" produces a URL
            // ending in order_no=A1&printer_config_nos=3,4.
            if(mSuborder_number != null && !mSuborder_number.equals("")){
                url = String.format("https://shop.example/api/v1/merchant/printer_contents?token=%s&selected_shop_no=%s&order_no=%s&printer_config_nos=%s",
                        auth_token, selected_shop_no, mOrder_no, mPrinter_config_nos)+"&suborder_number="+mSuborder_number;
            } else {
                url = String.format("https://shop.example/api/v1/merchant/printer_contents?token=%s&selected_shop_no=%s&order_no=%s&printer_config_nos=%s",
                        auth_token, selected_shop_no, mOrder_no, mPrinter_config_nos);
            }

            // Passing this task, rather than the outer object, as the callback is what ties each
            // reply to the order number this task was created with.
            mPrintNoUtils = new HttpGetUtils(mContext, this, url,mHandler);
            mPrintNoUtils.start();
        }

        /**
         * Each request answers through its own task, which hands its order number to the outer
         * field just before the reply is printed.
         */
        @Override
        public void setResponseData(String JsonData) {
            JSPrintInterface.this.mOrder_no = mOrder_no;
            JSPrintInterface.this.setResponseData(JsonData);
        }

        @Override
        public void setFailedResponse(String response) {
            JSPrintInterface.this.setFailedResponse(response);
        }

        @Override
        public void setTimeoutResponse(String response) {
            JSPrintInterface.this.setTimeoutResponse(response);
        }
    }
}
