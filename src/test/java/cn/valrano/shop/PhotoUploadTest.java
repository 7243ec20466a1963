/*
 * Checks the file chooser the page's WebView opens: a gallery pick is scaled and compressed before
 * its file URI goes back through the callback, while a cancel or a second chooser answers the
 * earlier callback with null.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest extends AppHarness {

    @Test
    public void aGalleryPhotoIsCompressedAndHandedToThePage() throws Exception {
        EmptyActivity page = ordersPage();
        List<Uri[]> answers = new ArrayList<>();
        Intent pick = openChooser(page, answers);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A varying grey pattern, so the PNG stays large: each pixel's level (x*7+y*13) is copied
        // into all three channels by 0x010101 and masked to 24 bits; at x=1, y=1 that is
        // 20*0x010101 = 0x141414.
        BufferedImage image = new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 2000; x++) {
            for (int y = 0; y < 1500; y++) {
                image.setRGB(x, y, (x * 7 + y * 13) * 0x010101 & 0xFFFFFF);
            }
        }
        File photo = new File(page.getCacheDir(), "gallery.png");
        ImageIO.write(image, "png", photo);
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertEquals(1, answers.size());
        assertEquals(1, answers.get(0).length);
        Uri uri = answers.get(0)[0];
        assertEquals("file", uri.getScheme());
        File compressed = new File(uri.getPath());
        assertTrue(compressed.length() <= 400 * 1000);
        BufferedImage sent = ImageIO.read(compressed);
        // 2000x1500 comes back as 800x600, keeping the 4:3 ratio, in a file of at most 400,000
        // bytes.
        assertEquals(800, sent.getWidth());
        assertEquals(600, sent.getHeight());
    }

    @Test
    public void aCancelOrAReplacedChooserAnswersNull() throws Exception {
        EmptyActivity page = ordersPage();
        List<Uri[]> first = new ArrayList<>();
        openChooser(page, first);
        List<Uri[]> second = new ArrayList<>();
        Intent pick = openChooser(page, second);
        // Opening a second chooser answers the first callback once, with null.
        assertEquals(1, first.size());
        assertNull(first.get(0));

        shadowOf(page).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
    }

    /** What the WebView does when the page's file input is tapped; returns the gallery request. */
    private static Intent openChooser(EmptyActivity page, List<Uri[]> answers) {
        WebView web = TurbolinksSession.getDefault(page).getWebView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // answers::add serves as the ValueCallback; the chrome client has to claim the request by
        // returning true.
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }
}
