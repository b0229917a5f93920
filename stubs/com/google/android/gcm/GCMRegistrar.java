// Stand-in for the GCM client library's GCMRegistrar (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code. register() makes a registration
// id on the device itself, keeps it in SharedPreferences (so getRegistrationId returns it later)
// and hands it to the app's <package>.GCMIntentService as a REGISTRATION intent.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "gcm-stand-in";
    private static final String REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /** Every device can take push messages here. */
    public static void checkDevice(Context context) {
    }

    /** The manifest is not checked. */
    public static void checkManifest(Context context) {
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = "stand-in-" + UUID.randomUUID().toString();
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();

        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService"));
        intent.putExtra(REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    public static void onDestroy(Context context) {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
