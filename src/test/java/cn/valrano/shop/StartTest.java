/*
 * Tests start-up in three steps. By the time the test runs, the USB, Bluetooth and network print
 * services must all have been started. Launch must leave one notification posted. The login button
 * must open the orders page, whose WebView loads the merchant orders URL with stage=android_root.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import cn.valrano.shop.bluetoothprinter.BluetoothPrintService;
import cn.valrano.shop.networkprinter.NetworkPrintService;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void startShowsLoginAndOpensTheOrdersPage() throws Exception {
        Set<String> services = new HashSet<>();
        Intent started;
        // getNextStartedService removes each recorded start as it returns it, so the loop drains
        // them all into a set; order and duplicates don't matter, only that each service is
        // present.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.contains(USBPrintService.class.getName()));
        assertTrue(services.contains(BluetoothPrintService.class.getName()));
        assertTrue(services.contains(NetworkPrintService.class.getName()));

        Activity login = launch();
        NotificationManager notifications = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected after launch, so an extra one posted at start fails
        // the test.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        login.findViewById(R.id.login_button).performClick();
        EmptyActivity page = follow(login, EmptyActivity.class).get();
        WebView webView = TurbolinksSession.getDefault(page).getWebView();
        assertEquals("https://shop.example/merchant/orders?stage=android_root", shadowOf(webView).getLastLoadedUrl());
    }
}
