/*
 * Drives the app's web pages through Robolectric by feeding URLs and errors to the session
 * WebView's client, then checking which screen or system intent each one starts. Every
 * EmptyActivity gets its WebView from TurbolinksSession.getDefault, so one WebView moves from page
 * to page, and the tests check which view it is attached to and which URL it last loaded. The
 * click, open and back helpers stand in for a user, while request and response build the minimal
 * WebView inputs. latest is called before an action to clear earlier starts, so the intent read
 * afterwards is the one that action started.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

import cn.valrano.shop.networkprinter.NetworkPrintActivity;

/** The web pages, their links, errors and back key, and the external page screen. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppHarness {

    /**
     * Base of every shop URL the tests click; the expected intentUrl extras and loaded URLs are
     * built from it, so it has to match the root the app routes on.
     */
    private static final String ROOT = "https://shop.example";
    /**
     * Orders page with the stage query; the printer configs link passes it on as intentUrl, and a
     * retry after a load error reloads it.
     */
    private static final String ORDERS = ROOT + "/merchant/orders?stage=android_root";

    @Test
    public void ordersPageRoutesEachKindOfLink() throws Exception {
        EmptyActivity page = ordersPage();
        WebView web = TurbolinksSession.getDefault(page).getWebView();
        // The shared session WebView sits inside this page's turbolinks view; the last check of
        // this test sees it moved into the next page.
        assertSame(page.findViewById(R.id.empty_turbolinks_view), web.getParent());

        // An order detail opens another EmptyActivity carrying the URL and "visible", while the
        // dashboard and setting pages get "gone".
        Intent detail = click(page, ROOT + "/merchant/orders/20240501001");
        assertEquals(EmptyActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ROOT + "/merchant/orders/20240501001", detail.getStringExtra("intentUrl"));
        assertEquals("visible", detail.getStringExtra("visible"));
        assertEquals("gone", click(page, ROOT + "/merchant/dashboard").getStringExtra("visible"));
        Intent setting = click(page, ROOT + "/merchant/setting");
        assertEquals("gone", setting.getStringExtra("visible"));
        // Following the setting link also runs script on the WebView that mentions
        // usb_printer_status.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("usb_printer_status"));

        // Desk edit pages also open EmptyActivity, but without any "visible" extra.
        Intent desk = click(page, ROOT + "/merchant/desks/12/edit");
        assertEquals(EmptyActivity.class.getName(), desk.getComponent().getClassName());
        assertEquals(ROOT + "/merchant/desks/12/edit", desk.getStringExtra("intentUrl"));
        assertNull(desk.getStringExtra("visible"));

        // The printer configs link opens PrintManagerActivity and passes the orders URL, not the
        // clicked one, as intentUrl.
        Intent printers = click(page, ROOT + "/merchant/printer_configs");
        assertEquals(PrintManagerActivity.class.getName(), printers.getComponent().getClassName());
        assertEquals(ORDERS, printers.getStringExtra("intentUrl"));

        // These two wechat paths under ROOT and a foreign host all become an implicit ACTION_VIEW
        // with no component, left for the system to resolve.
        for (String url : new String[] {ROOT + "/wechat/index", ROOT + "/wechat/design_market", "https://other.example/help"}) {
            Intent system = click(page, url);
            assertEquals(Intent.ACTION_VIEW, system.getAction());
            assertNull(system.getComponent());
            assertEquals(Uri.parse(url), system.getData());
        }
        // The h5.ele.me host is kept in the app and goes to WebViewActivity.
        Intent ele = click(page, "https://h5.ele.me/shop/1");
        assertEquals(WebViewActivity.class.getName(), ele.getComponent().getClassName());
        assertEquals("https://h5.ele.me/shop/1", ele.getStringExtra("intentUrl"));

        // The linked page opens in a new EmptyActivity, which visits it through the same session.
        EmptyActivity next = open(detail);
        assertEquals(ROOT + "/merchant/orders/20240501001", shadowOf(web).getLastLoadedUrl());
        assertSame(next.findViewById(R.id.empty_turbolinks_view), web.getParent());
    }

    @Test
    public void unauthorizedVisitsSignInAndLoadErrorIsRetried() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.login_button).performClick();
        ActivityController<EmptyActivity> controller = follow(login, EmptyActivity.class);
        EmptyActivity page = controller.get();
        WebView web = TurbolinksSession.getDefault(page).getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Clears earlier starts, so the null that follows proves a 500 error starts nothing.
        latest(page);
        client.onReceivedHttpError(web, request(ORDERS), response(500));
        assertNull(latest(page));
        // A 401 instead starts a sign-in EmptyActivity at /users/new.
        client.onReceivedHttpError(web, request(ORDERS), response(401));
        Intent signIn = latest(page);
        assertEquals(EmptyActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(ROOT + "/users/new", signIn.getStringExtra("intentUrl"));

        // Back from a printer screen the page is kept; then a load fails and the user retries.
        page.newPrinter("network");
        assertEquals(NetworkPrintActivity.class.getName(), latest(page).getComponent().getClassName());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", ORDERS);
        Intent error = latest(page);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        // The page is paused and stopped as if covered by the error screen; loading about:blank
        // means the later URL check can only pass if the retry, once the page restarts and
        // resumes, loads ORDERS again.
        controller.pause().stop();
        ErrorActivity errorPage = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        web.loadUrl("about:blank");
        errorPage.findViewById(R.id.error_retry_btn).performClick();
        // Retry finishes the error screen, handing control back to the stopped page.
        assertTrue(errorPage.isFinishing());
        controller.restart().resume();
        assertEquals(ORDERS, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backKeyWorksByPage() throws Exception {
        EmptyActivity orders = ordersPage();
        WebView web = TurbolinksSession.getDefault(orders).getWebView();

        // A top-level page goes to the launcher and stays.
        EmptyActivity top = open(click(orders, ROOT + "/merchant/orders"));
        // After back the top page stays unfinished and a HOME intent is started instead.
        back(top);
        Intent home = latest(top);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(top.isFinishing());

        // A printer config page goes to the printer manager on the settings page.
        EmptyActivity config = open(click(orders, ROOT + "/merchant/printer_configs/1/edit"));
        back(config);
        Intent manager = latest(config);
        assertEquals(PrintManagerActivity.class.getName(), manager.getComponent().getClassName());
        assertEquals(ROOT + "/merchant/setting", manager.getStringExtra("intentUrl"));

        // The desks list visits the dashboard.
        EmptyActivity desks = open(click(orders, ROOT + "/merchant/desks?channel=&shop_no=S0001"));
        back(desks);
        // The dashboard is loaded into the shared WebView; no new screen is started and the desks
        // page stays open.
        assertEquals(ROOT + "/merchant/dashboard", shadowOf(web).getLastLoadedUrl());
        assertFalse(desks.isFinishing());

        // Signing out opens the login screen.
        EmptyActivity signout = open(click(orders, ROOT + "/merchant/signout"));
        back(signout);
        assertEquals(LoginActivity.class.getName(), latest(signout).getComponent().getClassName());

        // Any other page walks back through the WebView history.
        EmptyActivity detail = open(click(orders, ROOT + "/merchant/orders/20240501001"));
        // Two history entries give goBack a page to return to, so back lands on the orders list
        // and the page's location field follows it.
        shadowOf(web).pushEntryToHistory(ROOT + "/merchant/orders");
        shadowOf(web).pushEntryToHistory(ROOT + "/merchant/orders/20240501001");
        back(detail);
        assertEquals(ROOT + "/merchant/orders", web.getOriginalUrl());
        assertEquals(ROOT + "/merchant/orders", detail.location);
        assertFalse(detail.isFinishing());
    }

    @Test
    public void externalPageRoutesShopLinksBack() throws Exception {
        EmptyActivity orders = ordersPage();
        Intent ele = click(orders, "https://h5.ele.me/shop/1");
        // Built from the ele intent, WebViewActivity loads that URL with JavaScript enabled.
        WebViewActivity external = Robolectric.buildActivity(WebViewActivity.class, ele).setup().get();
        WebView web = external.findViewById(R.id.activity_main_webview);
        assertEquals("https://h5.ele.me/shop/1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        WebViewClient client = shadowOf(web).getWebViewClient();
        latest(external);
        // A shop URL starts EmptyActivity but returns false, while a foreign URL returns true and
        // starts an implicit ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(web, request(ROOT + "/merchant/orders/20240501001")));
        Intent shop = latest(external);
        assertEquals(EmptyActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(ROOT + "/merchant/orders/20240501001", shop.getStringExtra("intentUrl"));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://pay.example/checkout")));
        Intent system = latest(external);
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals(Uri.parse("https://pay.example/checkout"), system.getData());

        // Opening the shop intent loads its URL in the default session WebView, which the external
        // screen's context resolves to as well.
        open(shop);
        assertEquals(ROOT + "/merchant/orders/20240501001",
                shadowOf(TurbolinksSession.getDefault(external).getWebView()).getLastLoadedUrl());
    }

    /** The page follows a link: the session's client proposes it to the page, which starts its screen. */
    private Intent click(Activity page, String url) {
        WebView web = TurbolinksSession.getDefault(page).getWebView();
        latest(page);
        // The session client must claim the URL (return true) and start something; a null intent
        // fails with the URL in the message.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url)));
        Intent started = latest(page);
        assertTrue("nothing started for " + url, started != null);
        return started;
    }

    /** Opens the page the intent asks for; what it starts on opening (permission requests) is dropped. */
    private static EmptyActivity open(Intent intent) {
        EmptyActivity page = Robolectric.buildActivity(EmptyActivity.class, intent).setup().get();
        latest(page);
        return page;
    }

    private static void back(Activity activity) {
        // Sends a full press, the down event and then the up event, as a real key does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * HTML response with the given status, no headers and a null body, which is all
     * onReceivedHttpError needs to read the status.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "status " + status,
                Collections.<String, String>emptyMap(), null);
    }

    /**
     * Stub main-frame GET request with a user gesture and no redirect; only the URL varies.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void aLinkNoInstalledAppOpensLeavesBothScreensRunning() throws Exception {
        EmptyActivity orders = ordersPage();
        WebViewActivity external = Robolectric.buildActivity(WebViewActivity.class, click(orders, "https://h5.ele.me/shop/1"))
                .setup().get();
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent; both clients still claim the nosuchapp link, and no start is
        // recorded on either screen.
        shadowOf(orders.getApplication()).checkActivities(true);
        WebView web = TurbolinksSession.getDefault(orders).getWebView();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("nosuchapp://open")));
        WebView page = external.findViewById(R.id.activity_main_webview);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("nosuchapp://open")));
        assertNull(latest(orders));
        assertNull(latest(external));
    }
}
