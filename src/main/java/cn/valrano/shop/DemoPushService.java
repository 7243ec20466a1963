/*
 * An empty service: onBind returns null, so it can be started but offers no binding.
 */
package cn.valrano.shop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 推送服务，交给 PushManager.initialize，由推送服务启动
 */
public class DemoPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
