package cn.valrano.shop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.igexin.sdk.GTIntentService;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收推送消息和在线状态，交给 registerPushIntentService
 */
public class DemoIntentService extends GTIntentService {

    /** 推送服务是否在线，BaseActivity.networkStateCheck 读取 */
    public static volatile boolean isOnline = false;

    @Override
    public void onReceiveMessageData(Context context, final String payload) {
        if (payload == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // PrintOpera binds its handlers to the thread that first builds it, and this service's
        // worker thread ends after each message, so the message is handled on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String message = null;
                try {
                    message = new JSONObject(payload).optString("message");
                } catch (JSONException e) {
                    CrashReport.postCatchedException(e);//bugly崩溃日志上传
                    e.printStackTrace();
                }
                if (message != null && message.contains("printer_tasks")) {
                    //打印模板任务，重复的任务编号不再打印
                    PrintOpera.getIntance(appContext).setData(payload, true, true);
                } else if (payload.contains("main_printing_device_uuid")) {
                    //新订单或打印结果
                    PrintOpera.getIntance(appContext).setDataThree(payload, true);
                }
            }
        });
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        isOnline = online;
    }
}
