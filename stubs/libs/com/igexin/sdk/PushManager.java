// Stand-in for the push SDK's PushManager: starts the app's push service and keeps the
// intent-service class and the bound alias on this device. Nothing leaves the machine.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {

    private static PushManager instance;

    private Class<?> intentServiceClass;

    private String alias;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context, Class<?> pushServiceClass) {
        context.startService(new Intent(context, pushServiceClass));
    }

    public void registerPushIntentService(Context context, Class<?> serviceClass) {
        intentServiceClass = serviceClass;
    }

    /**
     * The class given to registerPushIntentService: where a delivered push is handed.
     */
    public Class<?> getPushIntentService() {
        return intentServiceClass;
    }

    public boolean bindAlias(Context context, String alias, String sn) {
        this.alias = alias;
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf, String sn) {
        if (alias != null && alias.equals(this.alias)) {
            this.alias = null;
        }
        return true;
    }

    /**
     * The alias last bound and not unbound since, or null.
     */
    public String getAlias() {
        return alias;
    }
}
