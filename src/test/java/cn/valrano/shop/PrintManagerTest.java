package cn.valrano.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.networkprinter.NetworkPrintActivity;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.view.TypeView;
import stubs.host.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintManagerTest extends AppHarness {

    @Test
    public void listsTestsDeletesAndAddsAPrinter() throws Exception {
        PrintManagerActivity manager = openManager();
        final ListView list = manager.findViewById(R.id.print_manager_list);
        assertEquals(1, list.getAdapter().getCount());
        // A row shows the title with the printer's address in parentheses.
        assertEquals("前台网络打印机(127.0.0.1)", rowText(list, R.id.device_name));
        assertEquals("已连接", rowText(list, R.id.connect_status_txt));

        row(list).findViewById(R.id.print_fly).performClick();
        waitFor("the printer's info", () -> shown(manager, R.id.print_test));
        assertEquals("前台网络打印机(127.0.0.1)", ((TextView) manager.findViewById(R.id.printname)).getText().toString());
        manager.findViewById(R.id.print_test).performClick();
        byte[] page;
        // The bytes at the printer must match /ep.txt exactly; the wait first lets that many bytes
        // arrive before the whole array is compared.
        try (InputStream in = getClass().getResourceAsStream("/ep.txt")) {
            page = in.readAllBytes();
        }
        waitFor("the test page on the printer", () -> printer.received().length >= page.length);
        assertArrayEquals(page, printer.received());
        waitFor("the send result", () -> ShadowToast.showedToast("打印成功"));

        row(list).findViewById(R.id.print_fly).performClick();
        // Runs the looper so the info panel opened by the row click is in place before delete is
        // tapped.
        idle();
        manager.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_confirm_btn).performClick();
        waitFor("the config deleted on the server", () -> server.state().getJSONArray("printer_configs").isEmpty());
        waitFor("the list emptied", () -> list.getAdapter().getCount() == 0);

        manager.findViewById(R.id.print_manager_add).performClick();
        idle();
        ViewGroup types = manager.findViewById(R.id.print_type_liy);
        // Looks for the type view whose value is "network"; tapping its name starts
        // NetworkPrintActivity with new_edit set to "new".
        for (int i = 0; i < types.getChildCount(); i++) {
            TypeView type = (TypeView) types.getChildAt(i);
            if ("network".equals(type.getValue())) {
                type.findViewById(R.id.print_name_txt).performClick();
                break;
            }
        }
        NetworkPrintActivity setting = follow(manager, NetworkPrintActivity.class).get();
        assertEquals("new", setting.getIntent().getStringExtra("new_edit"));
        ((EditText) setting.findViewById(R.id.inputip_edittext)).setText("127.0.0.1");
        setting.findViewById(R.id.nextstep).performClick();

        // Once the IP is entered, the manager shows the server's locations; the wait ends when a
        // shown text view reads 前台.
        waitFor("the server's locations", () -> textView(manager.getWindow().getDecorView(), "前台") != null);
        Dialog name = nameDialog(manager, "Bar 2");
        waitFor("the new config on the server", () -> server.state().getJSONArray("printer_configs").size() == 1);
        JSONObject config = server.state().getJSONArray("printer_configs").getJSONObject(0);
        // The name was entered as "Bar 2" and is stored as "Bar2"; for a network printer, sn and
        // ip_address both hold the IP.
        assertEquals("Bar2", config.getString("title"));
        assertEquals("front_desk", config.getString("kind"));
        assertEquals("network", config.getString("printer_type"));
        assertEquals("127.0.0.1", config.getString("sn"));
        assertEquals("127.0.0.1", config.getString("ip_address"));
        assertFalse(name.isShowing());
        waitFor("the synced printer listed", () -> list.getAdapter().getCount() == 1
                && "Bar2(127.0.0.1)".equals(rowText(list, R.id.device_name)));
        assertEquals("已连接", rowText(list, R.id.connect_status_txt));
    }

    @Test
    public void aFailedSendMarksThePrinterOfflineAndReconnectBringsItBack() throws Exception {
        PrintManagerActivity manager = openManager();
        ListView list = manager.findViewById(R.id.print_manager_list);
        // The stub printer is started and stopped again before the test page is sent; the send
        // then fails and the row turns 未连接.
        NetworkPrinter.start().stop();
        row(list).findViewById(R.id.print_fly).performClick();
        idle();
        manager.findViewById(R.id.print_test).performClick();
        waitFor("the send failure", () -> ShadowToast.showedToast("打印失败"));
        waitFor("the printer shown offline", () -> "未连接".equals(rowText(list, R.id.connect_status_txt)));

        NetworkPrinter.start();
        row(list).findViewById(R.id.print_fly).performClick();
        idle();
        // With the printer offline, its info panel has no test-print button, only reconnect.
        assertFalse(shown(manager, R.id.print_test));
        // Clears the earlier toasts, so the success toast checked next can only come from this
        // reconnect.
        ShadowToast.reset();
        manager.findViewById(R.id.reconnect).performClick();
        waitFor("the reconnect result", () -> ShadowToast.showedToast("打印机重新连接成功"));
        waitFor("the printer shown online", () -> "已连接".equals(rowText(list, R.id.connect_status_txt)));
    }

    @Test
    public void eachAddStepCancelsAndOnlyAFreeNameIsAdded() throws Exception {
        // A config named "Bar" makes that name already taken for the name step below.
        server.addPrinterConfig("Bar", "kitchen", "network", "127.0.0.8", "127.0.0.8");
        PrintManagerActivity manager = openManager();
        latest(manager); // drops earlier starts, such as the permission request
        manager.findViewById(R.id.print_manager_add).performClick();
        idle();
        manager.findViewById(R.id.cancel).performClick();
        idle();
        assertFalse(shown(manager, R.id.print_type_liy));
        // Cancelling at the type step hides the panel and starts no screen.
        assertNull(shadowOf(manager).getNextStartedActivity());

        // What the setting screen broadcasts once it finds the printer.
        Intent found = new Intent(BaseActivity.ADD_NEW_PRINTER).putExtra(BaseActivity.PRINT_TYPE, "network")
                .putExtra(BaseActivity.PRINT_SN, "127.0.0.9").putExtra(BaseActivity.PRINT_IPADDRESS, "127.0.0.9");
        manager.sendBroadcast(found);
        waitFor("the server's locations", () -> textView(manager.getWindow().getDecorView(), "前台") != null);
        Dialog before = ShadowDialog.getLatestDialog();
        manager.findViewById(R.id.print_location_cancel_txt).performClick();
        idle();
        assertFalse(shown(manager, R.id.print_location_liy));
        // Cancelling at the location step hides it and opens no dialog, so the latest dialog is
        // the same object as before.
        assertTrue(before == ShadowDialog.getLatestDialog());

        manager.sendBroadcast(found);
        waitFor("the locations again", () -> shown(manager, R.id.print_location_liy));
        // "Bar" is taken, so a toast shows and the name dialog stays open until its close image is
        // tapped.
        Dialog name = nameDialog(manager, "Bar");
        waitFor("the used-name message", () -> ShadowToast.showedToast("打印机名称已存在"));
        assertTrue(name.isShowing());
        name.findViewById(R.id.input_close_img).performClick();
        assertFalse(name.isShowing());

        manager.sendBroadcast(found);
        waitFor("the locations once more", () -> shown(manager, R.id.print_location_liy));
        nameDialog(manager, "Bar3");
        // Three configs: the one listed before this test, "Bar", and the new "Bar3".
        waitFor("the free name added", () -> server.state().getJSONArray("printer_configs").size() == 3);
        waitFor("the add result", () -> ShadowToast.showedToast("打印机添加成功"));
        assertFalse(ShadowToast.showedToast("打印机添加失败，请重试"));
        // The sync that follows has the services connect the new printer, which is not there.
        waitFor("its reconnect result", () -> ShadowToast.showedToast("打印机重新连接失败"));
    }

    @Test
    @Config(qualifiers = "h1000dp") // every row on screen
    public void listsEveryConfiguredPrinterAndShowsTheServersRefusal() throws Exception {
        for (int host = 2; host <= 7; host++) { // switched off: their connects, all at once with the live one's, are refused
            server.addPrinterConfig("Off" + host, "kitchen", "network", "127.0.0." + host, "127.0.0." + host);
        }
        server.addPrinterConfig("Cloud", "kitchen", "gprs", "800100", null);
        PrintManagerActivity manager = openManager();
        ListView list = manager.findViewById(R.id.print_manager_list);
        // Eight rows: the live printer, the six switched off and the cloud one.
        waitFor("eight printers listed", () -> list.getChildCount() == 8);
        assertEquals("已连接", ((TextView) row(list, "前台网络打印机(127.0.0.1)").findViewById(R.id.connect_status_txt)).getText());
        for (int host = 2; host <= 7; host++) {
            assertEquals("未连接", ((TextView) row(list, "Off" + host + "(127.0.0." + host + ")").findViewById(R.id.connect_status_txt)).getText());
        }
        // Only the live printer is in the connected list.
        assertEquals(1, CacheArrayList.getmConnectedlist().size());
        ImageView cloudIcon = row(list, "Cloud(800100)").findViewById(R.id.print_type_img);
        // A gprs config is listed with the icon_gprs drawable.
        assertEquals(R.drawable.icon_gprs, shadowOf(cloudIcon.getDrawable()).getCreatedFromResId());

        row(list, "Off2(127.0.0.2)").findViewById(R.id.print_fly).performClick();
        idle();
        manager.findViewById(R.id.reconnect).performClick();
        waitFor("the reconnect result", () -> ShadowToast.showedToast("打印机重新连接失败"));
        row(list, "Off2(127.0.0.2)").findViewById(R.id.print_fly).performClick();
        idle();
        manager.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_confirm_btn).performClick();
        waitFor("the config deleted on the server", () -> server.state().getJSONArray("printer_configs").size() == 7);
        waitFor("its row gone", () -> list.getChildCount() == 7 && row(list, "Off2(127.0.0.2)") == null);

        // A cloud printer already bound to the shop: the name check passes, the server refuses.
        manager.sendBroadcast(new Intent(BaseActivity.ADD_NEW_PRINTER).putExtra(BaseActivity.PRINT_TYPE, "gprs")
                .putExtra(BaseActivity.PRINT_SN, "800100"));
        waitFor("the server's locations", () -> textView(manager.getWindow().getDecorView(), "前台") != null);
        nameDialog(manager, "Cloud2");
        waitFor("the server's message", () -> ShadowToast.showedToast("该打印机编号已被使用"));
        assertFalse(ShadowToast.showedToast("打印机添加失败，请重试"));
    }

    /** Picks the front desk location and confirms the given name. */
    private static Dialog nameDialog(PrintManagerActivity manager, String title) {
        textView(manager.getWindow().getDecorView(), "前台").performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.input_name_edit)).setText(title);
        name.findViewById(R.id.input_confirm_btn).performClick();
        return name;
    }

    /** The services the app started, the orders page, then the printer configs link. */
    private PrintManagerActivity openManager() throws Exception {
        // Returns only the activity; the test that recreates the manager uses managerController
        // for its controller.
        return managerController().get();
    }

    private ActivityController<PrintManagerActivity> managerController() throws Exception {
        startPrinterServices();
        EmptyActivity page = ordersPage();
        waitFor("the configured printer connected", () -> !CacheArrayList.getmConnectedlist().isEmpty());
        // Visiting printer_configs with action "advance" from the page leads to
        // PrintManagerActivity.
        page.visitProposedToLocationWithAction(page.getString(R.string.root_url) + "/merchant/printer_configs", "advance");
        ActivityController<PrintManagerActivity> manager = follow(page, PrintManagerActivity.class);
        ListView list = manager.get().findViewById(R.id.print_manager_list);
        waitFor("the printer listed", () -> list.getChildCount() > 0);
        // Both syncs (the page's and the manager's) and their connections are done.
        settle();
        return manager;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as the views and dialogs a click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list) {
        // First laid-out row; the tests with a single printer use it.
        return list.getChildAt(0);
    }

    /**
     * Returns the laid-out row whose device name equals name exactly, or null if none does, for
     * example after that row is deleted.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.device_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static String rowText(ListView list, int id) {
        View row = list.getChildAt(0);
        // Text of the first row's view, or null when the list has no rows, so waits can poll while
        // the list is empty.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(PrintManagerActivity manager, int id) {
        View view = manager.findViewById(id);
        // isShown is false if the view or any ancestor is hidden, so a panel that is gone counts
        // as not shown.
        return view != null && view.isShown();
    }

    /**
     * Depth-first search for a shown TextView with exactly this text; it returns the first match
     * in child order, or null.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theOpenPrinterInfoIsRestoredWhenTheManagerIsRecreated() throws Exception {
        ActivityController<PrintManagerActivity> controller = managerController();
        row(controller.get().findViewById(R.id.print_manager_list)).findViewById(R.id.print_fly).performClick();
        idle();
        // After recreation, the info panel for the same printer comes back; closing it hides the
        // printer name.
        controller.recreate();
        PrintManagerActivity manager = controller.get();
        waitFor("the printer's info again", () -> shown(manager, R.id.print_test));
        assertEquals("前台网络打印机(127.0.0.1)", ((TextView) manager.findViewById(R.id.printname)).getText().toString());
        manager.findViewById(R.id.cancel_info).performClick();
        idle();
        assertFalse(shown(manager, R.id.printname));
    }

    @Test
    public void deletesAPrinterBeforeTheDeviceHasItsUuid() throws Exception {
        PrintManagerActivity manager = openManager();
        // As on a first run whose device registration has not answered yet.
        assertTrue(new File(FileUtils.filePath + FileUtils.uuidfileName).delete());
        row(manager.findViewById(R.id.print_manager_list)).findViewById(R.id.print_fly).performClick();
        idle();
        manager.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_confirm_btn).performClick();
        waitFor("the config deleted on the server", () -> server.state().getJSONArray("printer_configs").isEmpty());
    }
}
