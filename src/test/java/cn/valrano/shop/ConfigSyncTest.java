package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintService;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.networkprinter.NetworkPrintService;
import stubs.host.Printers;
import stubs.host.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest extends AppHarness {

    private List<ServiceController<? extends Service>> services = new ArrayList<>();

    @After
    public void stopServices() throws Exception {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        forgetUsbPrinter();
    }

    @Test
    public void pushBindSyncsTheShopsPrintersAndEachServiceConnectsItsOwn() throws Exception {
        Printers.attachUsbPrinter("POS-80");
        Printers.bondBluetoothPrinter("BT-58");
        String usbNo = server.addPrinterConfig("前台USB", "front_desk", "usb", "POS-80", null);
        String btNo = server.addPrinterConfig("后厨蓝牙", "kitchen", "bluetooth", "BT-58", null);
        services = startPrinterServices();

        EmptyActivity page = ordersPage();
        waitFor("three printers connected", () -> connected().size() == 3);
        assertEquals("[127.0.0.1 1 前台网络打印机, BT-58 " + btNo + " 后厨蓝牙, POS-80 " + usbNo + " 前台USB]",
                connected().toString());

        // The shop drops its USB and Bluetooth configs: the next sync keeps only the network printer.
        server.reset();
        page.pushBind("alias-1", server.shopNo());
        waitFor("only the network printer connected", () -> connected().size() == 1);
        assertEquals("[127.0.0.1 1 前台网络打印机]", connected().toString());
        assertEquals("[127.0.0.1]", CacheArrayList.getmServerMap().keySet().toString());
    }

    private static Set<String> connected() {
        Set<String> printers = new TreeSet<>();
        for (PrintTypeItem item : CacheArrayList.getmConnectedlist()) {
            printers.add(item.getDevice() + " " + item.getPrinter_config_no() + " " + item.getAlias());
        }
        return printers;
    }

    /** Whether the shop server holds the app's report that this order printed on this printer config. */
    static boolean reported(ShopServer server, String orderNo, String configNo) {
        return server.state().getJSONArray("printed").stream().map(JSONObject.class::cast).anyMatch(record ->
                orderNo.equals(record.getString("order_no")) && configNo.equals(record.getString("printer_config_no")));
    }

    /** Drops the USB printer the USB service keeps for the process, so that later tests start without it. */
    static void forgetUsbPrinter() throws Exception {
        Field item = USBPrintService.class.getDeclaredField("mUsbPrintItem");
        item.setAccessible(true);
        item.set(null, null);
    }

    /**
     * Creates the services the Application started, as Android would, with no printer cached or
     * connected and no printer manager listening, as in a new process.
     */
    static List<ServiceController<? extends Service>> startPrinterServices() throws Exception {
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        CacheArrayList.getmConnectedlist().clear();
        CacheArrayList.getmDisConnectedList().clear();
        CacheArrayList.getmServerMap().clear();
        NetworkPrintService.mConnectedIpMap.clear();
        BaseService.setConnectinfoPrintFragmentCallback(null);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (BaseService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> service =
                        Robolectric.buildService(type.asSubclass(Service.class), started).create().startCommand(0, 1);
                if (service.get() instanceof BluetoothPrintService) {
                    ((BluetoothPrintService) service.get()).disconnect();
                }
                services.add(service);
            }
        }
        return services;
    }

    /** Whether the app announced a new printer of this type (add.new.printer) with this extra. */
    static boolean newPrinterAnnounced(String type, String extra, String value) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                "add.new.printer".equals(intent.getAction()) && type.equals(intent.getStringExtra("print.type"))
                        && value.equals(intent.getStringExtra(extra)));
    }
}
