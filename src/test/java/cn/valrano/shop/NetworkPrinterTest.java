package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.List;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.networkprinter.NetworkPrintActivity;
import cn.valrano.shop.networkprinter.NetworkPrintService;
import cn.valrano.shop.utils.FileUtils;
import stubs.host.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterTest extends AppHarness {

    @Test
    public void deletedPrinterIsAddedAgainByItsIpAndTestPrinted() throws Exception {
        EmptyActivity page = connectedPage();
        page.removePrinter("network", "前台网络打印机", "127.0.0.1");
        // Deletion must clear both the service's IP map and the cached connected list before the
        // printer is added again.
        waitFor("printer deleted", () -> !NetworkPrintService.mConnectedIpMap.containsKey("127.0.0.1")
                && !listed(CacheArrayList.getmConnectedlist()));

        page.newPrinter("network");
        NetworkPrintActivity screen = follow(page, NetworkPrintActivity.class).get();
        ((EditText) screen.findViewById(R.id.inputip_edittext)).setText("127.0.0.1");
        screen.findViewById(R.id.nextstep).performClick();
        waitFor("shown connected", () -> "已连接".equals(text(screen, R.id.con_status_text)));
        assertEquals("127.0.0.1", text(screen, R.id.ipaddress));
        // Connecting a new printer sends a first-connect page to it, with the IP shown as the
        // printer number.
        waitFor("first-connect page", () -> received().contains("网络打印机连接正常"));
        assertTrue(received().contains("打印机编号：127.0.0.1"));
        // The page must also be told of the new printer, with its type and IP.
        assertTrue(newPrinterAnnounced("network", "print.ipaddress", "127.0.0.1"));

        screen.findViewById(R.id.print_test).performClick();
        waitFor("test page", () -> received().contains("Printer test page"));
    }

    @Test
    public void switchedOffPrinterShowsTheFailureOnEditFailsOrdersAndReconnects() throws Exception {
        EmptyActivity page = connectedPage();
        // Makes this device the main printing device, so the later order print is attempted here
        // and not skipped.
        server.setMainPrintingDevice(FileUtils.readUUID());
        // Stops the stub so that the edit screen's connection attempt fails.
        printer.stop();
        page.editPrinter("network", "前台网络打印机", "127.0.0.1", "127.0.0.1");
        NetworkPrintActivity screen = follow(page, NetworkPrintActivity.class).get();
        waitFor("shown failed", () -> "连接失败".equals(text(screen, R.id.con_status_text)));
        assertEquals("127.0.0.1", text(screen, R.id.ipaddress));
        // A failed connection hides the test print button.
        assertEquals(View.GONE, screen.findViewById(R.id.print_test).getVisibility());
        assertTrue(ShadowToast.showedToast("打印机无法连接，请检查设置项或重启网络打印机"));

        // Prints an order on config number 1 while the printer is down, which should produce the
        // failure toast.
        page.print("20240501001", "1", "");
        waitFor("failure hint", () -> ShadowToast.showedToast("前台网络打印机打印失败，请检查网络是否正常连接！"));
        assertTrue(listed(CacheArrayList.getmDisConnectedList()));
        // A failed print is not reported as printed for that order and config.
        assertFalse(reported("20240501001", "1"));

        // Switched on again: the next sync reconnects it.
        NetworkPrinter.start();
        // A push bind starts a sync, and the sync reconnects the restarted printer.
        page.pushBind("alias-1", server.shopNo());
        waitFor("reconnected", () -> listed(CacheArrayList.getmConnectedlist()));
    }

    /** The orders page once the sync has connected the shop's network printer (127.0.0.1). */
    private EmptyActivity connectedPage() throws Exception {
        // The services must be running before the page opens, so the page's sync finds them.
        startPrinterServices();
        EmptyActivity page = ordersPage();
        waitFor("printer connected", () -> listed(CacheArrayList.getmConnectedlist()));
        // Tests that set the main printing device need the uuid the app registered.
        waitFor("device registered", () -> FileUtils.readUUID() != null);
        return page;
    }

    private static boolean listed(List<PrintTypeItem> list) {
        return list.stream().anyMatch(item -> "127.0.0.1".equals(item.getDevice()));
    }

    private static String text(NetworkPrintActivity screen, int id) {
        TextView view = screen.findViewById(id); // null until the status fragment is shown
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void theStatusScreenIsRestoredWhenTheActivityIsRecreated() throws Exception {
        EmptyActivity page = connectedPage();
        page.editPrinter("network", "前台网络打印机", "127.0.0.1", "127.0.0.1");
        ActivityController<NetworkPrintActivity> controller = follow(page, NetworkPrintActivity.class);
        // Waits on the IP text through `controller.get()` so that the check always reads the
        // current activity instance.
        waitFor("shown connected", () -> "127.0.0.1".equals(text(controller.get(), R.id.ipaddress)));
        controller.recreate();
        NetworkPrintActivity screen = controller.get();
        // The restored status fragment is the one shown, and it shows the service's report again.
        waitFor("shown connected again", () -> "127.0.0.1".equals(text(screen, R.id.ipaddress)));
        assertEquals("已连接", text(screen, R.id.con_status_text));
        // Clearing the stub's received data first makes the next match come from a print sent
        // after recreation.
        printer.clear();
        screen.findViewById(R.id.print_test).performClick();
        waitFor("test page", () -> received().contains("Printer test page"));
    }

    @Test
    public void printerAddedWithItsOwnPortGetsItsTestPageOnThatPort() throws Exception {
        // A second stub on its own free port; the `finally` block stops it even when a wait fails.
        NetworkPrinter ownPort = NetworkPrinter.startOnFreePort();
        try {
            EmptyActivity page = connectedPage();
            page.removePrinter("network", "前台网络打印机", "127.0.0.1");
            waitFor("printer deleted", () -> !NetworkPrintService.mConnectedIpMap.containsKey("127.0.0.1"));

            page.newPrinter("network");
            NetworkPrintActivity screen = follow(page, NetworkPrintActivity.class).get();
            ((EditText) screen.findViewById(R.id.inputip_edittext)).setText("127.0.0.2:" + ownPort.port());
            screen.findViewById(R.id.nextstep).performClick();
            waitFor("shown connected", () -> "已连接".equals(text(screen, R.id.con_status_text)));
            screen.findViewById(R.id.print_test).performClick();
            // The received bytes are decoded as GBK before the text is searched.
            waitFor("test page on its port", () -> ownPort.receivedText(Charset.forName("GBK")).contains("Printer test page"));

            // Marked unconnected, as a failed send leaves it; the reconnect goes to its own port.
            NetworkPrintService.mConnectedIpMap.put("127.0.0.2", false);
            // The reconnect broadcast names only the type and the host, so the service itself must
            // keep the port it was given.
            screen.sendBroadcast(new Intent("action.resconnect.print").putExtra("print.type", "network").putExtra("IP", "127.0.0.2"));
            // The service's map is keyed by host alone, and the wait ends once the entry turns
            // true.
            waitFor("reconnected on its port", () -> NetworkPrintService.mConnectedIpMap.get("127.0.0.2"));
        } finally {
            ownPort.stop();
        }
    }
}
