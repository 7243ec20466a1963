// Stand-in for the Turbolinks Android library's TurbolinksSession: one WebView for the app,
// shown in the TurbolinksView of the current visit. Its WebViewClient reports page loads,
// followed links and errors to the TurbolinksAdapter.
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;

public class TurbolinksSession {

    private static final String TAG = "TurbolinksSession";

    private static TurbolinksSession defaultInstance;

    private final MutableContextWrapper webViewContext;

    private final WebView webView;

    private TurbolinksAdapter adapter;

    private TurbolinksView view;

    private boolean debugLoggingEnabled;

    private TurbolinksSession(Context context) {
        // The WebView starts on the application context; activity() moves it to the current
        // activity, which popups such as <select> need.
        webViewContext = new MutableContextWrapper(context);
        webView = new WebView(webViewContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new SessionClient());
    }

    public static TurbolinksSession getDefault(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new TurbolinksSession(context.getApplicationContext());
        }
        return defaultInstance;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setDebugLoggingEnabled(boolean enabled) {
        debugLoggingEnabled = enabled;
    }

    /**
     * The view has no pull-to-refresh, so only the disabled state exists.
     */
    public void setPullToRefreshEnabled(boolean enabled) {
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public TurbolinksSession activity(Activity activity) {
        webViewContext.setBaseContext(activity);
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        this.view = view;
        return this;
    }

    /**
     * Moves the WebView into the current view, out of the one it was in, and loads location.
     */
    public void visit(String location) {
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != view) {
            if (parent != null) {
                parent.removeView(webView);
            }
            view.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        log("visit " + location);
        webView.loadUrl(location);
    }

    /**
     * Calls function(args...) in the page. Each argument is written as JSON, so a string arrives
     * quoted and escaped.
     */
    public void runJavascript(String function, Object... args) {
        StringBuilder js = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(',');
            }
            js.append(JSON.toJSONString(args[i]));
        }
        js.append(')');
        log("runJavascript " + js);
        webView.evaluateJavascript(js.toString(), null);
    }

    private void log(String message) {
        if (debugLoggingEnabled) {
            Log.d(TAG, message);
        }
    }

    private class SessionClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            log("onPageFinished " + url);
            adapter.onPageFinished();
            adapter.visitCompleted();
        }

        /**
         * A server redirect of the page being loaded is followed in place; every other link the
         * page follows is proposed to the adapter instead of being loaded here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request.isRedirect()) {
                return false;
            }
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log("visitProposedToLocationWithAction " + url);
            adapter.visitProposedToLocationWithAction(url, "advance");
            return true;
        }

        /**
         * WebViewClient hands errors of the main frame, and only those, to this method.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            log("onReceivedError " + errorCode + " " + failingUrl);
            adapter.onReceivedError(errorCode);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                log("requestFailedWithStatusCode " + errorResponse.getStatusCode());
                adapter.requestFailedWithStatusCode(errorResponse.getStatusCode());
            }
        }
    }
}
