/*
 * Hosts the merchant web pages and decides what the hardware keys do on each of them. onCreate
 * keeps the screen on. Each onStart calls getMediaVolume two seconds later. Each onResume asks for
 * storage and phone-call permissions, and asks for camera permissions too when the current
 * location is a desk edit page. The back key is ignored if pressed again within one second. After
 * that, the current location decides whether back loads the dashboard, leaves for the home screen,
 * opens the printer manager or steps back in the web view history. EasyPermissions routes
 * permission results back into this activity.
 */
package cn.valrano.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.valrano.shop.utils.StringUtils;

import com.basecamp.turbolinks.TurbolinksView;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class EmptyActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Time of the last back press that was acted on, in milliseconds.
     */
    private long time;

    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;
    private static final int REQUEST_WRITE_EXTERNAL_PERMISSIONS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        initView();
        turbolinksView = findViewById(R.id.empty_turbolinks_view);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //app保持屏幕亮着
    }

    @Override
    protected void onStart() {
        // A Handler built with no Looper here uses the main thread's Looper. The volume read
        // therefore runs on the main thread two seconds after every onStart, including each return
        // to the foreground.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getMediaVolume();
            }
        }, 2000);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume. The hasPermissions check inside makes the call do nothing
        // once both permissions are granted.
        requestWriteExternalPermissions(); // 获取手机写入的权限
        if (location != null && location.contains("/merchant/desks/") && location.contains("/edit")) { // 检测到编辑桌位信息的界面时获取摄像头权限
            requestCodeQRCodePermissions();
        }
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 防止短时间内重复按返回键
            if (StringUtils.Companion.getSystemTimeMillis() - time > 1000) { // 两次按的时间间隔
                time = StringUtils.Companion.getSystemTimeMillis();
            } else {
                return true;
            }

            // 监听返回键的点击事件
            Log.d("BaseActivity", "back location1: " + location);
            // A null location or the desk list page with an empty channel reloads the dashboard in
            // place instead of leaving the activity.
            if (location == null || location.contains("desks?channel=&shop_no=")) { // 返回到首页
                location = getString(R.string.root_url) + "/merchant/dashboard";
                refreshView();
                return true;
            } else if (location.endsWith("/merchant/signin") || location.endsWith("/merchant/orders")
                    || location.endsWith("/merchant/dashboard") || location.endsWith("/merchant/desk_orders")
                    || location.endsWith("/merchant/orders/cancelled")|| location.endsWith("/merchant/setting")) {
                // exit only brings the home screen forward. This activity is not finished and
                // stays in the back stack.
                exit();
                return true;
            } else if (location.contains("merchant/signout")) {
                // This branch returns nothing itself, so after login() the key event still reaches
                // super.onKeyDown.
                login();
            } else if (location.contains("merchant/printer_configs") ) {
                Intent intent = new Intent(EmptyActivity.this, PrintManagerActivity.class);
                intent.putExtra("intentUrl", "https://shop.example/merchant/setting");
                startActivity(intent);
                return true;
            } else { // 加载了其他界面时可以返回
                // If there is no web view or no page to go back to, control falls through to
                // super.onKeyDown.
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                    location = mWebView.getOriginalUrl();
                    Log.d("BaseActivity", "back location2: " + location);
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // The volume keys are not consumed. After reading the volume, the event still passes
            // to the superclass.
            getMediaVolume();
            Log.d("BaseActivity", "音量减小");
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            getMediaVolume();
            Log.d("BaseActivity", "音量增大");
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied, and
        // rerun the annotated request method once every permission for that code is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) { // 当有一个以上的权限被拒绝时
        // A permission the user refused with "don't ask again" can only be changed in the system
        // settings, so a dialog leading there is shown. A plain refusal shows nothing and is asked
        // again on the next resume.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) { // 当用户点击拒绝并不在询问时
            new AppSettingsDialog.Builder(this)
                    .setRationale("没有该权限，此应用程序可能无法正常工作。打开应用设置界面以修改应用权限")
                    .setTitle("必需权限")
                    .build()
                    .show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * The annotation makes EasyPermissions call this method again after all the permissions for
     * this request code are granted. At that point hasPermissions is true and the method does
     * nothing.
     */
    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQRCodePermissions() {
        String[] perms = {android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "扫描二维码需要打开相机和散光灯的权限", REQUEST_CODE_QRCODE_PERMISSIONS, perms);
        }
    }

    @AfterPermissionGranted(REQUEST_WRITE_EXTERNAL_PERMISSIONS)
    private void requestWriteExternalPermissions() {
        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.CALL_PHONE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "应用需要写入文件和拨打电话的权限", REQUEST_WRITE_EXTERNAL_PERMISSIONS, perms);
        }
    }
}
