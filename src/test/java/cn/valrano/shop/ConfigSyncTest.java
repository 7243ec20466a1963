/*
 * Checks that one sync connects each printer type the shop has configured through its own service,
 * and that a later push bind with fewer configs disconnects the rest. Connected printers are read
 * from `CacheArrayList` as sorted "device config alias" strings.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.item.PrintTypeItem;
import stubs.host.Printers;

@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest extends AppHarness {

    @Test
    public void pushBindSyncsTheShopsPrintersAndEachServiceConnectsItsOwn() throws Exception {
        // The host stubs provide a USB and a Bluetooth printer before their configs are added, and
        // each returned config number goes into the expected strings.
        Printers.attachUsbPrinter("POS-80");
        Printers.bondBluetoothPrinter("BT-58");
        String usbNo = server.addPrinterConfig("前台USB", "front_desk", "usb", "POS-80", null);
        String btNo = server.addPrinterConfig("后厨蓝牙", "kitchen", "bluetooth", "BT-58", null);
        startPrinterServices();

        EmptyActivity page = ordersPage();
        // The third printer is the network printer with config number 1, which is already in the
        // server state without being added here.
        waitFor("three printers connected", () -> connected().size() == 3);
        assertEquals("[127.0.0.1 1 前台网络打印机, BT-58 " + btNo + " 后厨蓝牙, POS-80 " + usbNo + " 前台USB]",
                connected().toString());

        // The shop drops its USB and Bluetooth configs: the next sync keeps only the network printer.
        server.reset();
        // The bind after the reset starts a new sync against the reduced config list.
        page.pushBind("alias-1", server.shopNo());
        waitFor("only the network printer connected", () -> connected().size() == 1);
        assertEquals("[127.0.0.1 1 前台网络打印机]", connected().toString());
        // The server map is keyed by IP, so only the network printer's address remains.
        assertEquals("[127.0.0.1]", CacheArrayList.getmServerMap().keySet().toString());
    }

    private static Set<String> connected() {
        Set<String> printers = new TreeSet<>();
        for (PrintTypeItem item : CacheArrayList.getmConnectedlist()) {
            printers.add(item.getDevice() + " " + item.getPrinter_config_no() + " " + item.getAlias());
        }
        return printers;
    }
}
