// Stand-in for the old GCM client library (com.google.android.gcm): its library is not served
// here; registration goes through the Play services stand-in and is delivered to the app's service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/** Registers the app for GCM; the result reaches the app's GCMIntentService. */
public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";

    private GCMRegistrar() {
    }

    /**
     * Gets the registration id on a background thread and starts
     * {@code <package>.GCMIntentService} with a REGISTRATION intent carrying "registration_id",
     * or "error" when registration fails. May be called from any thread.
     */
    public static void register(Context context, String... senderIds) {
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        final String[] senders = senderIds == null ? new String[0] : senderIds.clone();
        // The library sends a REGISTER intent to the GCM service and gets the answer back as a
        // broadcast; here the id is fetched on a new thread, and this service is started directly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
                intent.setClassName(app.getPackageName(),
                        app.getPackageName() + ".GCMIntentService");
                try {
                    String id = GoogleCloudMessaging.getInstance(app).register(senders);
                    intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id);
                } catch (IOException e) {
                    Log.w(TAG, "Registration failed: " + e.getMessage());
                    String error = e.getMessage() != null ? e.getMessage() : "SERVICE_NOT_AVAILABLE";
                    intent.putExtra(GCMBaseIntentService.EXTRA_ERROR, error);
                }
                try {
                    app.startService(intent);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not start " + intent.getComponent(), e);
                }
            }
        }, "GCMRegistrar").start();
    }
}
