/*
 * Tests the hint dialogs the orders page raises, plus the cancelling of the page's three-minute
 * timer on destroy. Each test sets volume or connectivity through Robolectric shadows before the
 * page opens, because the first checks happen as the page starts. Time is then moved on by idling
 * the main looper, or by running the page's timer task by hand. Dialogs from earlier tests' pages
 * can still appear, so every lookup goes through shownOn, which keeps only dialogs whose context
 * unwraps to the page under test.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/** The low-volume hint, the daily Wi-Fi hint on a counter terminal, the offline hint. */
@RunWith(RobolectricTestRunner.class)
public class ScreenChecksTest extends AppHarness {

    @Test
    public void lowVolumeHintOnAPhoneWithoutWifiHint() throws Exception {
        // Wi-Fi is active, yet in this default (portrait) configuration no Wi-Fi hint may appear.
        onWifi();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // With a maximum of 15, volume 5 draws no hint after three seconds, but 4 does after a
        // volume key press, so the low-volume threshold falls between 4/15 and 5/15.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        EmptyActivity page = ordersPage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, shownOn(page));

        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 4, 0);
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Dialog hint = shownOn(page);
        assertTrue(hint.isShowing());
        assertEquals(page.getString(R.string.volume_low_adjust_phone_volume), text(hint));
        hint.findViewById(R.id.hint_confirm_btn).performClick();
        assertFalse(hint.isShowing());
        // Confirming must close the hint without opening any other dialog on this page; dialogs of
        // other pages are ignored.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(shown == hint || !on(shown, page));
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void wifiHintOncePerDayAndLowVolumeOnATerminal() throws Exception {
        onWifi();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume 0 makes the low-volume hint certain; the test expects it after the Wi-Fi hint,
        // once the looper has advanced three seconds.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
        EmptyActivity page = ordersPage();
        Dialog wifi = shownOn(page);
        assertTrue(wifi.isShowing());
        assertEquals(page.getString(R.string.recommended_network_connection_unstable), text(wifi));
        wifi.findViewById(R.id.hint_confirm_btn).performClick();
        assertFalse(wifi.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog volume = shownOn(page);
        assertTrue(volume.isShowing());
        assertEquals(page.getString(R.string.volume_low_adjust_equipment_volume), text(volume));
        volume.findViewById(R.id.hint_confirm_btn).performClick();

        // The same day, the next page shows no Wi-Fi hint again.
        page.visitProposedToLocationWithAction("https://shop.example/merchant/dashboard", "advance");
        assertEquals(null, shownOn(Robolectric.buildActivity(EmptyActivity.class, latest(page)).setup().get()));
    }

    @Test
    @Config(qualifiers = "land")
    public void offlineHintEveryThreeMinutesUntilNotRemindIsTicked() throws Exception {
        EmptyActivity page = ordersPage();
        deliver(new Intent().putExtra("online", false));
        // Going offline shows nothing by itself; the hint comes from the timer run, so each state
        // change here is followed by one run.
        threeMinutesPass(page);
        Dialog offline = shownOn(page);
        assertTrue(offline.isShowing());
        offline.findViewById(R.id.hint_confirm_btn).performClick();
        assertFalse(offline.isShowing());

        deliver(new Intent().putExtra("online", true));
        threeMinutesPass(page);
        // Back online, the timer run leaves the dismissed hint hidden.
        assertFalse(offline.isShowing());

        deliver(new Intent().putExtra("online", false));
        threeMinutesPass(page);
        assertTrue(offline.isShowing());
        // Ticking imageview before confirming must keep the hint hidden on later timer runs, even
        // though the device is still offline.
        offline.findViewById(R.id.imageview).performClick();
        offline.findViewById(R.id.hint_confirm_btn).performClick();
        assertFalse(offline.isShowing());

        threeMinutesPass(page);
        assertFalse(offline.isShowing());
    }

    private static void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The page's 3-minute timer fires: its task runs on a timer thread and posts to the page. */
    private static void threeMinutesPass(EmptyActivity page) throws InterruptedException {
        Thread timer = new Thread(page.timerTask);
        timer.start();
        // Joining before idle() makes sure that whatever the task posted is already queued when
        // the main looper drains.
        timer.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog last shown on this page. Pages of earlier tests keep their 3-minute timers, so
     * other pages' dialogs may show meanwhile.
     */
    private static Dialog shownOn(Activity page) {
        Dialog last = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (on(shown, page)) {
                last = shown;
            }
        }
        return last;
    }

    private static boolean on(Dialog dialog, Activity page) {
        Context context = dialog.getContext();
        // A dialog's context may wrap the activity, for example in a theme wrapper, so base
        // contexts are followed until the page itself turns up or a context that is not a wrapper
        // ends the loop.
        while (context != page && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == page;
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.hint_txt)).getText().toString();
    }

    @Test
    public void aDestroyedPageStopsItsThreeMinuteTimer() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.login_button).performClick();
        ActivityController<EmptyActivity> page = follow(login, EmptyActivity.class);
        Field timer = BaseActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        page.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so that
        // exception proves destroy cancelled it; a live timer would accept the no-op task and
        // reach fail.
        try {
            ((Timer) timer.get(page.get())).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1000 * 60 * 3);
            fail("the destroyed page's timer still runs");
        } catch (IllegalStateException cancelled) {
            // the timer is cancelled
        }
    }
}
