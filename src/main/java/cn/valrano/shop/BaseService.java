package cn.valrano.shop;

import android.app.Service;

/**
 * Base of the three printer services: holds the printer manager's callback for reconnect and
 * send results.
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
}
