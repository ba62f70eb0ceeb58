package com.lanbetor.defisgpto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanbetor.defisgpto.content.parcel.ParcelUser;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;

/**
 * Base of the screens around the games: the settings, the stored data and the current client.
 */
public class BaseActivity extends Activity {

	/** The settings, in the file that every screen reads */
	protected SharedPreferences preferences;
	protected LocalProviderUtils providerUtils;
	/** The client whose games are stored, or null */
	protected ParcelUser currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("SettingsActivity", MODE_PRIVATE);
		providerUtils = LocalProviderUtils.Factory.get(this);
		currentUser = providerUtils.getUser(preferences.getLong(getString(R.string.key_current_client), -1));
	}
}
