/*
 * Tests the QR scan flow from the orders page to the scanner and back. The page starts the scanner
 * for a result, the test feeds a made-up preview frame to the scanner's camera, and then checks
 * how the scanner finishes. In the first test the decoded text is expected to reach the page's
 * WebView as a handleQrCode call on the page's next resume. In the second, a frame with no code
 * keeps the scanner open and back cancels it with nothing cached.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import cn.valrano.shop.zxing.android.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest extends AppHarness {

    private static final String STICKER = "https://shop.example/stickers/7f3a?desk=12";

    @Test
    public void aScannedCodeReachesThePageOnItsNextResume() throws Exception {
        ActivityController<EmptyActivity> page = ordersPageController();
        page.get().scanQrCode("sticker");
        ShadowActivity.IntentForResult scan = shadowOf(page.get()).getNextStartedActivityForResult();
        // Request code 1 is recorded against this intent, and receiveResult below looks the
        // request up by the same intent.
        assertEquals(1, scan.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();

        Camera camera = camera(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized from the camera's own preview size, so the decoder reads the buffer
        // at the dimensions it expects.
        shadowOf(camera).invokePreviewCallback(frame(size, STICKER));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // The result carries null data: the code has to come from the scanner's side, and the page
        // is expected to act on it during the pause and resume that follow.
        shadowOf(page.get()).receiveResult(scan.intent, Activity.RESULT_OK, null);
        page.pause().resume();
        WebView web = TurbolinksSession.getDefault(page.get()).getWebView();
        assertEquals("window.handleQrCode(\"" + STICKER + "\")", shadowOf(web).getLastEvaluatedJavascript());
        // An empty string rather than null shows that "result_url" was written and then blanked
        // once used; the cancel test expects null because nothing was decoded.
        assertEquals("", ACache.get(page.get()).getAsString("result_url"));
    }

    @Test
    public void aFrameWithoutACodeKeepsScanningAndBackCancels() throws Exception {
        EmptyActivity page = ordersPageController().get();
        page.scanQrCode("sticker");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        Camera camera = camera(capture);
        // A null text gives a blank white frame, so nothing decodes and the scanner must stay
        // open.
        shadowOf(camera).invokePreviewCallback(frame(camera.getParameters().getPreviewSize(), null));
        assertFalse(capture.isFinishing());

        capture.onBackPressed();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        assertNull(ACache.get(capture).getAsString("result_url"));
    }

    /** The orders page as the login button opens it, kept as a controller to pause and resume it. */
    private ActivityController<EmptyActivity> ordersPageController() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.login_button).performClick();
        ActivityController<EmptyActivity> page = follow(login, EmptyActivity.class);
        page.get().userLogin(server.token());
        return page;
    }

    /** The camera the scanner opened (the host's camera shadow keeps no handle to it). */
    private static Camera camera(CaptureActivity capture) throws Exception {
        // The name must match the scanner's private field exactly, or getDeclaredField throws
        // NoSuchFieldException.
        Field field = CaptureActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(capture);
    }

    /** An NV21 preview frame: the QR code of text (none when null) in the Y plane, neutral chroma. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // NV21 is a full-size Y plane followed by interleaved chroma at a quarter of its size,
        // hence width*height*3/2 bytes; for example, 640x480 gives 307200 + 153600 = 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Only the first width*height bytes, the Y plane, become 235 (white in video-range luma);
        // the 128 chroma left after them is neutral.
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 235);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    if (code.get(x, y)) {
                        // Dark modules become luma 16 (video-range black) at row-major index
                        // y*width+x; for example, x=3 and y=2 at width 640 gives index 1283.
                        nv21[y * size.width + x] = 16;
                    }
                }
            }
        }
        return nv21;
    }
}
