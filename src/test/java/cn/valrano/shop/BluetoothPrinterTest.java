/*
 * Robolectric tests of Bluetooth printing, driven through the orders page and the Bluetooth
 * printer screen, against the harness's shop server and printers bonded through the Printers
 * helper. Each test first syncs the printer configs through syncedPage. It then checks what the
 * screen shows, what text reached the printer as GBK, which toasts appeared and whether the server
 * recorded the print. The cases are a bonded printer that connects, no bonded printer, a printer
 * switched off during an order, and a second printer bonded while one is already connected.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.Arrays;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintService;
import cn.valrano.shop.bluetoothprinter.BluetoothPrinterActivity;
import cn.valrano.shop.utils.FileUtils;
import stubs.host.Printers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest extends AppHarness {

    @Test
    public void bondedPrinterConnectsOnItsScreenTestPrintsAndPrintsOrders() throws Exception {
        EmptyActivity page = syncedPage();
        // The printer is bonded only after the services have started. Opening the screen is
        // expected to connect it, print the first-connect page and broadcast the add.new.printer
        // announcement checked below.
        Printers.bondBluetoothPrinter("BT-58");
        page.newPrinter("bluetooth");
        BluetoothPrinterActivity screen = follow(page, BluetoothPrinterActivity.class).get();
        waitFor("shown connected", () -> "已连接".equals(status(screen)));
        waitFor("first-connect page", () -> btText().contains("打印机编号：BT-58"));
        assertTrue(btText().contains("蓝牙打印机连接正常"));
        assertTrue(newPrinterAnnounced("bluetooth", "print.sn", "BT-58"));

        screen.findViewById(R.id.print_test).performClick();
        waitFor("test page", () -> btText().contains("Printer test page"));
        screen.findViewById(R.id.disconnect_txt).performClick();
        // Tapping disconnect only opens a confirmation dialog, which is never confirmed, so the
        // printer stays connected for the order below.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());

        String no = server.addPrinterConfig("后厨蓝牙", "kitchen", "bluetooth", "BT-58", null);
        // The test makes the server name this device, by its stored UUID, as the main printing
        // device before asking for a print.
        server.setMainPrintingDevice(FileUtils.readUUID());
        page.print("20240501002", no, "");
        // The ticket is expected to start with the config name in brackets, with the order number
        // on the next line.
        waitFor("ticket at the printer", () -> btText().contains("【后厨蓝牙】\n订单号: 20240501002\n"));
        waitFor("printed report", () -> reported("20240501002", no));
    }

    @Test
    public void withoutABondedPrinterTheScreenShowsUnconnectedAndOrdersFail() throws Exception {
        // The adapter is on but nothing is bonded, so the screen cannot reach BT-58.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String no = server.addPrinterConfig("后厨蓝牙", "kitchen", "bluetooth", "BT-58", null);
        EmptyActivity page = syncedPage();
        server.setMainPrintingDevice(FileUtils.readUUID());
        page.editPrinter("bluetooth", "后厨蓝牙", "BT-58", "BT-58");
        BluetoothPrinterActivity screen = follow(page, BluetoothPrinterActivity.class).get();
        waitFor("shown unconnected", () -> "未连接".equals(status(screen)));
        assertEquals(View.GONE, screen.findViewById(R.id.print_test).getVisibility());
        // The hint toast shows while the screen opens, before any order is printed.
        assertTrue(ShadowToast.showedToast("打印机无法连接，请检查设置项或重启蓝牙打印机"));

        page.print("20240501002", no, "");
        waitFor("failure hint", () -> ShadowToast.showedToast("后厨蓝牙打印失败，无法连接到打印机！"));
        // No bytes at all may reach the Bluetooth printer, and the server must hold no printed
        // report.
        assertEquals(0, Printers.bluetoothReceived().length);
        assertFalse(reported("20240501002", no));
    }

    /** The orders page once the printer configs are synced and the services have tried them. */
    private EmptyActivity syncedPage() throws Exception {
        startPrinterServices();
        EmptyActivity page = ordersPage();
        // Config sync and device registration finish on worker threads. The final idle runs the
        // main-thread work they posted.
        waitFor("configs synced", () -> !CacheArrayList.getmServerMap().isEmpty());
        waitFor("device registered", () -> FileUtils.readUUID() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static String status(BluetoothPrinterActivity screen) {
        return ((TextView) screen.findViewById(R.id.con_status_text)).getText().toString();
    }

    private static String btText() {
        // The received bytes are decoded as GBK, the encoding the tickets are checked in.
        return Printers.bluetoothReceivedText(Charset.forName("GBK"));
    }

    @Test
    public void printerSwitchedOffDuringAnOrderIsNoLongerTakenAsConnected() throws Exception {
        BluetoothDevice device = Printers.bondBluetoothPrinter("BT-58");
        String no = server.addPrinterConfig("后厨蓝牙", "kitchen", "bluetooth", "BT-58", null);
        EmptyActivity page = syncedPage();
        // The test waits until no connect thread runs, so the connected flag is final before the
        // printer goes off.
        waitFor("printer connected", () -> BluetoothPrintService.ismIsConnection() && !connecting());
        server.setMainPrintingDevice(FileUtils.readUUID());

        // The printer goes off while the service still counts it as connected. The failed order
        // must then clear the connected flag.
        Printers.switchOffBluetoothPrinter(device);
        page.print("20240501002", no, "");
        waitFor("failure hint", () -> ShadowToast.showedToast("后厨蓝牙打印失败，无法连接到打印机！"));
        assertFalse(BluetoothPrintService.ismIsConnection());
        assertFalse(reported("20240501002", no));
    }

    @Test
    public void printerAddedWhileAnotherIsConnectedIsConnectedAndAnnounced() throws Exception {
        Printers.bondBluetoothPrinter("BT-58");
        server.addPrinterConfig("后厨蓝牙", "kitchen", "bluetooth", "BT-58", null);
        EmptyActivity page = syncedPage();
        waitFor("printer connected", () -> BluetoothPrintService.ismIsConnection() && !connecting());
        // The new printer is the first bonded device the service tries.
        BluetoothDevice added = Printers.bondBluetoothPrinter("BT-80", "00:11:22:33:44:02");
        // This assertion pins the iteration order the test relies on: BT-80 comes before BT-58
        // among the bonded devices.
        assertEquals(added, BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next());

        page.newPrinter("bluetooth");
        BluetoothPrinterActivity screen = follow(page, BluetoothPrinterActivity.class).get();
        waitFor("first-connect page", () -> btText().contains("打印机编号：BT-80"));
        assertTrue(newPrinterAnnounced("bluetooth", "print.sn", "BT-80"));
        waitFor("shown connected", () -> "已连接".equals(status(screen)));
    }

    /** Whether a connect thread of the Bluetooth service still runs. */
    private static boolean connecting() {
        // Any thread with a frame in BluetoothPrintService counts. Matching on the name prefix
        // also covers its inner classes, whose names extend it with $.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(BluetoothPrintService.class.getName())));
    }
}
