package com.lanbetor.defisgpto.util.api;

import android.content.SharedPreferences;
import android.os.Build;

/**
 * What the Android platform the app runs on can do, and the calls that differ between its versions.
 */
public class ApiFeatures {

	/** API level of the running platform. */
	public static final int ANDROID_API_LEVEL = Build.VERSION.SDK_INT;

	private static ApiFeatures instance;

	private final ApiPlatformAdapter apiPlatformAdapter = new ApiPlatformAdapter();

	/**
	 * @return the single instance
	 */
	public static synchronized ApiFeatures getInstance() {
		if (instance == null) {
			instance = new ApiFeatures();
		}
		return instance;
	}

	/**
	 * @return the API level of the running platform
	 */
	public int getApiLevel() {
		return ANDROID_API_LEVEL;
	}

	/**
	 * @return true when a SQLiteQueryBuilder can build its query and then run it (Honeycomb and later)
	 */
	public boolean canReuseSQLiteQueryBuilder() {
		return ANDROID_API_LEVEL >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * @return the calls that depend on the platform version
	 */
	public ApiPlatformAdapter getApiPlatformAdapter() {
		return apiPlatformAdapter;
	}

	/**
	 * Platform calls whose best form depends on the API level.
	 */
	public static class ApiPlatformAdapter {

		/**
		 * Saves preference changes, in the background where the platform can (Gingerbread and later).
		 */
		public void applyPreferenceChanges(SharedPreferences.Editor editor) {
			if (ANDROID_API_LEVEL >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
}
