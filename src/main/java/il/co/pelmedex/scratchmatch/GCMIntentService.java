/*
 * Relays each GCM push message to the app as a DISPLAY_MESSAGE broadcast that carries the same
 * "message" extra; errors, registrations and unregistrations are only logged.
 */
package il.co.pelmedex.scratchmatch;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM messages and hands them to ScratchMatch's DISPLAY_MESSAGE receiver.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The sender id string is handed to the base service as it stands.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The message may be null when the push has no such extra; it is forwarded either way.
		String message = intent.getStringExtra("message");
		Log.i(TAG, "Received message: " + message);
		Intent display = new Intent("il.co.pelmedex.scratchmatch.DISPLAY_MESSAGE");
		// Naming the package limits the broadcast to this app's own receivers.
		display.setPackage(context.getPackageName());
		display.putExtra("message", message);
		context.sendBroadcast(display);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "Received error: " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
	}
}
