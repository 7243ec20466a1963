/*
 * Entry screen of the app. onCreate picks a landscape or portrait layout from Application.isLand,
 * keeps the screen on and posts a notification the user cannot clear. If the WebView cookie store
 * holds a non-empty auth_token for the site, onCreate goes straight to EmptyActivity on the orders
 * page with "visible" set to "gone". The login button opens the same page without that extra. The
 * back key sends the user to the home screen instead of closing the activity.
 */
package cn.valrano.shop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import cn.valrano.shop.utils.LogUtils;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    final public static String TAG = "LoginActivity";
    View mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Application.isLand) {
            setContentView(R.layout.activity_login_land);
        } else {
            setContentView(R.layout.activity_login_port);
        }
        mLoginButton = findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // app 保持屏幕亮着状态

        setNotification();

        // LoginActivity is not finished after this, so it stays beneath EmptyActivity in the back
        // stack.
        if (!TextUtils.isEmpty(getCookie("auth_token"))) { // 如果cookie存在那么直接进入首页
            Intent intent = new Intent(LoginActivity.this, EmptyActivity.class);
            intent.putExtra("intentUrl","https://shop.example/merchant/orders?stage=android_root");
            intent.putExtra("visible","gone");
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button: // 跳转首页按钮
                Intent intent = new Intent(LoginActivity.this, EmptyActivity.class);
                intent.putExtra("intentUrl","https://shop.example/merchant/orders?stage=android_root");
                startActivity(intent);
                break;
            default:break;
        }
    }

    /**
     * The value comes from the CookieManager cookie string for the site, split on ";" and then on
     * "=". Example: "x=1; auth_token=abc" yields the segment " auth_token=abc", and parts[1] is
     * "abc". The result is "" when there are no cookies, no segment matches, or the matching
     * segment has no "=". A value that itself contains "=" is cut at that character.
     */
    private String getCookie(String cookieName) {
        String cookieValue = "";
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie("https://shop.example");
        LogUtils.w(TAG, "cookies="+cookie);

        if (TextUtils.isEmpty(cookie)) {
            return "";
        }
        String[] segments=cookie.split(";");
        for (String segment : segments ){
            // The match is a substring test, so the first segment whose name or value contains
            // cookieName is used, even if it belongs to a different cookie.
            if (segment.contains(cookieName)) {
                String[] parts = segment.split("=");
                if (parts.length > 1) {
                    cookieValue = parts[1];
                }
                break;
            }
        }
        LogUtils.w(TAG, "cookieName="+cookieName);
        return cookieValue;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 监听返回键的点击事件
                // Back is always consumed and only brings the home screen forward. The activity is
                // never finished.
                exit();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    // 创建常驻的通知
    private void setNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, LoginActivity.class);
        // Request code 0 and flags 0 make the tapped notification reopen LoginActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        Notification notification = new Notification.Builder(this.getApplicationContext())
                .setAutoCancel(false)
                .setContentTitle("火铺商家版")
                .setContentText(this.getText(R.string.notification_text))
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .build();
        // This assignment replaces whatever flags the builder set, leaving FLAG_NO_CLEAR as the
        // only flag.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // The fixed id 1 means every onCreate replaces the same notification instead of adding a
        // new one.
        manager.notify(1, notification);
    }
}
