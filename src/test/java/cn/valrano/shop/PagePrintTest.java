package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.networkprinter.NetworkPrintService;
import cn.valrano.shop.utils.Base64Utils;
import cn.valrano.shop.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class PagePrintTest extends AppHarness {

    @Test
    public void pagePrintsAnOrderOnItsPrinterAndReportsItPrinted() throws Exception {
        EmptyActivity page = mainDevicePage();
        page.print("20240501003", "1", "2");

        waitFor("ticket at the printer", () -> received().contains("合计: 70.00"));
        assertTrue(received().contains("【前台网络打印机】\n订单号: 20240501003\n子订单: 2\n"));
        waitFor("printed report", () -> reported("20240501003", "1"));
        assertTrue(server.state().getJSONArray("printed").toJSONString().contains("\"suborder_number\":\"2\""));
        WebView webView = TurbolinksSession.getDefault(page).getWebView();
        assertEquals("App.merchant.order_printed('20240501003','1','2')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pagePrintsOnlyOnTheMainDeviceAndReadsCompressedContents() throws Exception {
        EmptyActivity page = mainDevicePage();
        server.setMainPrintingDevice("device-2");
        page.print("20240501001", "1", "");
        waitFor("not-main hint", () -> ShadowToast.showedToast("当前设备不是主打印设备"));
        assertFalse(printSent());

        server.setMainPrintingDevice(FileUtils.readUUID());
        server.setContentsCompressed(true);
        page.print("20240501001", "1", "");
        waitFor("ticket at the printer", () -> received().contains("宫保鸡丁 x1  28.00\n米饭 x2  4.00\n酸梅汤 x1  6.50\n"));
        waitFor("printed report", () -> reported("20240501001", "1"));
    }

    @Test
    public void remoteContentsPrintOnlyOnTheDeviceTheReplyNamesAsMain() throws Exception {
        mainDevicePage();
        String push = server.orderPush("20240501002", false);
        server.setMainPrintingDevice("device-2");
        push(push);
        waitFor("reply handled", () -> ShadowLog.getLogsForTag("PrintOpera").stream()
                .anyMatch(log -> log.msg.contains("\"main_printing_device\":\"device-2\"")));
        assertFalse(printSent());

        server.setMainPrintingDevice(FileUtils.readUUID());
        push(push);
        waitFor("ticket at the printer", () -> received().contains("订单号: 20240501002\n"));
        waitFor("printed report", () -> reported("20240501002", "1"));
    }

    @Test
    public void templateTextTurnsItsStylesOffAfterItself() throws Exception {
        mainDevicePage();
        waitFor("network printer connected", () -> Boolean.TRUE.equals(
                NetworkPrintService.mConnectedIpMap.get("127.0.0.1")));
        FileOutputStyle.printtasklist.clear();
        JSONObject push = JSON.parseObject(server.printerTaskPush("20240501001"));
        JSONObject data = push.getJSONObject("data");
        JSONObject template = JSON.parseObject(data.getString("template"));
        template.getJSONArray("header").getJSONObject(0).put("underline", true);
        data.put("template", template.toJSONString());
        push(push.toJSONString());

        // centred, bold, underlined, double size; then bold, underline and size back off
        String shopName = new String(("\u001ba\u0001\u001bE\u0001\u001b-\u0001\u001c-\u0001\u001d!\u0011小兰餐厅"
                + "\u001bE\u0000\u001b-\u0000\u001c-\u0000\u001d!\u0000\n").getBytes("GBK"), StandardCharsets.ISO_8859_1);
        waitFor("ticket at the printer", () -> received().contains("谢谢惠顾"));
        assertTrue(new String(printer.received(), StandardCharsets.ISO_8859_1).contains(shopName));
    }

    /** The orders page, its printer services running, on the shop's main printing device. */
    private EmptyActivity mainDevicePage() throws Exception {
        startPrinterServices();
        EmptyActivity page = ordersPage();
        waitFor("configs synced", () -> !CacheArrayList.getmServerMap().isEmpty());
        waitFor("device registered", () -> FileUtils.readUUID() != null);
        server.setMainPrintingDevice(FileUtils.readUUID());
        return page;
    }

    private static boolean printSent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "action.network.print".equals(intent.getAction()));
    }

    @Test
    public void pageScriptPrintsOnItsBridgeThreadAndEachReplyKeepsItsOrder() throws Exception {
        EmptyActivity page = mainDevicePage();
        onBridgeThread(() -> page.print("20240501002", "1", ""));
        waitFor("first ticket sent", () -> printSent("20240501002"));

        // Two prints through the JSPrint object: the first reply is in before the second print.
        JSPrintInterface jsPrint = (JSPrintInterface) shadowOf(TurbolinksSession.getDefault(page).getWebView())
                .getJavascriptInterface("JSPrint");
        onBridgeThread(() -> jsPrint.printNo("20240501001", "1", ""));
        long end = System.currentTimeMillis() + 15000;
        while (ShadowLog.getLogsForTag("HttpGetUtils").stream().noneMatch(log -> log.msg.contains("order_no=20240501001&"))) {
            assertTrue("timed out waiting for the first reply", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        onBridgeThread(() -> jsPrint.printNo("20240501003", "1", ""));
        waitFor("both tickets sent", () -> printSent("20240501001") && printSent("20240501003"));
    }

    private static boolean printSent(String orderNo) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                "action.network.print".equals(intent.getAction()) && orderNo.equals(intent.getStringExtra("data.orderno")));
    }

    @Test
    public void truncatedCompressedContentsEndTheInflating() throws Exception {
        Deflater deflater = new Deflater();
        deflater.setInput("[{\"content\":\"订单号: 20240501001\"}]".getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] whole = new byte[256];
        byte[] cut = Arrays.copyOf(whole, deflater.deflate(whole) / 2);
        FutureTask<String> inflating = new FutureTask<>(() -> Base64Utils.decompress(cut));
        Thread thread = new Thread(inflating);
        thread.setDaemon(true);
        thread.start();
        assertEquals(new String(cut), inflating.get(15, TimeUnit.SECONDS));
    }
}
