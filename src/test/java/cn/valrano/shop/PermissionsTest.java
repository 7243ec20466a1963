/*
 * Checks that denying both storage and phone permissions, in the result for request code 2, leads
 * to the EasyPermissions settings dialog and its open-settings message.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest extends AppHarness {

    @Test
    public void permanentlyDeniedPermissionsOpenTheSettingsDialog() throws Exception {
        EmptyActivity page = ordersPage();
        // Both results are PERMISSION_DENIED for the code-2 request, which the page treats as
        // permanent.
        page.onRequestPermissionsResult(2,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        follow(page, AppSettingsDialogHolderActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("打开应用设置界面"));
    }
}
