package com.lanbetor.defisgpto;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings: demo mode, offline mode and force foreground, saved in the preferences file
 * "SettingsActivity" that every screen reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("SettingsActivity");
		addPreferencesFromResource(R.xml.preferences);
	}
}
