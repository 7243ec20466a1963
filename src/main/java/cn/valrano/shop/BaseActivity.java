/*
 * Hosts the merchant web app in a shared Turbolinks WebView and connects page script to native
 * features: printers, push alias binding, login token storage, QR scanning and image picking for
 * file inputs. Broadcasts from printer, push and voice components reach one receiver, which turns
 * them into JavaScript calls, localStorage writes, dialogs, notifications or spoken amounts.
 * Device info and print results are uploaded by one-shot Timers that start HttpPostUtils posts,
 * and the responses come back through the CallBack methods here. Shop number, auth token and push
 * alias are kept in DataBaseOpenHelper under keys 1, 2 and 3, and onCreate reloads the first two.
 * A repeating timer, started in onCreate and cancelled in onDestroy, drives the three-minute
 * network-state hint on the main thread.
 */
package cn.valrano.shop;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import anet.channel.util.Utils;

import cn.valrano.shop.bluetoothprinter.BluetoothPrintService;
import cn.valrano.shop.bluetoothprinter.BluetoothPrinterActivity;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.gprsprinter.GPRSPrinterActivity;
import cn.valrano.shop.item.DevicesResult;
import cn.valrano.shop.item.HeaderItem;
import cn.valrano.shop.networkprinter.NetworkPrintActivity;
import cn.valrano.shop.networkprinter.NetworkPrintService;
import cn.valrano.shop.utils.CommonDialog;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.NetStateUtils;
import cn.valrano.shop.utils.StringUtils;
import cn.valrano.shop.utils.VoiceUtils;
import cn.valrano.shop.view.SideBarView;
import cn.valrano.shop.view.TitleBarView;
import cn.valrano.shop.zxing.android.CaptureActivity;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.igexin.sdk.PushManager;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for the app's web screens. The TurbolinksAdapter methods handle page loads, errors and link
 * routing. HttpPostUtils.CallBack receives the upload responses. The CommonDialog interfaces
 * receive dialog button taps, and SideBarView.jump receives side bar tab taps.
 */
@SuppressLint("Registered")
public class BaseActivity extends TakePhotoActivity implements
        TurbolinksAdapter, HttpPostUtils.CallBack, CommonDialog.hintReturn2,
        CommonDialog.networkTypeCheckReturn,
        CommonDialog.networkStateCheckReturn, SideBarView.jump {

    /** 上传设备信息 */
    public static final int TYPE_ALIAS = 1;

    /** 上传打印结果 */
    public static final int TYPE_PRINTED = 2;

    /** 触发webview更改title */
    public static final int UPDATE_TITLE_VIEW = 0;

    public static final int UPDATE_TITLE_VISIBLE = 1;

    /** activity状态 */
    public static boolean isActive = true;

    /** 打印列表返回值 */
    public static final String PRINT_RESULT = "print_result";

    /** 连接蓝牙打印机 */
    public static final String PRINTER_BLUETOOTH = "bluetooth";

    /** 连接GPRS打印机 */
    public static final String PRINTER_GPRS = "gprs";

    /** 连接网络打印机 */
    public static final String PRINTER_NETWORK = "network";

    /** 连接usb打印机 */
    public static final String PRINTER_USB = "usb";

    /** 订单支付总额 */
    public static final String ORDER_PAYMENT_TOTAL = "order.payment.total";

    /** 播放语音 */
    public static final String PLAY_VOICE = "play.voice";

    /** 打印机类型 */
    public static final String PRINT_TYPE = "print.type";

    /** 打印机序列号 */
    public static final String PRINT_SN = "print.sn";

    /** 打印机网络地址 */
    public static final String PRINT_IPADDRESS = "print.ipaddress";

    /** 打印机名称 */
    public static final String PRINT_DEVICENAME = "print.devicename";

    public static final String VISIBLE = "visible";

    /** 刷新动作 */
    public static final String REFRESH = "refresh";

    /** 添加一个打印机 */
    public static final String ADD_NEW_PRINTER = "add.new.printer";

    /** 显示通知dialog2 */
    public static final String SHOW_DIALOG2 = "show.dialog2";

    public static final String SHOW_DIALOG = "show.dialog";

    /**
     * Broadcast action that posts the new-order notification, which opens LoginActivity when
     * tapped.
     */
    public static final String SHOW_NOTIFICATION = "show.notification";

    /**
     * Static marker of the last screen launched from here. newPrinter sets "PrintActivity", which
     * makes every later onResume return before revisiting, so the page stays as it was.
     * visitProposedToLocationWithAction sets "baseActivity", which lets onResume reload again.
     */
    public static String activity;

    public String TAG = "BaseActivity";

    /**
     * URL of the page this screen shows. onResume reads it from the intent's "intentUrl" extra. It
     * is used for revisits and for the settings-page checks, and it is passed on to
     * PrintManagerActivity.
     */
    protected String location;

    /**
     * Value of the intent's "visible" extra. onResume replaces it on every full resume.
     */
    protected String visible = "gone";

    /**
     * View that each Turbolinks visit renders into. This class only reads it, so it must be set
     * before onResume visits a page.
     */
    protected TurbolinksView turbolinksView;

    /**
     * Null until initView runs. The UI-thread bridge methods check for null before using it.
     */
    protected TitleBarView mTitleBarView = null;

    /**
     * Same lifecycle as the title bar. onResume and putIntent call setView on it without a null
     * check.
     */
    protected SideBarView mSideBarView = null;

    /**
     * Login token from page script. It is persisted under key 2 and sent with every print-result
     * upload.
     */
    private String auth_token;

    /**
     * Shop chosen in the page. It is persisted under key 1 and sent with every print-result
     * upload.
     */
    private String selected_shop_no;

    private Dialog mNoticeDialog;

    private Dialog mHintDialog;

    private Dialog mNetworkTypeCheckDialog;

    private Dialog mNetworkStateCheckDialog;

    /**
     * Key-value cache holding result_url, type_date, the three hinted_ slot flags and isHint.
     */
    private ACache mCache;

    private DataBaseOpenHelper mDataBaseOpenHelper;

    /**
     * Order numbers in this list are left out of the page callback in setPrintResult. They are
     * still posted to the server.
     */
    private ArrayList<String> printimagetasklist = new ArrayList<>();

    /**
     * Receives title updates from the WebChromeClient. It is created while the activity is
     * constructed, so it runs on the main thread.
     */
    MyHandler myHandler = new MyHandler();

    /**
     * Passed to each HttpPostUtils upload.
     */
    private Handler mHandler = new Handler();

    /**
     * Timer of the latest device-info upload. startTimer cancels it before creating a new one.
     */
    private Timer mUUIDTimer;

    private HttpPostUtils mUUIDUtils;

    /**
     * Timer of the latest print-result upload. It is replaced the same way.
     */
    private Timer mPrintedTimer;

    private HttpPostUtils mPrintedUtils;

    private String mCM;

    /**
     * Last title sent to the title bar, so that repeated titles are not posted again.
     */
    private String lastTitle;

    /**
     * 上传图片回调,5.0以下
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * 上传图片回调,5.0以上
     */
    private ValueCallback<Uri[]> mUploadMessageArray;

    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * The default session's WebView. Every evaluateJavascript call from this class runs on it.
     */
    WebView mWebView;

    /**
     * While true, the next onResume does not revisit location, so a page waiting for a scan or
     * picked file is not reloaded. The scanner, the file chooser and the picker callbacks set it,
     * and onResume clears it.
     */
    private boolean onSelectFileCallback = false;

    /**
     * Becomes true once a stored UUID is found, after which initAlias stops reading the UUID file.
     */
    private boolean isUUID = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A WebView file chooser callback has to be answered exactly once. On a non-OK result, the
        // pending callback for this API level gets null and is cleared, so the page can open the
        // chooser again.
        if (resultCode != RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mUploadMessageArray != null) {
                    mUploadMessageArray.onReceiveValue(null);
                    mUploadMessageArray = null;
                }
            } else {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }
        }
        Log.d(TAG, "FXXK");
    }

    /**
     * Decodes the image at full size (inSampleSize 1 means no downscaling) and then rewrites the
     * same file as a JPEG through saveBitmapToSDCard. A failure is reported to the crash reporter
     * and otherwise ignored.
     */
    public void getBitmapFormUri(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            InputStream input = getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(input, null, options);
            input.close();
            saveBitmapToSDCard(b, uri);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * Turns the URI into a path by removing "file:", so "file:/storage/temp/1.jpg" becomes
     * "/storage/temp/1.jpg". It then overwrites that file with the bitmap at JPEG quality 20. Only
     * file URIs give a usable path this way.
     */
    public void saveBitmapToSDCard(Bitmap b, Uri uri) {
        try {
            String uriStr = uri.toString();
            String srcPath = uriStr.replaceAll("file:", "");
            FileOutputStream targetFile = new FileOutputStream(srcPath);
            if (targetFile != null) {
                b.compress(Bitmap.CompressFormat.JPEG, 20, targetFile);
                targetFile.close();
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * Finds the MediaStore row whose DATA column equals the URI's encoded path. If a row exists,
     * its _ID (for example 42) is appended as the last segment of the external images URI.
     * Otherwise a new row with that path is inserted and its URI is returned. The cursor is closed
     * on both paths, and any exception gives null.
     */
    public Uri getImageContentUri(Uri uri) {
        try {
            String srcPath = uri.getEncodedPath();
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{srcPath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, srcPath);
                return Utils.context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enabling WebView debugging is process-wide and needs API 19. It is done before
        // super.onCreate, so it already applies to the first WebView created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Constants.DEBUG_WEBVIEW_ENABLE) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        super.onCreate(savedInstanceState);
        // Everything below configures the default session's WebView before any visit, so the first
        // page already sees the Chrome client, the script bridges and the changed user agent.
        TurbolinksSession session = TurbolinksSession.getDefault(this);
        /** 设置WebChromeClient类 */
        session.getWebView().setWebChromeClient(new WebChromeClient());
        session.setDebugLoggingEnabled(true);
        session.setPullToRefreshEnabled(false);
        // Page script reaches this activity as window.TurbolinksJavaScriptObject and the print
        // bridge as window.JSPrint. Only methods annotated with @JavascriptInterface are callable.
        session.addJavascriptInterface(this, "TurbolinksJavaScriptObject");
        session.addJavascriptInterface(new JSPrintInterface(this), "JSPrint");
        WebSettings settings = TurbolinksSession.getDefault(this).getWebView().getSettings();
        // Prepends a fixed tag to the stock user agent string and keeps the stock string after it.
        settings.setUserAgentString("[huopu] [shop] [android]" + settings.getUserAgentString());
        mWebView = session.getWebView();
        // Only these six actions reach mBroadcastReceiver. Any other action, even one defined
        // above, is not delivered to it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("printer_link_status");
        intentFilter.addAction(PRINT_RESULT);
        intentFilter.addAction(ADD_NEW_PRINTER);
        intentFilter.addAction(SHOW_DIALOG2);
        intentFilter.addAction(SHOW_NOTIFICATION);
        intentFilter.addAction(PLAY_VOICE);
        // From API 33 a context-registered receiver can declare itself not exported, so only
        // broadcasts from this app are delivered. Older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }
        // The push SDK is initialised with the application context, so it does not hold on to this
        // activity.
        PushManager.getInstance().initialize(this.getApplicationContext(), DemoPushService.class);
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), DemoIntentService.class);
        mCache = ACache.get(this);
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(getApplicationContext());
        // Each stored value is loaded only if its key exists. Otherwise the field stays null until
        // pushBind or userLogin sets it.
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
        }
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
        }
        // 1000 * 60 * 3 = 180,000 ms. The first network-state check runs three minutes after
        // creation and then every three minutes on the Timer's thread.
        timer.schedule(timerTask, 1000 * 60 * 3, 1000 * 60 * 3);
    }

    /**
     * Subclasses call this after setting their layout and before onResume, because onResume uses
     * mSideBarView without a null check. Both bars start hidden until page script shows them.
     */
    public void initView() {
        mTitleBarView = (TitleBarView) findViewById(R.id.printSetting_titleBarView);
        mTitleBarView.setVisibility(View.GONE);
        mSideBarView = (SideBarView) findViewById(R.id.printSetting_sideBarView);
        mSideBarView.setVisibility(View.GONE);
        mSideBarView.setView(this, "order");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on the settings page, the page's localStorage gets the current Bluetooth and USB
        // printer statuses, so it shows connections made while away.
        if (location != null && location.contains("/merchant/setting")) {
            setPrintLocalStorage("bluetooth_printer_status", BluetoothPrintService.BT_CONNECTED_STATUS);
            setPrintLocalStorage("usb_printer_status", PrintSettingActivity.USB_CONNECTED_STATUS);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so onResume reads intentUrl and visible from the newest
        // launch rather than from the one that created the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. It starts a device-info upload until a UUID has been stored.
        initAlias();
        networkTypeCheck();
        // A value cached under result_url is delivered once. The cache entry is emptied, the value
        // is passed to window.handleQrCode, and onSelectFileCallback is set so the revisit below
        // is skipped.
        String value = mCache.getAsString("result_url");
        if (value != null && !value.equals("")) {
            Log.w(TAG, "value=" + value);
            mCache.put("result_url", "");
            String js = "window.localStorage.setItem('stickerUrl', '" + value + "')";
            Log.d(TAG, "/chrom 真正执行的是这里, fuck: " + js);
            Log.d(TAG, "/chrom js, fuck: " + js);
            onSelectFileCallback = true;
            TurbolinksSession.getDefault(this).runJavascript("window.handleQrCode", value);
        }
        // When the app returns from the background with a page already loaded, the flag is
        // restored and the page is kept. Any other resume may reload the page from the intent.
        if (!isActive && location != null) {
            isActive = true;
        } else {
            Log.d(TAG, "onResume, location1=" + location);
            Log.d(TAG, "activity=" + activity);
            // Returning from a printer screen opened by newPrinter leaves the page untouched. This
            // keeps happening until a navigation resets activity.
            if (activity != null && activity.equals("PrintActivity")) {
                return;
            }
            location = getIntent().getStringExtra("intentUrl");
            visible = getIntent().getStringExtra("visible");

            // Example: a location equal to root_url plus "/merchant/orders" selects the "order"
            // side bar tab before the visit. When the flag is set instead, this resume only clears
            // it and the page stays.
            if (!onSelectFileCallback && location != null) {
                if (location.equals(getString(R.string.root_url) + "/merchant/orders")) {
                    mSideBarView.setView(BaseActivity.this, "order");
                } else if (location.equals(getString(R.string.root_url) + "/merchant/setting")) {
                    mSideBarView.setView(BaseActivity.this, "other");
                }
                // Binds the default session to this activity, adapter and view, then loads
                // location. The same binding chain is used by refreshView, the printer-status
                // receiver and the lifecycle code.
                TurbolinksSession.getDefault(this)
                        .activity(this)
                        .adapter(BaseActivity.this)
                        .view(turbolinksView)
                        .visit(location);
            } else {
                onSelectFileCallback = false;
            }
        }
        Log.d(TAG, "onResume, location3=" + location);
    }

    @Override
    public void onPageFinished() {
        android.util.Log.d(TAG, "onPageFinished");
        // Writes the WebView's cookies to persistent storage after each finished page, so session
        // cookies survive a restart.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void visitCompleted() {
        android.util.Log.d(TAG, "visitCompleted");
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void pageInvalidated() {
        android.util.Log.d(TAG, "pageInvalidated");
    }

    @Override
    protected void onStop() {
        // isActive is cleared only when the whole app has left the foreground. Switching to
        // another screen of this app keeps it true.
        if (!isAppOnForeground()) {
            isActive = false;
            Log.i("ACTIVITY", "程序进入后台");
        }
        // All four dialogs are dismissed on stop. Each one is shown again only by its own later
        // check.
        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }
        if (mNoticeDialog != null) {
            mNoticeDialog.dismiss();
        }
        if (mNetworkTypeCheckDialog != null) {
            mNetworkTypeCheckDialog.dismiss();
        }
        if (mNetworkStateCheckDialog != null) {
            mNetworkStateCheckDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Passing 0 for both animations turns off the transition animation when this screen is
        // left.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. The receiver and the 3-minute timer refer to
        // the activity and must not outlive it.
        unregisterReceiver(mBroadcastReceiver);
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onReceivedError(int errorCode) {
        Log.e(TAG, "/chrom" + " /turbo" + " onReceivedError");
        Intent intent = new Intent(this, ErrorActivity.class);
        startActivity(intent);
    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        // A 401 is routed like a page link to the login page, so it opens a new screen. Other
        // status codes are ignored.
        if (statusCode == 401) {
            visitProposedToLocationWithAction(getString(R.string.root_url)
                    + "/users/new", "advance");
        }
    }

    @Override
    public void visitProposedToLocationWithAction(String l, String action) {
        LogUtils.d(TAG, "visitProposedToLocationWithAction location=" + l
                + ",action=" + action);
        Intent intent;
        Uri uri = Uri.parse(l);

        // Links under root_url are matched on their path alone. String.matches must match the
        // whole path, so "/merchant/orders/5" does not match "/merchant/orders".
        if (l.startsWith(getString(R.string.root_url))) {
            String path = uri.getPath();
            // \d+ takes one or more digits, so "/merchant/desks/12/edit" opens EmptyActivity with
            // the full link.
            if (path.matches("/merchant/desks/\\d+/edit")) {
                intent = new Intent(this, EmptyActivity.class);
                intent.putExtra("intentUrl", l);
            } else if (path.matches("/wechat/index")
                    || path.matches("/wechat/design_market")) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
            } else if (path.matches("/merchant/printer_configs")) {
                // Opens the native printer manager and passes the current page's location, not the
                // proposed link.
                intent = new Intent(this, PrintManagerActivity.class);
                intent.putExtra("intentUrl", location);
            } else {
                intent = new Intent(this, EmptyActivity.class);
                intent.putExtra("intentUrl", l);
                // List pages and the settings page open with the bars' "visible" extra set to
                // "gone", and every other path with "visible". Settings also pushes the current
                // printer statuses into localStorage before leaving.
                if (path.matches("/merchant/orders")
                        || path.matches("/merchant/dashboard")
                        || path.matches("/merchant/desk_orders")
                        || path.matches("/merchant/orders/cancelled")) {
                    intent.putExtra("visible", "gone");
                } else if (path.matches("/merchant/setting")) {
                    intent.putExtra("visible", "gone");
                    setPrintLocalStorage("bluetooth_printer_status", BluetoothPrintService.BT_CONNECTED_STATUS);
                    setPrintLocalStorage("usb_printer_status", PrintSettingActivity.USB_CONNECTED_STATUS);
                } else {
                    intent.putExtra("visible", "visible");
                }
                initAlias();
            }
        } else {
            // Links to other hosts that contain the listed host fragment stay inside the app in
            // WebViewActivity. Any other external link goes to an ACTION_VIEW handler.
            if (l.contains("ele.me")) {
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("intentUrl", l);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
            }
        }
        // Resetting the marker lets the next onResume of a screen built on this class reload from
        // its intent again.
        activity = "baseActivity";
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app opens this link, so it is dropped and the page stays.
        }
    }

    /**
     * Builds a prefix of "img_", a yyyyMMdd_HHmmss stamp from the current time and an underscore.
     * createTempFile then adds a unique part and ".jpg" inside the public Pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @JavascriptInterface
    public void scanQrCode(String id) {
        Intent intent = new Intent(BaseActivity.this, CaptureActivity.class);
        intent.putExtra("id", id);

        onSelectFileCallback = true;
        Log.d(TAG, "/chromium" + ", id: " + id);
        startActivityForResult(intent, 1);
    }

    @JavascriptInterface
    public void print(String order_no, String printer_config_nos, String suborder_number) {
        new JSPrintInterface(this).printNo(order_no, printer_config_nos, suborder_number);
    }

    /**
     * Called from page script on a WebView thread, so the side bar update and the hint are posted
     * to the UI thread. The shop number is stored even when alias is empty. An empty alias skips
     * push binding and shows the binding-failed hint instead.
     */
    @JavascriptInterface
    public void pushBind(final String alias, String shop_no) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSideBarView != null) {
                    mSideBarView.setView(BaseActivity.this, "order");
                }
            }
        });
        // Each stored key is written the same way: update it when QueryBeingClass reports it
        // exists, add it otherwise.
        selected_shop_no = shop_no;
        Log.d(TAG, "selected_shop_no=" + shop_no + ";alias=" + alias);
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            mDataBaseOpenHelper.UpdateClass(1, shop_no);
        } else {
            mDataBaseOpenHelper.AddClass(1, shop_no);
        }
        if (!TextUtils.isEmpty(alias)) {
            // A non-empty alias is bound with the push SDK and then saved under key 3, which
            // getDeviceInfo later reports.
            PushManager.getInstance().bindAlias(getApplicationContext(), alias, "merchant");
            if (mDataBaseOpenHelper.QueryBeingClass(3)) {
                mDataBaseOpenHelper.UpdateClass(3, alias);
            } else {
                mDataBaseOpenHelper.AddClass(3, alias);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHintDialog = CommonDialog.createHintDialog2(BaseActivity.this,
                            getString(R.string.push_service_binding_failed),
                            getString(R.string.good), BaseActivity.this);
                    if (!mHintDialog.isShowing() && !isFinishing()) {
                        mHintDialog.show();
                    }
                }
            });
        }
        // The printer manager is told about the change on both paths, including when binding was
        // skipped.
        Intent intent = new Intent();
        intent.setAction(PrintManagerActivity.PRINTER_CONFIGS_ACTION);
        sendBroadcast(intent);
    }

    @JavascriptInterface
    public void userLogin(String auth_token) {
        Log.d(TAG, "userLogin");
        this.auth_token = auth_token;
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            mDataBaseOpenHelper.UpdateClass(2, auth_token);
        } else {
            mDataBaseOpenHelper.AddClass(2, auth_token);
        }
    }

    @JavascriptInterface
    public void webvController(final String navShow) {
        Log.d(TAG, "navShow=" + navShow);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTitleBarView != null) {
                    if ("hide".equals(navShow)) {
                        mTitleBarView.setVisibility(View.GONE);
                    } else {
                        mTitleBarView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void desktopWebvController(final String sidenavShow) {
        Log.d(TAG, "sidenavShow=" + sidenavShow);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSideBarView != null) {
                    if ("hide".equals(sidenavShow)) {
                        mSideBarView.setVisibility(View.GONE);
                    } else {
                        mSideBarView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * 添加一个新的打印机
     *
     * @param type, 打印机类型
     */
    @JavascriptInterface
    public void newPrinter(String type) {
        // Unknown or null types fall through to the GPRS screen. Setting activity to
        // "PrintActivity" keeps the page from being reloaded when the user comes back.
        Intent intent;
        if (PRINTER_USB.equals(type)) {
            intent = new Intent(this, UsbPrintSettingAcitivy.class);
        } else if (PRINTER_NETWORK.equals(type)) {
            intent = new Intent(this, NetworkPrintActivity.class);
        } else if (PRINTER_BLUETOOTH.equals(type)) {
            intent = new Intent(this, BluetoothPrinterActivity.class);
        } else {
            intent = new Intent(this, GPRSPrinterActivity.class);
        }
        activity = "PrintActivity";
        intent.putExtra("new_edit", "new");
        startActivity(intent);
    }

    /**
     * 编辑一个打印机
     *
     * @param type, 打印机类型
     * @param alias, 打印机别名
     * @param route, 打印机路由
     * @param name, 打印机名称
     */
    @JavascriptInterface
    public void editPrinter(String type, String alias, String route, String name) {
        // Uses the same type-to-screen mapping as newPrinter and passes route as "ip" and name as
        // "devicename". It leaves activity unchanged, so returning revisits the page.
        Intent intent;
        if (PRINTER_USB.equals(type)) {
            intent = new Intent(this, UsbPrintSettingAcitivy.class);
        } else if (PRINTER_NETWORK.equals(type)) {
            intent = new Intent(this, NetworkPrintActivity.class);
        } else if (PRINTER_BLUETOOTH.equals(type)) {
            intent = new Intent(this, BluetoothPrinterActivity.class);
        } else {
            intent = new Intent(this, GPRSPrinterActivity.class);
        }
        intent.putExtra("new_edit", "edit");
        intent.putExtra("ip", route);
        intent.putExtra("devicename", name);
        startActivity(intent);
    }

    /**
     * 删除一个打印机
     *
     * @param type, 打印机类型
     * @param alias, 打印机别名
     * @param route, 打印机路由
     */
    @JavascriptInterface
    public void removePrinter(String type, String alias, String route) {
        // bluetooth maps to "BluePrint", usb to "USBPrint", and network to "network" with route
        // sent as the IP. Any other type keeps "BluePrint" with a null IP. The alias goes out as
        // both "alias" and "device" on the delete broadcast.
        String printType = "BluePrint", IP = null;
        if (PRINTER_BLUETOOTH.equals(type)) {
            printType = "BluePrint";
        } else if (PRINTER_USB.equals(type)) {
            printType = "USBPrint";
        } else if (PRINTER_NETWORK.equals(type)) {
            printType = "network";
            IP = route;
        }
        Intent closeIntent = new Intent("action.delete.print");
        closeIntent.putExtra(PRINT_TYPE, printType);
        closeIntent.putExtra("IP", IP);
        closeIntent.putExtra("alias", alias);
        closeIntent.putExtra("device", alias);
        sendBroadcast(closeIntent);
    }

    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public void login() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void refreshView() {
        // Reloads the current location through the default session, bound to this activity.
        TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);
    }

    /**
     * 转义后放入单引号包围的JS字符串
     */
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled. For example, it's becomes it\'s and a\b becomes a\\b. A null input stays
        // null and appears as the text null when callers concatenate it.
        return s.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void setPrintLocalStorage(final String printerName, final int status) {
        // The status is stored as a quoted string. For example ("usb_printer_status", 4) runs
        // window.localStorage.setItem('usb_printer_status','4');.
        String js = "window.localStorage.setItem('" + escapeJs(printerName) + "'," + "'" + status + "'" + ");";
        mWebView.evaluateJavascript(js, null);
    }

    /**
     * JS打印返回的参数
     *
     * @param order_no, 订单号
     */
    private void setPrintResult(String order_no,
                                String printer_config_no, String suborder_number) {
        // Linear scan; an order number found in printimagetasklist suppresses the page callback.
        boolean notImageTask = true;
        for (String s : printimagetasklist) {
            if (s.equals(order_no)) {
                notImageTask = false;
                break;
            }
        }
        // Null or empty order numbers are dropped. The third argument is passed to order_printed
        // only when suborder_number is not null.
        if (notImageTask && order_no != null && !order_no.equals("")) {
            String js;
            if (suborder_number != null) {
                js = "App.merchant.order_printed('" + escapeJs(order_no) + "','" + escapeJs(printer_config_no) + "',"
                        + "'" + escapeJs(suborder_number) + "')";
            } else {
                js = "App.merchant.order_printed('" + escapeJs(order_no) + "','" + escapeJs(printer_config_no) + "')";
            }
            LogUtils.w(TAG, "js=" + js);
            mWebView.evaluateJavascript(js, null);
        }
    }

    /**
     * 新打印机添加后返回值
     *
     * @param type, 打印机类型
     * @param sn, 打印机序列号
     * @param address, 打印机网络地址
     * @param alias, 打印机名称
     */
    private void setAddNewPrinter(String type, String sn,
                                  String address, String alias) {
        // Calls the page's new-printer callback with four escaped string arguments in the order
        // type, sn, address, alias.
        String js = "App.merchant.androidNewPrinterCallback('" + escapeJs(type) + "','" + escapeJs(sn) + "','"
                + escapeJs(address) + "','" + escapeJs(alias) + "')";
        LogUtils.w(TAG, "js=" + js);
        mWebView.evaluateJavascript(js, null);
    }

    private void initAlias() {
        // Reads the UUID file on each call until a UUID is found. An empty body is posted for the
        // device-info request, and setPostResponseData writes the UUID when the server returns
        // one.
        if (!isUUID && (FileUtils.readUUID() == null || FileUtils.readUUID().equals(""))) {
            startTimer(TYPE_ALIAS, "");
        } else {
            isUUID = true;
        }
    }

    /**
     * 打印订单返回值
     *
     * @param order_no,           订单号
     * @param printer_config_no,  打印机路由
     * @param suborder_number,    子订单号
     */
    private void postPrinted(String order_no, String printer_config_no, String suborder_number) {
        try {
            // The token and shop number come from the fields, so they are null until loaded or set
            // by the page.
            HashMap<String, String> map = new HashMap<>();
            map.put("token", auth_token);
            map.put("selected_shop_no", selected_shop_no);
            map.put("order_no", order_no);
            map.put("printer_config_no", printer_config_no);
            // suborder_number is sent only when it is non-null and non-empty. setPrintResult, in
            // contrast, passes an empty one on to the page.
            if (suborder_number != null && !suborder_number.equals("")) {
                map.put("suborder_number", suborder_number);
            }
            final String json = JsonUtils.beanToJson(map);
            LogUtils.w(TAG, "postPrinted order_no=" + order_no);
            // Any failure while building the JSON is only printed, and no upload happens.
            startTimer(TYPE_PRINTED, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动上传任务
     *
     * @param type, 1上传设备信息，其他上传打印结果
     */
    public void startTimer(int type, String value) {
        // TYPE_ALIAS posts device info; anything else posts a print result. Each call cancels the
        // previous Timer of the same kind. A task of it that has not started yet is dropped, and
        // one already running finishes.
        if (type == TYPE_ALIAS) {
            if (mUUIDTimer != null) {
                mUUIDTimer.cancel();
            }
            mUUIDTimer = new Timer();
            // A delay of 0 runs the task right away on the new Timer's single background thread,
            // so the post does not start on the caller's thread.
            mUUIDTimer.schedule(new DeviceInfoTask(value), 0);
        } else {
            if (mPrintedTimer != null) {
                mPrintedTimer.cancel();
            }
            mPrintedTimer = new Timer();
            mPrintedTimer.schedule(new PrintedTask(value), 0);
        }
    }

    /**
     * Handles only UPDATE_TITLE_VIEW. It takes the "title" string from the message bundle and
     * shows it on the title bar if that exists.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_TITLE_VIEW) {
                String title = msg.getData().getString("title");
                if (mTitleBarView != null) {
                    mTitleBarView.setTitleBar(title, true);
                }
            }
        }
    }

    @Override
    public void putIntent(String tab) {
        // Side bar taps: "order" opens the orders page and "other" opens settings, both in
        // EmptyActivity. Any other tab opens the printer manager with the current location. The
        // tapped tab is highlighted before the launch.
        Intent intent;
        if (tab.equals("order")) {
            mSideBarView.setView(BaseActivity.this, "order");
            intent = new Intent(this, EmptyActivity.class);
            intent.putExtra("intentUrl", getString(R.string.root_url) + "/merchant/orders");
        } else if (tab.equals("other")) {
            mSideBarView.setView(BaseActivity.this, "other");
            intent = new Intent(this, EmptyActivity.class);
            intent.putExtra("intentUrl", getString(R.string.root_url) + "/merchant/setting");
        } else {
            mSideBarView.setView(BaseActivity.this, "printer");
            intent = new Intent(this, PrintManagerActivity.class);
            intent.putExtra("intentUrl", location);
        }
        startActivity(intent);
    }

    /**
     * 每三分钟检查一次网络状态
     */
    private Timer timer = new Timer();
    /**
     * Runs on the Timer's thread and only posts message code 1, so networkStateCheck, which shows
     * dialogs, runs on the main thread.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };
    /**
     * Created while the activity is constructed, so it runs on the main thread. Code 1 is the only
     * message it acts on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                networkStateCheck();
            }
            super.handleMessage(msg);
        }
    };

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                // The extras name a localStorage key and a status. For either printer key, status
                // 4 or 1 clears that printer type's stored number in Application. On the settings
                // page both current statuses are written again and the page is revisited.
                if (action.equals("printer_link_status")) {
                    if (mWebView != null) {
                        String printerName = intent.getExtras().getString("type");
                        int status = intent.getExtras().getInt("status");
                        setPrintLocalStorage(printerName, status);
                        if (printerName.equals("usb_printer_status")) {
                            if (status == 4 || status == 1) {
                                Application.USBPrintNumber = null;
                            }
                        }
                        if (printerName.equals("bluetooth_printer_status")) {
                            if (status == 4 || status == 1) {
                                Application.BluePrintNumber = null;
                            }
                        }
                        if (location.contains("/merchant/setting")) {
                            setPrintLocalStorage("bluetooth_printer_status", BluetoothPrintService.BT_CONNECTED_STATUS);
                            setPrintLocalStorage("usb_printer_status", PrintSettingActivity.USB_CONNECTED_STATUS);
                            TurbolinksSession.getDefault(BaseActivity.this)
                                    .activity(BaseActivity.this).adapter(BaseActivity.this)
                                    .view(turbolinksView).visit(location);
                        }
                    }
                } else if (action.equals(PRINT_RESULT)) {
                    // The page is told first, then the result is posted to the server.
                    String order_no = intent.getExtras().getString("data.orderno");
                    String printer_config_no = intent.getExtras().getString("data.printerno");
                    String suborder_number = intent.getExtras().getString("data.suborderNumber");
                    setPrintResult(order_no, printer_config_no, suborder_number);
                    postPrinted(order_no, printer_config_no, suborder_number);
                } else if (action.equals(ADD_NEW_PRINTER)) {
                    // Missing extras default to "", so the page callback never receives null here.
                    String type = intent.getExtras().getString(PRINT_TYPE, "");
                    String sn = intent.getExtras().getString(PRINT_SN, "");
                    String address = intent.getExtras().getString(PRINT_IPADDRESS, "");
                    String alias = intent.getExtras().getString(PRINT_DEVICENAME, "");
                    setAddNewPrinter(type, sn, address, alias);
                } else if (action.equals(SHOW_DIALOG2)) {
                    // The notice dialog is built once and reused, and it is only shown again when
                    // it is hidden and the activity is not finishing.
                    if (mNoticeDialog == null) {
                        mNoticeDialog = CommonDialog.createHintDialog2(BaseActivity.this,
                                getString(R.string.push_service_binding_failed),
                                getString(R.string.good), BaseActivity.this);
                    }
                    if (!mNoticeDialog.isShowing() && !isFinishing()) {
                        mNoticeDialog.show();
                    }
                } else if (action.equals(SHOW_NOTIFICATION)) {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent loginIntent = new Intent(BaseActivity.this, LoginActivity.class);
                    // Notification id 2 is fixed, so each new-order notice replaces the previous
                    // one instead of stacking.
                    PendingIntent contentIntent = PendingIntent.getActivity(BaseActivity.this, 0, loginIntent, 0);
                    Notification notification = new Notification.Builder(getApplicationContext())
                            .setAutoCancel(true)
                            .setContentTitle("来新订单了，请及时处理!")
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setWhen(System.currentTimeMillis())
                            .build();
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    nm.notify(2, notification);
                } else if (action.equals(PLAY_VOICE)) {
                    String order_payment_total = intent.getExtras().getString(ORDER_PAYMENT_TOTAL);
                    Play(order_payment_total);
                }
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
        }
    };

    @Override
    public void setPostResponseData(String json) {
        LogUtils.w(TAG, json);
        try {
            DevicesResult mDevicesResult = JsonUtils.jsonToBean(json, DevicesResult.class);
            if (mDevicesResult != null && mDevicesResult.getSuccess() && mDevicesResult.getData() != null) {
                String UUID = mDevicesResult.getData().getUuid();
                if (UUID != null && !UUID.equals("")) {
                    FileUtils.whiteUUID(UUID);
                }
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void setPostFailedResponse(String result) {
        LogUtils.w(TAG, result);
    }

    @Override
    public void setPostTimeoutResponse(String result) {
        LogUtils.w(TAG, result);
    }

    /**
     * Runs once on its Timer's thread and starts a device-info post with the given body. Its
     * responses arrive through this activity's CallBack methods.
     */
    class DeviceInfoTask extends TimerTask {
        private String value;

        DeviceInfoTask(String value) {
            this.value = value;
        }

        @Override
        public void run() {
            mUUIDUtils = new HttpPostUtils(BaseActivity.this, BaseActivity.this,
                    "https://shop-api.example/api/v1/merchant/devices",
                    mHandler, value);
            mUUIDUtils.start();
        }
    }

    /**
     * Same as DeviceInfoTask, but posts a print-result body to the printed-orders endpoint.
     */
    class PrintedTask extends TimerTask {
        private String value;

        PrintedTask(String value) {
            this.value = value;
        }

        @Override
        public void run() {
            mPrintedUtils = new HttpPostUtils(BaseActivity.this,
                    BaseActivity.this, "https://shop-api.example/api/v1/merchant/orders/printed",
                    mHandler, value);
            mPrintedUtils.start();
        }
    }

    class WebChromeClient extends android.webkit.WebChromeClient {

        // 保留上一次的title内容
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Empty or null titles are ignored, and so is a title equal to the last one sent, so
            // each distinct title causes one title-bar update.
            if (title != null && !title.equals("")) {
                if (!title.equals(lastTitle)) {
                    Message msg = new Message();
                    msg.what = UPDATE_TITLE_VIEW;
                    Bundle data = new Bundle();
                    data.putString("title", title);
                    LogUtils.w("titleDebug", "onReceivedTitle:" + title);
                    msg.setData(data);
                    myHandler.sendMessage(msg);
                    lastTitle = title;
                }
            }
        }

        /**
         * Not an override: older WebViews call this hidden hook for file inputs. It keeps the
         * single-URI callback and opens the gallery picker.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            mUploadMessage = valueCallback;
            onSelectFileCallback = true;
            onClick(getTakePhoto());
        }

        //For 5.0
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier pending callback is answered with null first, because each callback must
            // get exactly one answer. Returning true tells the WebView that this app will answer
            // the new one.
            onSelectFileCallback = true;
            if (mUploadMessageArray != null) {
                mUploadMessageArray.onReceiveValue(null);
            }
            mUploadMessageArray = filePathCallback;
            onClick(getTakePhoto());
            return true;
        }
    }

    /**
     * While a voice is playing, a new thread waits 100 ms and calls Play again, so each request
     * waits until the player is free. The method is synchronized on the activity, so the check and
     * the start of playback do not interleave.
     */
    private synchronized void Play(final String content) {
        if (VoiceUtils.with(this).GetIsPlay()) {
            System.out.println("正在播放语音 ");
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(100);
                        Play(content);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            System.out.println("不冲突");
            VoiceUtils.with(this).Play(content, true);
        }
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "injectedObject";
    }

    @JavascriptInterface
    public void pushUnbind(String alias) {
        PushManager.getInstance().unBindAlias(getApplicationContext(), alias, true, "merchant");
        mDataBaseOpenHelper.DeleteClass(1);
        mDataBaseOpenHelper.DeleteClass(2);
        mDataBaseOpenHelper.DeleteClass(3);
        NetworkPrintService.mConnectedIpMap.clear();
        CookieSyncManager.getInstance().sync();
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        String deviceInfo = null;
        try {
            HeaderItem header = new HeaderItem();
            header.setApp_version(Build.VERSION.RELEASE);
            header.setModel(Build.MODEL);
            if (mDataBaseOpenHelper.QueryBeingClass(3)) {
                header.setGetui_client_id(mDataBaseOpenHelper.QueryClass(3));
            } else {
                header.setGetui_client_id("456");
            }
            header.setPlatform("Android");
            header.setUuid(FileUtils.readUUID());
            header.setUmeng_client_id("123");
            header.setSn(Build.SERIAL);
            header.setSoft_version(StringUtils.Companion.getAppVersion(getApplicationContext()));
            deviceInfo = JsonUtils.beanToJson(header);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
        return deviceInfo;
    }

    private String getCookie(String key) {
        // Splits the cookie header on ";" and returns the text after the first "=" of the first
        // part containing key. For example, key token with "a=1; token=xyz" gives "xyz". With no
        // cookie or no match, the result is "".
        String cookie = CookieManager.getInstance().getCookie("https://shop-api.example");
        if (TextUtils.isEmpty(cookie)) {
            return "";
        }
        String result = "";
        String[] cookies = cookie.split(";");
        for (String c : cookies) {
            if (c.contains(key)) {
                result = c.split("=")[1];
                break;
            }
        }
        return result;
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
        // Setting the flag keeps the resume that follows a cancelled pick from reloading the page.
        onSelectFileCallback = true;
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
        onSelectFileCallback = true;
        // A failed pick answers the chooser with null, as a cancel does, so the page can open it
        // again.
        if (mUploadMessageArray != null) {
            mUploadMessageArray.onReceiveValue(null);
            mUploadMessageArray = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    @Override
    public void takeSuccess(TResult result) {
        // Passes the picked images on to showImg, which answers the file chooser.
        super.takeSuccess(result);
        showImg(result.getImages());
    }

    private void showImg(ArrayList<TImage> list) {
        // Only the first picked image is returned, as its compressed path prefixed with "file:".
        // For example "/x/1.jpg" becomes "file:/x/1.jpg". The callback matching the API level is
        // answered and then cleared.
        onSelectFileCallback = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] uriArray = new Uri[1];
            uriArray[0] = Uri.parse("file:" + list.get(0).getCompressPath());
            if (mUploadMessageArray != null) {
                mUploadMessageArray.onReceiveValue(uriArray);
                mUploadMessageArray = null;
            }
        } else {
            if (mUploadMessage != null) {
                Uri uri = Uri.parse("file:" + list.get(0).getCompressPath());
                mUploadMessage.onReceiveValue(uri);
                mUploadMessage = null;
            }
        }
    }

    public void onClick(TakePhoto takePhoto) {
        // Builds a time-named JPEG path under the temp folder of external storage and creates its
        // parent folders if needed. Compression and options are set before the gallery picker
        // opens, so they apply to this pick.
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        Uri imageUri = Uri.fromFile(file);
        // 设置压缩
        configCompress(takePhoto);
        configTakePhotoOption(takePhoto);
        // 选择相册
        takePhoto.onPickFromGallery();
    }

    private void configTakePhotoOption(TakePhoto takePhoto) {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        takePhoto.setTakePhotoOptions(builder.create());
    }

    private void configCompress(TakePhoto takePhoto) {
        // 400 * 1000 gives a 400,000-byte limit. The pixel limit is the larger of width and
        // height, 800 here. The raw file is not kept and no progress bar is shown.
        int maxSize = 400 * 1000;
        int width = 800;
        int height = 800;
        boolean showProgressBar = false;
        boolean enableRawFile = false;
        CompressConfig config;
        config = new CompressConfig.Builder()
                .setMaxSize(maxSize)
                .setMaxPixel(width >= height ? width : height)
                .enableReserveRaw(enableRawFile)
                .create();
        takePhoto.onEnableCompress(config, showProgressBar);
    }

    protected void getMediaVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVoice = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int currentSystem = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
        int currentRing = am.getStreamVolume(AudioManager.STREAM_RING);
        int currentMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int currentAlarm = am.getStreamVolume(AudioManager.STREAM_ALARM);
        int currentNotification = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        LogUtils.w(TAG, currentVoice + ":" + currentSystem + ":" + currentRing
                + ":" + currentMusic + ":" + currentAlarm + ":" + currentNotification + Build.BRAND);
        // The system stream is measured, except on the one listed brand, which uses the music
        // stream. Below 30 percent of the maximum a hint appears: with a maximum of 15 the
        // threshold is 4.5, so volume 4 shows it and 5 does not.
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        int streamVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
        if (Build.BRAND.equals("Meizu")) {
            maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        if (streamVolume < maxVolume * 0.3) {
            LogUtils.w(TAG, "<30%:" + maxVolume + ":" + streamVolume);
            // The land flag picks which of the two low-volume messages is shown. mHintDialog is
            // replaced on every low reading.
            if (Application.isLand) {
                mHintDialog = CommonDialog.createHintDialog2(BaseActivity.this,
                        getString(R.string.volume_low_adjust_equipment_volume),
                        getString(R.string.good), BaseActivity.this);
            } else {
                mHintDialog = CommonDialog.createHintDialog2(BaseActivity.this,
                        getString(R.string.volume_low_adjust_phone_volume),
                        getString(R.string.good), BaseActivity.this);
            }
            if (!mHintDialog.isShowing() && !isFinishing()) {
                mHintDialog.show();
            }
        } else {
            LogUtils.w(TAG, ">30%:" + maxVolume + ":" + streamVolume);
        }
    }

    @Override
    public void cancel() {
        if (mHintDialog != null && mHintDialog.isShowing()) {
            mHintDialog.dismiss();
        }
        if (mNoticeDialog != null && mNoticeDialog.isShowing()) {
            mNoticeDialog.dismiss();
        }
    }

    /**
     * 当天第一次使用WIFI
     */
    public void networkTypeCheck() {
        // Runs on every resume, but only when the land flag is set. It acts once per calendar day,
        // keyed by the yyyy-MM-dd date. The Wi-Fi advice dialog appears only on Wi-Fi, and the
        // date is stored either way, so one check happens per day.
        if (Application.isLand) {
            String networkTypeRemind = mCache.getAsString("type_date");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String date = sdf.format(new Date());
            if (networkTypeRemind == null || !networkTypeRemind.equals(date)) {
                if (NetStateUtils.hasWifiConnection(BaseActivity.this)) {
                    if (mNetworkTypeCheckDialog == null) {
                        mNetworkTypeCheckDialog = CommonDialog.createNetworkTypeCheckDialog(BaseActivity.this,
                                getString(R.string.recommended_network_connection_unstable),
                                getString(R.string.iknow), BaseActivity.this);
                    }
                    if (!mNetworkTypeCheckDialog.isShowing() && !isFinishing()) {
                        mNetworkTypeCheckDialog.show();
                    }
                }
                mCache.put("type_date", date);
            }
        }
    }

    @Override
    public void know() {
        if (mNetworkTypeCheckDialog != null && mNetworkTypeCheckDialog.isShowing()) {
            mNetworkTypeCheckDialog.dismiss();
        }
    }

    public void networkStateCheck() {
        // Runs only with the land flag set and the push service offline. The day has three slots:
        // hours 0 to 9 use hinted_M, 10 to 14 hinted_N, and 15 to 23 hinted_E, so 12:00 falls in
        // hinted_N.
        if (Application.isLand && !DemoIntentService.isOnline) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("HH");
            int hour = Integer.parseInt(sdf1.format(new Date()));
            String hinted;
            if (hour < 10) {
                hinted = mCache.getAsString("hinted_M");
            } else if (hour < 15) {
                hinted = mCache.getAsString("hinted_N");
            } else {
                hinted = mCache.getAsString("hinted_E");
            }
            String remind = mCache.getAsString("isHint");
            // When the slot flag is already set, the dialog appears only if the user has not
            // stored isHint as "true". When it is missing or "false", the dialog appears
            // regardless. Both paths then set the slot flag to "true".
            if (hinted != null && !hinted.equals("false")) {
                if (remind == null || !remind.equals("true")) {
                    if (mNetworkStateCheckDialog == null) {
                        mNetworkStateCheckDialog = CommonDialog.createNetworkStateCheckDialog(BaseActivity.this,
                                getString(R.string.iknow), BaseActivity.this);
                    }
                    if (!mNetworkStateCheckDialog.isShowing() && !isFinishing()) {
                        mNetworkStateCheckDialog.show();
                    }
                    if (hour < 10) {
                        mCache.put("hinted_M", "true");
                    } else if (hour < 15) {
                        mCache.put("hinted_N", "true");
                    } else {
                        mCache.put("hinted_E", "true");
                    }
                }
            } else {
                if (mNetworkStateCheckDialog == null) {
                    mNetworkStateCheckDialog = CommonDialog.createNetworkStateCheckDialog(BaseActivity.this,
                            getString(R.string.iknow), BaseActivity.this);
                }
                if (!mNetworkStateCheckDialog.isShowing() && !isFinishing()) {
                    mNetworkStateCheckDialog.show();
                }
                if (hour < 10) {
                    mCache.put("hinted_M", "true");
                } else if (hour < 15) {
                    mCache.put("hinted_N", "true");
                } else {
                    mCache.put("hinted_E", "true");
                }
            }
        }
    }

    @Override
    public void putHint(boolean isHint) {
        if (mNetworkStateCheckDialog != null && mNetworkStateCheckDialog.isShowing()) {
            mNetworkStateCheckDialog.dismiss();
        }
        if (isHint) {
            mCache.put("isHint", "true");
        } else {
            mCache.put("isHint", "false");
        }
    }
}
