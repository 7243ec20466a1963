/*
 * Shows the page named by the intentUrl extra in a WebView with JavaScript on, and Back steps
 * through the page history before it leaves the screen. Links under the app's root URL open a new
 * EmptyActivity with that URL, and any other link goes to whatever app handles ACTION_VIEW.
 */
package cn.valrano.shop;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends AppCompatActivity {
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_webview);
        Intent intent = getIntent();
        String url = intent.getStringExtra("intentUrl");

        mWebView = (WebView) findViewById(R.id.activity_main_webview);
        mWebView.setWebViewClient(new HuopuAppWebViewClient());

        // 启用javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 监听返回--能后退则后退，否则交给系统
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()){
            mWebView.goBack();
        } else{
            super.onBackPressed();
        }
    }


    public class HuopuAppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false here lets this WebView load the link as well as start EmptyActivity,
            // while returning true below leaves the current page unchanged.
            if (url.startsWith(getString(R.string.root_url))){
                Intent emptyIntent = new Intent(view.getContext(), EmptyActivity.class);
                emptyIntent.putExtra("intentUrl", url);
                view.getContext().startActivity(emptyIntent);
                return false;
            }else {//否则系统处理
                // Otherwise allow the OS to handle it
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link, so it is dropped and the page stays.
                }
                return true;
            }


        }
    }
}
