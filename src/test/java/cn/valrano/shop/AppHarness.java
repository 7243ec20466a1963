package cn.valrano.shop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintService;
import cn.valrano.shop.networkprinter.NetworkPrintService;
import cn.valrano.shop.utils.SoundMediaPlayer;
import cn.valrano.shop.utils.VoiceUtils;
import stubs.host.NetworkPrinter;
import stubs.host.Printers;
import stubs.host.ShopServer;

/**
 * Runs the app as Android starts it (Robolectric has already created the manifest's Application)
 * against the stand-ins: the shop server with its seed state and the network printer.
 */
public abstract class AppHarness {

    protected ShopServer server;

    protected NetworkPrinter printer;

    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        server = ShopServer.start();
        server.reset();
        printer = NetworkPrinter.start();
        printer.clear();
        Printers.clear();
        BaseActivity.activity = null;
        BaseActivity.isActive = true;
        // A new process starts without the singletons, printers and tasks the sandbox keeps.
        clearStatic(PrintOpera.class, "mPrintOpera");
        clearStatic(VoiceUtils.class, "mVoiceUtils");
        clearStatic(SoundMediaPlayer.class, "mSoundMediaPlayer");
        clearStatic(USBPrintService.class, "mUsbPrintItem");
        FileOutputStyle.printtasklist.clear();
        PrintOpera.printimagetasklist.clear();
        NetworkPrintService.mConnectedIpMap.clear();
        ((Map<?, ?>) staticField(NetworkPrintService.class, "mPortMap")).clear();
        CacheArrayList.getmConnectedlist().clear();
        CacheArrayList.getmDisConnectedList().clear();
        CacheArrayList.getmServerMap().clear();
        BaseService.setConnectinfoPrintFragmentCallback(null);
        DemoIntentService.isOnline = false;
        // On a device, building the session's WebView allows CookieSyncManager.getInstance();
        // Robolectric's shadow allows it only after createInstance.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    /** Creates the printer services the Application started, as Android would; Robolectric only records them. */
    protected void startPrinterServices() throws Exception {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (BaseService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> service =
                        Robolectric.buildService(type.asSubclass(Service.class), started).create().startCommand(0, 1);
                if (service.get() instanceof BluetoothPrintService) {
                    ((BluetoothPrintService) service.get()).disconnect();
                }
                services.add(service);
            }
        }
    }

    /** Hands a push payload to the app's push intent service. */
    protected static void push(String payload) {
        deliver(new Intent().putExtra("payload", payload));
    }

    /** The push stand-in hands the intent to the service registered with PushManager. */
    protected static void deliver(Intent intent) {
        Class<? extends IntentService> cls = PushManager.getInstance().getPushIntentService().asSubclass(IntentService.class);
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the shop server holds the app's report that this order printed on this printer config. */
    protected boolean reported(String orderNo, String configNo) {
        return server.state().getJSONArray("printed").stream().map(JSONObject.class::cast).anyMatch(record ->
                orderNo.equals(record.getString("order_no")) && configNo.equals(record.getString("printer_config_no")));
    }

    /** Whether the app announced a new printer of this type (add.new.printer) with this extra. */
    protected static boolean newPrinterAnnounced(String type, String extra, String value) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                "add.new.printer".equals(intent.getAction()) && type.equals(intent.getStringExtra("print.type"))
                        && value.equals(intent.getStringExtra(extra)));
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

    /** The last activity the given one started since the previous call, or null. */
    protected static Intent latest(Activity activity) {
        Intent last = null;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            last = next;
        }
        return last;
    }

    /** What the network printer received, as GBK text. */
    protected String received() {
        return printer.receivedText(Charset.forName("GBK"));
    }

    /** Runs the main looper until the condition holds: replies arrive from worker threads. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (ConcurrentModificationException changing) {
                // An app thread added to the list being read (such as the sent broadcasts): read again.
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Waits until no worker thread of the app (HTTP requests, printer connections) runs and their
     * replies are handled, so none lands after the test's next step.
     */
    protected static void settle() throws InterruptedException {
        waitFor("the app's worker threads", () -> {
            if (appThreadsAlive()) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            return !appThreadsAlive();
        });
    }

    /** Runs a page call as the WebView does, on its own bridge thread, which has no looper. */
    protected static void onBridgeThread(Runnable call) throws Exception {
        FutureTask<Void> bridge = new FutureTask<>(call, null);
        new Thread(bridge).start();
        bridge.get(15, TimeUnit.SECONDS);
    }

    private static boolean appThreadsAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith("cn.valrano.shop.")) {
                return true;
            }
        }
        return false;
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static Object staticField(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
