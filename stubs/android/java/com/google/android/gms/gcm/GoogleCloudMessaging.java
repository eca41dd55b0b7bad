// Stand-in for Google Play services GCM (com.google.android.gms.gcm): this machine has no Play
// services device app, so registration ids are made and kept locally.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/** Registers this app install for cloud messages. */
public class GoogleCloudMessaging {

    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /** The instance for the given context's application. */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new GoogleCloudMessaging(app);
        }
        return instance;
    }

    /**
     * This app install's registration id ("APA91" + random hex), made on the first call and kept
     * in the app's SharedPreferences. Throws IOException("INVALID_SENDER") without a sender id.
     */
    public String register(String... senderIds) throws IOException {
        boolean hasSender = false;
        if (senderIds != null) {
            for (String id : senderIds) {
                if (id != null && id.trim().length() > 0) {
                    hasSender = true;
                }
            }
        }
        if (!hasSender) {
            throw new IOException("INVALID_SENDER");
        }
        // The library gets the id from the GCM servers for the given senders; here, any non-blank
        // sender gets the same id, which is made locally and saved on first use.
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_REGISTRATION_ID, null);
            if (id == null) {
                id = "APA91" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
            }
            return id;
        }
    }
}
