/*
 * Tests the cloud printer setup screen, opened from the orders page and run under Robolectric
 * against the harness's fake server. The first test enters a free number and waits for the
 * connected status and for the page callback. It then adds the printer config on the server, as
 * that callback would, prints a test page and reopens the screen in edit mode. The second test
 * walks refused numbers through the error dialog and checks that an offline printer's edit screen
 * hides its test button.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valrano.shop.gprsprinter.GPRSPrinterActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudPrinterTest extends AppHarness {

    @Test
    public void bindsACloudPrinterByNumberAndPrintsATestPage() throws Exception {
        // `follow` builds the setting screen that the page's `newPrinter` call starts, and `get`
        // hands back the live activity.
        EmptyActivity page = ordersPage();
        page.newPrinter("gprs");
        GPRSPrinterActivity screen = follow(page, GPRSPrinterActivity.class).get();
        enter(screen, "800100");
        // `status` returns null until the status text is on screen, so the comparison stays false
        // rather than throwing while the screen is still loading.
        waitFor("the printer shown connected", () -> "已连接".equals(status(screen)));
        assertTrue(screen.findViewById(R.id.gprs_print_test).isShown());
        WebView web = TurbolinksSession.getDefault(page).getWebView();
        // The page must get exactly this script call: the type first, the number in second and
        // fourth place and an empty third argument.
        waitFor("the page told of the new printer", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .equals("App.merchant.androidNewPrinterCallback('gprs','800100','','800100')"));

        // The page's callback creates the printer config, which binds the cloud printer to the shop.
        server.addPrinterConfig("Cloud", "kitchen", "gprs", "800100", null);
        // The click comes after the config exists on the server, and the wait passes only when the
        // cloud record's `printed` array holds exactly one entry.
        screen.findViewById(R.id.gprs_print_test).performClick();
        waitFor("the test page on the cloud printer", () -> cloud("800100").getJSONArray("printed").size() == 1);
        waitFor("the test result", () -> ShadowToast.showedToast("打印成功"));

        // Reopens the same number in edit mode, with the name used in the config and an empty
        // third argument.
        page.editPrinter("gprs", "Cloud", "", "800100");
        GPRSPrinterActivity edit = follow(page, GPRSPrinterActivity.class).get();
        waitFor("the printer's state", () -> "已连接".equals(status(edit)));
    }

    @Test
    public void refusedNumbersAndAnOfflinePrinterAreShown() throws Exception {
        EmptyActivity page = ordersPage();
        page.newPrinter("gprs");
        GPRSPrinterActivity screen = follow(page, GPRSPrinterActivity.class).get();
        // All three numbers go into the same screen in turn, and each wait reads the latest
        // dialog, so it sees the message for the number just entered.
        enter(screen, "800300");
        waitFor("the number in use", () -> "该打印机编号已被使用".equals(shownDialogText()));
        enter(screen, "800200");
        waitFor("no signal", () -> "打印机所在位置无信号".equals(shownDialogText()));
        enter(screen, "999999");
        waitFor("an unknown number", () -> "打印机编号错误，请核对后重新输入".equals(shownDialogText()));
        // A refused number stays unbound: the server's record for 800200 has no shop number.
        assertEquals(null, cloud("800200").getString("shop_no"));

        page.editPrinter("gprs", "Cloud", "", "800200");
        GPRSPrinterActivity edit = follow(page, GPRSPrinterActivity.class).get();
        waitFor("the offline state", () -> "连接失败".equals(status(edit)));
        // An offline printer's edit screen hides the test print button.
        assertFalse(edit.findViewById(R.id.gprs_print_test).isShown());
    }

    /**
     * Types the number and presses next step without waiting, so callers poll for the result.
     */
    private static void enter(GPRSPrinterActivity screen, String number) {
        ((EditText) screen.findViewById(R.id.inputip_edittext)).setText(number);
        screen.findViewById(R.id.nextstep).performClick();
    }

    private static String status(GPRSPrinterActivity screen) {
        TextView text = screen.findViewById(R.id.gprs_con_status_text);
        // Null when the view is missing or hidden, which keeps `waitFor` polling instead of
        // matching stale text.
        return text != null && text.isShown() ? text.getText().toString() : null;
    }

    private static String shownDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is dismissed; only the latest dialog is
        // read.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString() : null;
    }

    private JSONObject cloud(String no) {
        for (Object o : server.state().getJSONArray("cloud_printers")) {
            // Linear search of the server's `cloud_printers` by `no`; the first match wins, and
            // null means no such record.
            if (no.equals(((JSONObject) o).getString("no"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }
}
