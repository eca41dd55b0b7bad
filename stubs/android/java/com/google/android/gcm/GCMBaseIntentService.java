// Stand-in for the old GCM client library (com.google.android.gcm): its library is not served
// here; this base service dispatches the registration and message intents to the app.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Base class of the app's GCM service; turns GCM intents into the callbacks below. */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected GCMBaseIntentService(String... senderIds) {
        // The sender ids are dropped in this stub, whereas the library keeps them and returns them
        // from getSenderIds.
        this();
    }

    /** A cloud message arrived. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Registration or unregistration failed. */
    protected abstract void onError(Context context, String errorId);

    /** The device was registered with this id. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** The device was unregistered; the id may be the old one or null. */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** Dispatches REGISTRATION and RECEIVE intents with the application context. */
    @Override
    public final void onHandleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(action)) {
            if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
                onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
            } else if (intent.hasExtra(EXTRA_ERROR)) {
                onError(context, intent.getStringExtra(EXTRA_ERROR));
            } else {
                Log.w(TAG, "Ignoring registration intent without result: " + intent);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            // Every RECEIVE intent goes to onMessage, whereas the library sends deleted-messages
            // notices to onDeletedMessages.
            onMessage(context, intent);
        } else {
            Log.w(TAG, "Ignoring unexpected intent: " + intent);
        }
    }
}
