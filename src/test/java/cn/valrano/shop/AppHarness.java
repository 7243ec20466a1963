package cn.valrano.shop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.host.NetworkPrinter;
import stubs.host.Printers;
import stubs.host.ShopServer;

/**
 * Runs the app as Android starts it (Robolectric has already created the manifest's Application)
 * against the stand-ins: the shop server with its seed state and the network printer.
 */
public abstract class AppHarness {

    protected ShopServer server;

    @Before
    public void startStandIns() throws Exception {
        server = ShopServer.start();
        server.reset();
        NetworkPrinter.start().clear();
        Printers.clear();
        BaseActivity.activity = null;
        BaseActivity.isActive = true;
    }

    /** The launcher activity, from the manifest's launch intent. */
    protected Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Starts the activity that the given one asked for last. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertTrue("started " + next.getComponent(),
                expected.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The orders page as the login button opens it, signed in to the seed shop by page calls. */
    protected EmptyActivity ordersPage() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.login_button).performClick();
        EmptyActivity page = follow(login, EmptyActivity.class).get();
        page.userLogin(server.token());
        page.pushBind("alias-1", server.shopNo());
        return page;
    }

    /** Runs the main looper until the condition holds: replies arrive from worker threads. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
