/*
 * Turns incoming print data into print jobs for FileOutputStyle and plays a voice cue for new
 * work. Three push formats come in: setData handles printer_tasks messages, setDataTwo handles a
 * PrinterContentsResult, and setDataThree handles versioned order and print_result pushes. Image
 * tasks are downloaded by GetNetPicture on a background thread and queued in onPostExecute. An
 * order push without inline contents starts a Timer whose PrintTask fetches them through
 * HttpGetUtils, which answers in setResponseData. All paths share printTime for voice throttling
 * and the static printimagetasklist for image deduplication.
 */
package cn.valrano.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.OrderItem;
import cn.valrano.shop.item.PrintItem;
import cn.valrano.shop.item.PrintTaskItem;
import cn.valrano.shop.item.PrinterContentsResult;
import cn.valrano.shop.item.PushItem;
import cn.valrano.shop.utils.Base64Utils;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.SoundMediaPlayer;
import cn.valrano.shop.utils.ToastUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印操作类
 * 处理各种方式的消息格式，触发打印语音播报
 */
public class PrintOpera implements HttpGetUtils.CallBack {

    private final String TAG="PrintOpera";
    SoundMediaPlayer mSoundMediaPlayer=null;
    private Context mContext;
    /**
     * Time of the last voice cue, in milliseconds. Every path plays the sound only when more than
     * 2500 ms have passed since then. For example, a cue at 10000 sets this to 10000; a push at
     * 11500 (1500 ms later) stays silent, and one at 13000 plays and resets it.
     */
    private long printTime=0;

    /**
     * Shared instance handed out by getIntance. The constructor is public too, so other code can
     * still build separate instances, each with its own FileOutputStyle.
     */
    private static PrintOpera mPrintOpera;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private Timer mPrintNoTimer;
    private HttpGetUtils mPrintNoUtils;

    /**
     * Bound to the looper of the thread that constructs this object. It is passed to HttpGetUtils
     * so the remote fetch can report back.
     */
    private Handler mHandler=new Handler();

    //what为1时弹出消息内容
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                ToastUtils.showToast(mContext,(String)msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Static, so it is shared by every instance. It only grows, because nothing removes entries.
     * isPrintBefore reads it to skip image tasks whose number has already been dispatched.
     */
    static ArrayList<String> printimagetasklist=new ArrayList<String>();

    /**
     * Lazily creates the shared instance with the first context it receives; the context on later
     * calls is not used.
     */
    public static PrintOpera getIntance(Context context){
        if (mPrintOpera==null){
            mPrintOpera=new PrintOpera(context);
        }
        return mPrintOpera;
    }
    public PrintOpera(Context context){
        fileOutputStyle=new FileOutputStyle(context);
        mSoundMediaPlayer=SoundMediaPlayer.getInstance(context);
        mContext=context;
    }

    FileOutputStyle fileOutputStyle;

    /**
     * Handles a push whose message contains printer_tasks. Image tasks are downloaded and queued
     * once per task number; other tasks are queued through FileOutputStyle. skipPrinted is passed
     * on to addPrintTask. Errors show a toast only when isAutoPrint is false.
     */
    public void setData(String data,boolean isAutoPrint,final boolean skipPrinted){
        Log.w(TAG,"data:"+data);
        try {
            JSONObject dataObject=new JSONObject(data);
            String message= dataObject.getString("message");
            Log.w(TAG,"messge:"+message);
            // The message field is checked only as a substring, and then the whole payload is
            // parsed again as a PrintTaskItem.
            if (message.contains("printer_tasks")) {
                PrintTaskItem mPrintTaskItem = JsonUtils.jsonToBean(data, PrintTaskItem.class);
                Log.w(TAG,"item:"+mPrintTaskItem);
                if (mPrintTaskItem!=null) {
                    if (mPrintTaskItem.getData() != null && mPrintTaskItem.getData().getTask() != null) {
                        PrintTaskItem.Data.Task task=mPrintTaskItem.getData().getTask();
                        String urlStr=null;
                        // Image tasks skip the auto_print check below. They are downloaded when
                        // the URL is non-empty and the task number has not been seen before.
                        if(task.getType()!=null&&task.getType().equals("image")){
                            urlStr=task.getImage_url();
                            String no=task.getNo();
                            if(urlStr!=null&&!urlStr.isEmpty()&&!isPrintBefore(task.getNo())){
                                new GetNetPicture().execute(urlStr,no);//下载图片，完成后加入打印任务
                                // The number is recorded as soon as the download starts, not when
                                // it succeeds, so a failed download with the same number is not
                                // attempted again.
                                printimagetasklist.add(task.getNo());
                            }
                        }else{
                            // Reads as (data present and auto_print) or a manual call. A manual
                            // call (isAutoPrint false) always queues, whatever auto_print says.
                            if(mPrintTaskItem.getData() != null && mPrintTaskItem.getData().getTask().isAuto_print()||!isAutoPrint){
                                fileOutputStyle.addPrintTask(mPrintTaskItem,isAutoPrint, skipPrinted);
                            }
                        }
                        // The voice cue depends only on the task's voice flag, so it can play even
                        // when nothing was queued above.
                        if (mSoundMediaPlayer!=null&&mPrintTaskItem.getData() != null && mPrintTaskItem.getData().getTask().isVoice()) {
                            //播放语音
                            if ((System.currentTimeMillis()-printTime)>2500){
                                printTime= System.currentTimeMillis();
                                mSoundMediaPlayer.playSounds(0, 0);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Parse and other errors are sent to the crash reporter. The user sees a toast only
            // for manual calls, so failures of automatic pushes stay silent.
            CrashReport.postCatchedException(e);//bugly崩溃日志上传
            e.printStackTrace();
            if(!isAutoPrint) {
                ToastUtils.showToast(mContext, "打印失败");
            }
        }catch (Exception e){
            CrashReport.postCatchedException(e);//bugly崩溃日志上传
            e.printStackTrace();
            if(!isAutoPrint) {
                ToastUtils.showToast(mContext, "打印失败");
            }
        }
    }


    /**
     * Prints only on the device whose UUID matches main_printing_device. It prints when the result
     * allows auto print or the call is manual (isAutoPrint false). orderNo is passed on to each
     * print task.
     */
    public void setDataTwo(String data,boolean isAutoPrint,String orderNo){
        LogUtils.w(TAG, data);
        try {
            PrinterContentsResult result=JsonUtils.jsonToBean(data,PrinterContentsResult.class);
            if(result!=null&&result.getSuccess()) {
                if (result.getData() != null) {
                    // Compared with the UUID stored by FileUtils.readUUID; every other device only
                    // shows a toast and neither prints nor plays sound.
                    if(result.getData().getMain_printing_device()!=null&&result.getData().getMain_printing_device().equals(FileUtils.readUUID())){
                    if(result.getData().getAuto_print()||!isAutoPrint){
                        String contentsJson;
                        if(result.getData().getPrinter_contents_compressed()){
                            // Compressed contents are Base64-decoded and then decompressed. In
                            // both branches the text is wrapped as {data:...} so the lenient
                            // org.json parser can read the bare array under the key data. For
                            // example, [{"no":"1",...}] becomes {data:[{"no":"1",...}]}.
                            contentsJson = "{data:"+Base64Utils.decompress(Base64Utils.decodeBase64(result.getData().getPrinter_contents()))+"}";

                        }else{
                            contentsJson="{data:"+result.getData().getPrinter_contents()+"}";
                        }
                        LogUtils.w(TAG, "contentsJson=" + contentsJson);
                        JSONObject dataObject = new JSONObject(contentsJson);
                        JSONArray array= dataObject.getJSONArray("data");
                        // Each entry must have content, printer_type, ip_address, title and no. A
                        // missing key makes getString throw, which stops the loop, but entries
                        // before it have already been handed to PrintTask.
                        for(int i=0;i<array.length();i++){
                            JSONObject entry=(JSONObject)array.get(i);
                            String content=entry.getString("content");
                            String printerType=entry.getString("printer_type");
                            String ipAddress=entry.getString("ip_address");
                            String title=entry.getString("title");
                            String no=entry.getString("no");
                            fileOutputStyle.PrintTask(content,printerType,ipAddress,isAutoPrint,orderNo,title,no,result.getData().getSuborder_number());
                        }
                    }
                    // Runs after the print branch whether or not auto_print allowed printing, but
                    // only on the main printing device.
                    if (mSoundMediaPlayer!=null&&result.getData().getVoice_bradcast()) {
                        //播放语音
                        if ((System.currentTimeMillis()-printTime)>2500){
                            printTime= System.currentTimeMillis();
                            mSoundMediaPlayer.playSounds(0, 0);
                        }
                    }

                    }else{
                        ToastUtils.showToast(mContext,"当前设备不是主打印设备");
                    }
                }else {
                    ToastUtils.showToast(mContext,"打印数据为空");
                }
            }else{
                // When success is false, the server's message is shown as the toast text.
                ToastUtils.showToast(mContext,result.getMessage());
            }
        } catch (JSONException e) {
            CrashReport.postCatchedException(e);//bugly崩溃日志上传
            e.printStackTrace();
            if(!isAutoPrint) {
                ToastUtils.showToast(mContext, "打印失败");
            }
        }catch (Exception e){
            CrashReport.postCatchedException(e);//bugly崩溃日志上传
            e.printStackTrace();
            if(!isAutoPrint) {
                ToastUtils.showToast(mContext, "打印失败");
            }
        }
    }

    public void setDataThree(String data,boolean isAutoPrint){
        LogUtils.w(TAG, data);
        try {
            // Payloads without this key are ignored entirely, with no toast.
            if(data.contains("main_printing_device_uuid")){
                PushItem mPushItem=JsonUtils.jsonToBean(data, PushItem.class);
                // The payload is parsed three times: once as PushItem to read version and type,
                // then as OrderItem or PrintItem for the body.
                if(mPushItem.getVersion().equals("v1")&&mPushItem.getType().equals("order")){
                    OrderItem mOrderItem=JsonUtils.jsonToBean(data,OrderItem.class);
                    //有支付金额时广播语音播报，否则广播通知
                    if(mOrderItem.getOrder_payment_total()!=null){
                        Intent intent = new Intent(BaseActivity.PLAY_VOICE);
                        intent.putExtra(BaseActivity.ORDER_PAYMENT_TOTAL,mOrderItem.getOrder_payment_total());
                        mContext.sendBroadcast(intent);
                    }else{
                        Intent intent = new Intent(BaseActivity.SHOW_NOTIFICATION);
                        mContext.sendBroadcast(intent);
                    }
                    if(mOrderItem.getMain_printing_device_uuid()!=null&&mOrderItem.getMain_printing_device_uuid().equals(FileUtils.readUUID())){
                    if(mOrderItem.getAuto_print()||!isAutoPrint){
                        // Inline contents are printed directly using the order's number. Otherwise
                        // the contents are fetched remotely, but only when the database holds a
                        // class-2 entry, whose value is used as the token. The remote path ignores
                        // isAutoPrint: setResponseData decides by auto_print alone.
                        if(mOrderItem.getPrinter_contents()!=null){
                            String contentsJson;
                            if(mOrderItem.getPrinter_contents_compressed()){
                                contentsJson = "{data:"+Base64Utils.decompress(Base64Utils.decodeBase64(mOrderItem.getPrinter_contents()))+"}";
                            }else {
                                contentsJson = "{data:" + mOrderItem.getPrinter_contents() + "}";
                            }
                            JSONObject dataObject = new JSONObject(contentsJson);
                            JSONArray array= dataObject.getJSONArray("data");
                            for(int i=0;i<array.length();i++){
                                JSONObject entry=(JSONObject)array.get(i);
                                String content=entry.getString("content");
                                String printerType=entry.getString("printer_type");
                                String ipAddress=entry.getString("ip_address");
                                String no=entry.getString("no");
                                String title=entry.getString("title");
                                fileOutputStyle.PrintTask(content,printerType,ipAddress,isAutoPrint,mOrderItem.getOrder_no(),title,no,mOrderItem.getSuborder_number());
                            }
                        }else{
                            mDataBaseOpenHelper=DataBaseOpenHelper.getInstance(mContext);
                            if (mDataBaseOpenHelper.QueryBeingClass(2)){
                                String token=mDataBaseOpenHelper.QueryClass(2);
                                startTimer(mOrderItem.getRemote_printer_contents_uri(),token);
                            }
                        }

                    }
                    if (mSoundMediaPlayer!=null&&mOrderItem.getVoice_broadcast()) {
                        //播放语音
                        if ((System.currentTimeMillis()-printTime)>2500){
                            printTime= System.currentTimeMillis();
                            mSoundMediaPlayer.playSounds(0, 0);
                        }
                    }
                    }else {
                        ToastUtils.showToast(mContext,"当前设备不是主打印设备");
                    }
                }else if(mPushItem.getVersion().equals("v1")&&mPushItem.getType().equals("print_result")){
                    PrintItem printItem=JsonUtils.jsonToBean(data, PrintItem.class);
                    if(printItem.getMain_printing_device_uuid()!=null&&printItem.getMain_printing_device_uuid().equals(FileUtils.readUUID())){
                        if(printItem.getState().equals("success")) {
                            ToastUtils.showToast(mContext,printItem.getPrinter_name()+"打印成功");
                        }else {
                            ToastUtils.showToast(mContext,printItem.getPrinter_name()+"打印失败");
                        }
                    }else{
                        ToastUtils.showToast(mContext,"当前设备不是主打印设备");
                    }
                }
            }
        } catch (JSONException e) {
            CrashReport.postCatchedException(e);//bugly崩溃日志上传
            e.printStackTrace();
            if(!isAutoPrint) {
                ToastUtils.showToast(mContext, "打印失败");
            }
        }catch (Exception e){
            CrashReport.postCatchedException(e);//bugly崩溃日志上传
            e.printStackTrace();
            if(!isAutoPrint) {
                ToastUtils.showToast(mContext, "打印失败");
            }
        }
    }

    /**
     * Receives params as {image URL, task number}. The bitmap is fetched on a worker thread, and
     * onPostExecute runs on the UI thread to queue it under the same number.
     */
    public class GetNetPicture extends AsyncTask<String,Integer,Bitmap> {
        String pictureUrl;
        String no;
        @Override
        protected Bitmap doInBackground(String... params) {
            pictureUrl=params[0];
            no=params[1];
            HttpURLConnection conn = null;
            InputStream is = null;
            Bitmap bitmap = null;
            try {
                URL url = new URL(pictureUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                // Any non-200 response, or an IOException, leaves bitmap null. That null reaches
                // onPostExecute, which then queues nothing.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                }
            } catch (IOException e) {
                CrashReport.postCatchedException(e);//bugly崩溃日志上传
                e.printStackTrace();
            } finally {
                // The stream and the connection are released in finally, whether decoding
                // succeeded or not.
                if (is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        CrashReport.postCatchedException(e);//bugly崩溃日志上传
                        e.printStackTrace();
                    }
                }
                if (conn != null){
                    conn.disconnect();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute( Bitmap bitmap ) {
            if(bitmap!=null) {
                fileOutputStyle.addPrintTask(bitmap, no);
            }
        }
    }


    /**
     * A null or empty number returns false, so tasks without a number are never treated as
     * duplicates. Otherwise this is a linear scan of printimagetasklist.
     */
    public boolean isPrintBefore(String no){
        if (no==null){
            return false;
        }else{
            if(no.isEmpty()){
                return false;
            }else{
                for(String str : printimagetasklist){
                    if(str.equals(no)){
                       return true;
                    }
                }
                return false;
            }
        }
    }
    /**
     * Stops the sound player and cancels any pending remote fetch timer.
     */
    public void release(){//释放资源
        if (mSoundMediaPlayer!=null) {
            mSoundMediaPlayer.release();
        }
        if (mPrintNoTimer!=null) {
            mPrintNoTimer.cancel();
        }
    }
    /**
     * Delegates to FileOutputStyle.PrintTaskNULL.
     */
    public void setDataNULL(){
        fileOutputStyle.PrintTaskNULL();
    }

    /**
     * Cancelling the previous timer first means a new order push replaces any fetch that has not
     * run yet. The delay of 0 runs PrintTask once, immediately, on the timer's own thread.
     */
    public void startTimer(String url,String token){
        if (mPrintNoTimer!=null){
            mPrintNoTimer.cancel();
        }
        mPrintNoTimer=new Timer();
        mPrintNoTimer.schedule(new PrintTask(url, token), 0);
    }


    /**
     * Builds the request URL by appending the uri and then "&token=", so the uri is expected to
     * already carry a query string. HttpGetUtils reports the result to setResponseData,
     * setFailedResponse or setTimeoutResponse on this object.
     */
    class  PrintTask extends TimerTask {
        private String mUrl;
        private String mToken;
        PrintTask(String url,String token){
            mUrl=url;
            mToken=token;
        }
        @Override
        public void run() {
            String hostUrl= "https://shop.example"+mUrl+"&token="+mToken;
            mPrintNoUtils=new HttpGetUtils(mContext,PrintOpera.this,hostUrl,mHandler);
            mPrintNoUtils.start();
        }
    }

    /**
     * 远程打印内容请求返回
     */
    @Override
    public void setResponseData(String data) {
       // Unlike setDataTwo, this prints only when auto_print is set, always passes true as
       // isAutoPrint, and takes the order number from the result. A non-main device gets no toast,
       // and errors only go to the crash reporter.
       LogUtils.w(TAG,data);
        try {
            PrinterContentsResult result=JsonUtils.jsonToBean(data,PrinterContentsResult.class);
            if (result !=null &&result.getSuccess()){
                if(result.getData()!=null&&result.getData().getMain_printing_device()!=null&&result.getData().getMain_printing_device().equals(FileUtils.readUUID())){
                    if(result.getData().getAuto_print()){
                        String contentsJson;
                        if(result.getData().getPrinter_contents_compressed()){
                            contentsJson = "{data:"+Base64Utils.decompress(Base64Utils.decodeBase64(result.getData().getPrinter_contents()))+"}";
                        }else{
                            contentsJson="{data:"+result.getData().getPrinter_contents()+"}";
                        }
                        JSONObject dataObject = new JSONObject(contentsJson);
                        JSONArray array= dataObject.getJSONArray("data");
                        for(int i=0;i<array.length();i++){
                            JSONObject entry=(JSONObject)array.get(i);
                            String content=entry.getString("content");
                            String printerType=entry.getString("printer_type");
                            String ipAddress=entry.getString("ip_address");
                            String title=entry.getString("title");
                            String no=entry.getString("no");
                            fileOutputStyle.PrintTask(content,printerType,ipAddress,true,result.getData().getOrder_no(),title,no,result.getData().getSuborder_number());
                        }
                    }
                    if (mSoundMediaPlayer!=null&&result.getData().getVoice_bradcast()) {
                        //播放语音
                        if ((System.currentTimeMillis()-printTime)>2500){
                            printTime= System.currentTimeMillis();
                            mSoundMediaPlayer.playSounds(0, 0);
                        }
                    }
                }
            }else{
                ToastUtils.showToast(mContext,result.getMessage());
            }
        } catch (JSONException e) {
            CrashReport.postCatchedException(e);//bugly崩溃日志上传
            e.printStackTrace();
        }catch (Exception e){
            CrashReport.postCatchedException(e);//bugly崩溃日志上传
            e.printStackTrace();
        }
    }

    /**
     * Failed and timed-out fetches are ignored: there is no retry and no toast.
     */
    @Override
    public void setFailedResponse(String data) {


    }

    @Override
    public void setTimeoutResponse(String data) {


    }
}
