// Stand-in for the GCM client library's GCMBaseIntentService (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code: an IntentService that hands a
// REGISTRATION intent to onRegistered (or onError when it carries no id) and a RECEIVE intent to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected String[] getSenderIds() {
        return senderIds;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    public final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                onRegistered(this, registrationId);
            } else {
                onError(this, "no registration id");
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        }
    }
}
