/*
 * Tests USB ticket printing through the Printers USB helper and the test shop server. The first
 * test attaches a new printer, reports it, sets it up from the page, test-prints and prints an
 * order. The second unplugs a configured printer, checks the failed print and deletes it. The
 * third prints to the configured printer while another USB device is listed first. The app works
 * on background threads, so each effect is awaited with waitFor, on bytes at the printer, the
 * server's recorded state, or the shared CacheArrayList config map and connected and disconnected
 * lists.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.List;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.utils.FileUtils;
import stubs.host.Printers;

@RunWith(RobolectricTestRunner.class)
public class UsbPrinterTest extends AppHarness {

    @Test
    public void attachedUsbPrinterIsReportedConnectedTestPrintedAndPrintsOrders() throws Exception {
        startPrinterServices();
        EmptyActivity page = ordersPage();
        // The config map must be non-empty before the attach, so the unknown-printer report below
        // is made after the server's configs have loaded.
        waitFor("configs synced", () -> !CacheArrayList.getmServerMap().isEmpty());
        UsbDevice device = Printers.attachUsbPrinter("POS-80");
        // Android broadcasts the attach and opens the activity that filters for it.
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(attached);
        // Robolectric doesn't start the activity that filters for the attach, so it is built here
        // from the same intent, and it must finish at once after setup.
        assertTrue(Robolectric.buildActivity(USBStartActivity.class, attached).setup().get().isFinishing());
        // The server must hold a report for the device with product name POS-80, VID "1155" and
        // class "Printer"; all three are compared as strings.
        waitFor("unknown printer report", () -> server.state().getJSONArray("unknown_printers").stream()
                .map(JSONObject.class::cast).anyMatch(report -> "POS-80".equals(report.getString("ProductName"))
                        && "1155".equals(report.getString("VID")) && "Printer".equals(report.getString("Class"))));

        page.newPrinter("usb");
        UsbPrintSettingAcitivy screen = follow(page, UsbPrintSettingAcitivy.class).get();
        waitFor("first-connect page", () -> usbText().contains("USB打印机连接正常"));
        assertTrue(usbText().contains("打印机编号：POS-80"));
        assertEquals("已连接", ((TextView) screen.findViewById(R.id.con_status_text)).getText().toString());
        WebView webView = TurbolinksSession.getDefault(page).getWebView();
        // The whole script is compared, so status '3' has to be written to local storage with
        // exactly this quoting.
        assertEquals("window.localStorage.setItem('usb_printer_status','3');", shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(newPrinterAnnounced("usb", "print.sn", "POS-80"));

        screen.findViewById(R.id.print_test).performClick();
        waitFor("test page", () -> usbText().contains("Printer test page"));
        screen.findViewById(R.id.disconnect_txt).performClick();
        // Disconnect only opens a CustomDialog that is never confirmed here, which is why the same
        // printer can still print the order below.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());

        // The page adds the config for the new printer; its orders print on it.
        String no = server.addPrinterConfig("前台USB", "front_desk", "usb", "POS-80", null);
        // The UUID is only readable once the device has registered, and that UUID is what the
        // server is told is the main printing device.
        waitFor("device registered", () -> FileUtils.readUUID() != null);
        server.setMainPrintingDevice(FileUtils.readUUID());
        page.print("20240501001", no, "");
        // usbText decodes every byte received so far, so this is a substring match on the
        // bracketed config name followed by the order-number line.
        waitFor("ticket at the printer", () -> usbText().contains("【前台USB】\n订单号: 20240501001\n"));
        waitFor("printed report", () -> reported("20240501001", no));
    }

    @Test
    public void unpluggedUsbPrinterShowsUnconnectedFailsToPrintAndIsDeleted() throws Exception {
        UsbDevice device = Printers.attachUsbPrinter("POS-80");
        String no = server.addPrinterConfig("前台USB", "front_desk", "usb", "POS-80", null);
        EmptyActivity page = mainDevicePage();
        page.editPrinter("usb", "前台USB", "POS-80", "POS-80");
        UsbPrintSettingAcitivy screen = follow(page, UsbPrintSettingAcitivy.class).get();
        assertEquals("已连接", ((TextView) screen.findViewById(R.id.con_status_text)).getText().toString());

        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The device leaves the shadow UsbManager's list before the detach broadcast, so
        // enumeration and event agree.
        shadowOf(usb).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        waitFor("printer disconnected", () -> listed(CacheArrayList.getmDisConnectedList()));
        assertEquals("未连接", ((TextView) screen.findViewById(R.id.con_status_text)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.print_test).getVisibility());

        page.print("20240501001", no, "");
        waitFor("failure hint", () -> ShadowToast.showedToast("前台USB打印失败！无法连接到打印机"));
        // A failed print must send no bytes to the printer and must not be reported as printed.
        assertEquals(0, Printers.usbReceived().length);
        assertFalse(reported("20240501001", no));

        // The page deletes the config and the printer; the next sync doesn't bring it back.
        server.reset();
        page.removePrinter("usb", "前台USB", "POS-80");
        waitFor("printer deleted", () -> !listed(CacheArrayList.getmDisConnectedList()));
        page.pushBind("alias-1", server.shopNo());
        // Waiting until POS-80 is gone from the synced map, then idling the main looper, lets
        // posted list updates land before both lists are checked.
        waitFor("configs synced", () -> !CacheArrayList.getmServerMap().containsKey("POS-80"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(listed(CacheArrayList.getmDisConnectedList()) || listed(CacheArrayList.getmConnectedlist()));
    }

    /** The orders page on the shop's main device, once the configured USB printer is connected. */
    private EmptyActivity mainDevicePage() throws Exception {
        startPrinterServices();
        EmptyActivity page = ordersPage();
        waitFor("configured printer connected", () -> listed(CacheArrayList.getmConnectedlist()));
        waitFor("device registered", () -> FileUtils.readUUID() != null);
        server.setMainPrintingDevice(FileUtils.readUUID());
        return page;
    }

    private static boolean listed(List<PrintTypeItem> list) {
        // An entry counts if either its alias or its device name matches, so a half-removed
        // printer still counts as listed.
        return list.stream().anyMatch(item -> "前台USB".equals(item.getAlias()) || "POS-80".equals(item.getDevice()));
    }

    private static String usbText() {
        // Tickets are GBK-encoded; decoding them in another charset would garble the Chinese text
        // the tests search for.
        return Printers.usbReceivedText(Charset.forName("GBK"));
    }

    @Test
    public void ordersPrintOnTheConfiguredPrinterWhenAnotherUsbDeviceIsListedFirst() throws Exception {
        UsbDevice scanner = Printers.attachUsbScanner("/dev/bus/usb/001/006");
        Printers.attachUsbPrinter("POS-80");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The assertion proves the scanner comes first in the device list, so the test really
        // covers a printer that isn't the first USB device.
        assertEquals(scanner, usb.getDeviceList().values().iterator().next());
        String no = server.addPrinterConfig("前台USB", "front_desk", "usb", "POS-80", null);
        EmptyActivity page = mainDevicePage();

        page.print("20240501001", no, "");
        waitFor("ticket at the printer", () -> usbText().contains("【前台USB】\n订单号: 20240501001\n"));
        waitFor("printed report", () -> reported("20240501001", no));
    }
}
