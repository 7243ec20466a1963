package cn.valrano.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;

import cn.valrano.shop.networkprinter.NetworkPrintService;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.SoundMediaPlayer;

/** Order pushes handed to the app's push intent service. */
@RunWith(RobolectricTestRunner.class)
public class OrderPushTest extends AppHarness {

    private static final Charset GBK = Charset.forName("GBK");

    private static final Charset GB2312 = Charset.forName("GB2312");

    @Before
    public void startServices() throws Exception {
        startPrinterServices();
    }

    @Test
    public void paidOrderIsAnnouncedPrintedOnTheMainDeviceWithSoundAndItsResultShown() throws Exception {
        ordersPage();
        String uuid = deviceUuid();
        server.setMainPrintingDevice(uuid);

        push(server.orderPush("20240501001", true));
        waitFor("TextToSpeech", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("您有新的订单，订单金额38.50元", shadowOf(tts).getLastSpokenText());

        waitFor("ticket", () -> printer.receivedText(GB2312).contains("订单号: 20240501001"));
        assertTrue(printer.receivedText(GB2312).contains("【前台网络打印机】"));
        // the printer's print_result reaches the server as the order's printed report
        waitFor("printed report", () -> server.state().getJSONArray("printed").size() == 1);
        JSONObject printed = server.state().getJSONArray("printed").getJSONObject(0);
        assertEquals("20240501001", printed.getString("order_no"));
        assertEquals("1", printed.getString("printer_config_no"));

        SoundPool pool = (SoundPool) getField(SoundMediaPlayer.getInstance(RuntimeEnvironment.getApplication()), "mSoundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.order, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.order));

        push(server.printResultPush("20240501001", "1"));
        assertTrue(ShadowToast.showedToast("前台网络打印机打印成功"));
    }

    @Test
    public void unpaidOrderPostsTheNotificationAndTheMainDeviceFetchesRemoteContents() throws Exception {
        EmptyActivity page = ordersPage();
        String uuid = deviceUuid();

        push(server.orderPush("20240501002", false));
        NotificationManager nm = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("来新订单了，请及时处理!",
                shadowOf(nm).getNotification(2).extras.getString("android.title"));
        assertTrue(ShadowToast.showedToast("当前设备不是主打印设备"));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        server.setMainPrintingDevice(uuid);
        push(server.orderPush("20240501002", false));
        waitFor("fetched ticket", () -> printer.receivedText(GB2312).contains("订单号: 20240501002"));
        assertTrue(printer.receivedText(GB2312).contains("未支付"));
    }

    @Test
    public void printerTaskPrintsItsTemplateOnceOnTheConnectedPrinter() throws Exception {
        ordersPage();
        waitFor("network printer connected", () -> Boolean.TRUE.equals(NetworkPrintService.mConnectedIpMap.get("127.0.0.1")));

        String task = server.printerTaskPush("20240501001");
        push(task);
        waitFor("template ticket", () -> printer.receivedText(GBK).contains("谢谢惠顾"));
        String ticket = printer.receivedText(GBK);
        assertTrue(ticket.contains("小兰餐厅"));
        assertTrue(ticket.contains("订单号: 20240501001"));
        assertTrue(ticket.contains("合计: 38.50"));
        assertFalse(ticket.contains("{{"));
        // goods table: name left in 16, quantity centred in 6, amount right in 10 GBK bytes
        assertTrue(ticket.contains("\u001ba\u0000\u001d!\u0000宫保鸡丁        "
                + "\u001ba\u0001\u001d!\u0000  1   \u001ba\u0002\u001d!\u0000     28.00\n"));

        // the same task number pushed again is not printed again
        push(task);
        assertEquals(1, printBroadcasts("20240501001-1"));
    }

    @Test
    public void imageTaskIsDownloadedAndPrinted() throws Exception {
        ordersPage();
        waitFor("network printer connected", () -> Boolean.TRUE.equals(NetworkPrintService.mConnectedIpMap.get("127.0.0.1")));

        push(server.printerImageTaskPush("20240501003"));
        // GS v 0, 96 dots (12 bytes) by 48 rows, then the picture: a black frame with a bar
        byte[] head = {0x1d, 0x76, 0x30, 0x00, 12, 0, 48, 0};
        waitFor("image ticket", () -> {
            int at = indexOf(printer.received(), head);
            return at >= 0 && printer.received().length >= at + head.length + 12 * 48;
        });
        byte[] received = printer.received();
        int rows = indexOf(received, head) + head.length;
        byte[] top = new byte[12];
        Arrays.fill(top, (byte) 0xFF);
        assertArrayEquals(top, Arrays.copyOfRange(received, rows, rows + 12));
        byte[] bar = {(byte) 0xF0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0x0F};
        assertArrayEquals(bar, Arrays.copyOfRange(received, rows + 20 * 12, rows + 21 * 12));
    }

    @Test
    @Config(qualifiers = "land")
    public void onlineStateOfThePushServiceDecidesTheOfflineHint() throws Exception {
        EmptyActivity page = ordersPage();

        deliver(new Intent().putExtra("online", true));
        page.networkStateCheck();
        assertNull(offlineHint());

        deliver(new Intent().putExtra("online", false));
        page.networkStateCheck();
        assertTrue(offlineHint().isShowing());
    }

    // ---- helpers ----

    /** The uuid the app registered for this device. */
    private static String deviceUuid() throws InterruptedException {
        waitFor("device uuid", () -> FileUtils.readUUID() != null);
        return FileUtils.readUUID();
    }

    private static int printBroadcasts(String no) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action.print".equals(intent.getAction()) && no.equals(intent.getStringExtra("data.orderno"))) {
                count++;
            }
        }
        return count;
    }

    private static Dialog offlineHint() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView hint = dialog.findViewById(R.id.hint_txt);
            if (hint != null && hint.getText().toString().contains("推送不稳定")) {
                return dialog;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    private static Object getField(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aTicketThatFailsLeavesNothingForTheNextAndQuotedValuesPrint() throws Exception {
        ordersPage();
        waitFor("network printer connected", () -> Boolean.TRUE.equals(NetworkPrintService.mConnectedIpMap.get("127.0.0.1")));

        // a goods row without its amount: this ticket fails partway
        JSONObject failing = JSON.parseObject(server.printerTaskPush("20240501002"));
        JSONObject params = JSON.parseObject(failing.getJSONObject("data").getString("params"));
        params.getJSONArray("goods").getJSONObject(0).remove("amount");
        failing.getJSONObject("data").put("params", params.toJSONString());
        push(failing.toJSONString());

        // a shop name with double quotes
        JSONObject quoted = JSON.parseObject(server.printerTaskPush("20240501001"));
        params = JSON.parseObject(quoted.getJSONObject("data").getString("params"));
        params.getJSONObject("keys").put("shop_name", "小兰\"老店\"");
        quoted.getJSONObject("data").put("params", params.toJSONString());
        push(quoted.toJSONString());
        waitFor("ticket", () -> printer.receivedText(GBK).contains("谢谢惠顾"));
        assertTrue(printer.receivedText(GBK).contains("小兰\"老店\""));
        assertFalse(printer.receivedText(GBK).contains("20240501002"));
    }
}
