// Stand-in for the push SDK's intent-service base class: a push is delivered by starting the
// registered subclass with an intent. An intent with the extra "payload" (a String) becomes
// onReceiveMessageData, one with the extra "online" (a boolean) becomes onReceiveOnlineState.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class GTIntentService extends IntentService {

    public static final String EXTRA_PAYLOAD = "payload";

    public static final String EXTRA_ONLINE = "online";

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_PAYLOAD)) {
            onReceiveMessageData(this, intent.getStringExtra(EXTRA_PAYLOAD));
        } else if (intent.hasExtra(EXTRA_ONLINE)) {
            onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false));
        }
    }

    public void onReceiveMessageData(Context context, String payload) {
    }

    public void onReceiveOnlineState(Context context, boolean online) {
    }
}
