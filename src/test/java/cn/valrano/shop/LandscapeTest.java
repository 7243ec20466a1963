/*
 * Runs the app with the landscape qualifier and checks that the printer manager and each printer
 * setting screen carry the side bar. It also checks that the side bar's buttons start the orders
 * page or the settings page with the matching URL in the `intentUrl` extra.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.valrano.shop.bluetoothprinter.BluetoothPrinterActivity;
import cn.valrano.shop.gprsprinter.GPRSPrinterActivity;
import cn.valrano.shop.networkprinter.NetworkPrintActivity;

/** A counter terminal: the app starts in landscape and every screen takes its side bar layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LandscapeTest extends AppHarness {

    @Test
    public void terminalScreensHostTheSideBarThatMovesBetweenThem() throws Exception {
        // The landscape qualifier must already have set the app-wide flag by the time the first
        // page opens.
        assertTrue(Application.isLand);
        EmptyActivity page = ordersPage();

        page.findViewById(R.id.sidebar_printer_fly).performClick();
        PrintManagerActivity manager = follow(page, PrintManagerActivity.class).get();
        latest(manager);
        manager.findViewById(R.id.sidebar_order_fly).performClick();
        // The orders button starts `EmptyActivity` rather than a separate orders screen, and the
        // page it shows is chosen by its URL extra.
        Intent orders = latest(manager);
        assertEquals(EmptyActivity.class.getName(), orders.getComponent().getClassName());
        // The expected URL is built from the `root_url` string resource, so it follows whatever
        // host the build configures.
        assertEquals(page.getString(R.string.root_url) + "/merchant/orders", orders.getStringExtra("intentUrl"));

        // Each screen is built directly in "new" mode through its intent extra, without going
        // through the page.
        for (Class<? extends Activity> screen : new Class[]{UsbPrintSettingAcitivy.class,
                BluetoothPrinterActivity.class, NetworkPrintActivity.class, GPRSPrinterActivity.class}) {
            Activity setting = Robolectric.buildActivity(screen, new Intent().putExtra("new_edit", "new"))
                    .setup().get();
            // The message is the screen's simple name, so a failure names the screen that lacks
            // the side bar.
            assertNotNull(screen.getSimpleName(), setting.findViewById(R.id.sidebar_other_fly));
            setting.findViewById(R.id.sidebar_other_fly).performClick();
            // The settings button on each setting screen must start a page on the
            // `/merchant/setting` path.
            assertEquals(page.getString(R.string.root_url) + "/merchant/setting",
                    latest(setting).getStringExtra("intentUrl"));
        }
    }
}
