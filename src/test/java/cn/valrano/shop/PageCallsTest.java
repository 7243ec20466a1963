/*
 * Tests the calls the web page makes into `EmptyActivity` and the device registration. A push bind
 * stores the shop number, token and alias in database slots 1 to 3, sets the push alias and
 * broadcasts a printer configs request. An unbind clears all of these. The tests also cover the
 * title and side bars, the hint for an empty alias from either thread, and that a device registers
 * only once while a uuid is on file.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.utils.FileUtils;

/** The page's calls into the app, and the device registration. */
@RunWith(RobolectricTestRunner.class)
public class PageCallsTest extends AppHarness {

    @Test
    public void pageSignsInBindsShowsBarsAndSignsOut() throws Exception {
        EmptyActivity page = ordersPage();
        DataBaseOpenHelper db = DataBaseOpenHelper.getInstance(page);
        // Database slot 1 holds the shop number, slot 2 the token and slot 3 the alias.
        assertEquals(server.shopNo(), db.QueryClass(1));
        assertEquals(server.token(), db.QueryClass(2));
        assertEquals("alias-1", db.QueryClass(3));
        assertEquals("alias-1", PushManager.getInstance().getAlias());
        // Signing in must also broadcast the printer configs request that starts the printer sync.
        assertTrue(sentConfigsRequest());

        // `getDeviceInfo` returns a JSON string, and while bound its client id is the push alias.
        JSONObject info = JSON.parseObject(page.getDeviceInfo());
        assertEquals("Android", info.getString("platform"));
        assertEquals("alias-1", info.getString("getui_client_id"));

        View titleBar = page.findViewById(R.id.printSetting_titleBarView);
        View sideBar = page.findViewById(R.id.printSetting_sideBarView);
        assertEquals(View.GONE, titleBar.getVisibility());
        assertEquals(View.GONE, sideBar.getVisibility());
        // After "show" and a null argument both bars are visible; after "hide" on both calls both
        // are gone.
        page.webvController("show");
        page.desktopWebvController(null);
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        assertEquals(View.VISIBLE, sideBar.getVisibility());
        page.webvController("hide");
        page.desktopWebvController("hide");
        assertEquals(View.GONE, titleBar.getVisibility());
        assertEquals(View.GONE, sideBar.getVisibility());

        // Unbinding clears the push alias and all three database slots.
        page.pushUnbind("alias-1");
        assertEquals(null, PushManager.getInstance().getAlias());
        assertFalse(db.QueryBeingClass(1));
        assertFalse(db.QueryBeingClass(2));
        assertFalse(db.QueryBeingClass(3));
        // Once the alias is gone, the client id reported to the page is no longer the alias.
        assertEquals("456", JSON.parseObject(page.getDeviceInfo()).getString("getui_client_id"));
    }

    @Test
    public void emptyAliasShowsBindingFailedHintAndStillSyncs() throws Exception {
        EmptyActivity page = ordersPage();
        // Clears earlier broadcasts, so `sentConfigsRequest` can only see the request sent by this
        // bind.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // An empty alias with a new shop number should fail to bind but still store the shop and
        // sync.
        page.pushBind("", "S0002");

        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals(page.getString(R.string.push_service_binding_failed),
                ((TextView) hint.findViewById(R.id.hint_txt)).getText().toString());
        DataBaseOpenHelper db = DataBaseOpenHelper.getInstance(page);
        assertEquals("S0002", db.QueryClass(1));
        assertEquals("alias-1", db.QueryClass(3));
        // The alias from the earlier bind stays in the database and with the push service.
        assertEquals("alias-1", PushManager.getInstance().getAlias());
        assertTrue(sentConfigsRequest());

        // The confirm button dismisses the hint.
        hint.findViewById(R.id.hint_confirm_btn).performClick();
        assertFalse(hint.isShowing());
    }

    @Test
    public void deviceRegistersOnceWhenNoUuidIsOnFile() throws Exception {
        // Deleting the uuid file makes the next page start register the device afresh.
        new File(FileUtils.filePath + FileUtils.uuidfileName).delete();
        EmptyActivity page = ordersPage();
        waitFor("the uuid file", () -> FileUtils.readUUID() != null);
        JSONArray devices = server.state().getJSONArray("devices");
        assertEquals(1, devices.size());
        String uuid = devices.getJSONObject(0).getString("uuid");
        assertEquals("Android", devices.getJSONObject(0).getString("platform"));
        assertEquals(uuid, FileUtils.readUUID());
        // The server's uuid, the file's uuid and the uuid reported to the page must all be the
        // same value.
        assertEquals(uuid, JSON.parseObject(page.getDeviceInfo()).getString("uuid"));

        // With the uuid on file, another page and its links register nothing more.
        page.visitProposedToLocationWithAction("https://shop.example/merchant/orders/20240501001", "advance");
        Robolectric.buildActivity(EmptyActivity.class, latest(page)).setup();
        // Waits a fixed 1.5 seconds instead of for a condition, to give any late registration time
        // to reach the server.
        long settle = System.currentTimeMillis() + 1500;
        waitFor("a quiet second", () -> System.currentTimeMillis() > settle);
        // Still only one device on the server, and the uuid on file is unchanged.
        assertEquals(1, server.state().getJSONArray("devices").size());
        assertEquals(uuid, FileUtils.readUUID());
    }

    private static boolean sentConfigsRequest() {
        // Scans every broadcast sent so far for the printer configs action; the first match is
        // enough.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (PrintManagerActivity.PRINTER_CONFIGS_ACTION.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void emptyAliasFromThePageScriptThreadShowsTheHint() throws Exception {
        EmptyActivity page = ordersPage();
        // Calls `pushBind` from the harness's page-script thread instead of the main thread.
        onBridgeThread(() -> page.pushBind("", "S0002"));
        // Idling the main looper runs whatever the call posted there before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals(page.getString(R.string.push_service_binding_failed),
                ((TextView) hint.findViewById(R.id.hint_txt)).getText().toString());
    }
}
