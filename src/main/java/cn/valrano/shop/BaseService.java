package cn.valrano.shop;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base of the three printer services: holds the printer manager's callback for reconnect and
 * send results, and registers their receivers for this app's broadcasts.
 */
public abstract class BaseService extends Service {

    /**
     * Called from the services' worker threads; the implementer moves to the main thread itself.
     */
    public interface ConnectinfoPrintFragmentCallback {
        void reconnectsuccess();

        void reconnectfail();

        void sendsuccess();

        void sendfail();
    }

    protected static volatile ConnectinfoPrintFragmentCallback mConnectinfoPrintFragmentCallback;

    /**
     * The printer manager sets itself while it lives and passes null to clear it.
     */
    public static void setConnectinfoPrintFragmentCallback(ConnectinfoPrintFragmentCallback callback) {
        mConnectinfoPrintFragmentCallback = callback;
    }

    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33+ a receiver registered at runtime needs an export flag. Not exported, it gets
        // this app's own broadcasts and system broadcasts such as USB attach and detach. Below API
        // 33 a signature permission that only this app holds keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }
}
