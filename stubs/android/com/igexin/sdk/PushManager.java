// Stands in for the Getui push SDK (com.igexin.sdk.PushManager), a plain stand-in: initialize starts the
// app's push service and makes this process's client id, which it also hands to the registered intent service.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private Class<? extends Service> intentService;
    private String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void registerPushIntentService(Context context, Class<? extends Service> intentServiceClass) {
        intentService = intentServiceClass;
    }

    public synchronized void initialize(Context context, Class<? extends Service> serviceClass) {
        context.startService(new Intent(context, serviceClass));
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        if (intentService != null) {
            context.startService(new Intent(context, intentService).putExtra("clientid", clientId));
        }
    }

    /** null until initialize has run */
    public synchronized String getClientid(Context context) {
        return clientId;
    }
}
