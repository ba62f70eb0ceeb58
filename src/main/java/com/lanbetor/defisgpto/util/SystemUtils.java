package com.lanbetor.defisgpto.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * System services helpers.
 */
public class SystemUtils {

	private static final String TAG = SystemUtils.class.getSimpleName();

	/**
	 * Holds a partial wake lock, so that the CPU keeps running while the screen is off.
	 * 
	 * @param wakeLock
	 *            the lock already made, or null to make one
	 * @return the held lock
	 */
	public static PowerManager.WakeLock acquireWakeLock(Context context, PowerManager.WakeLock wakeLock) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
			Log.i(TAG, "Acquiring wake lock.");
		}
		return wakeLock;
	}
}
