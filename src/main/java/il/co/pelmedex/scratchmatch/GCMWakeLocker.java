/*
 * Keeps at most one static wake lock that turns the screen on for a push message. acquire releases
 * any earlier lock first, and release clears the reference whether or not the lock was still held.
 */
package il.co.pelmedex.scratchmatch;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device while a push message is shown.
 */
public class GCMWakeLocker {
	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context context) {
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ScratchMatch:GCMWakeLocker");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;
	}
}
