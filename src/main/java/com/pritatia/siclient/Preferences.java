/*
 * Settings screen that loads the preference layout and listens to its shared preferences from
 * onCreate until onDestroy. On every change, whatever the key, it asks SavedSettingsUtil to
 * reinitialize its default preferences.
 */
package com.pritatia.siclient;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pritatia.util.SavedSettingsUtil;

/**
 * Settings screen. Each change is handed to SavedSettingsUtil at once.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
		// Registration is undone in onDestroy, so the listener lives only as long as this
		// activity.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key is ignored, so every change rereads all settings rather than just the one that
		// changed.
		SavedSettingsUtil.getInstance().reinitializeDefaultPrefs();
	}
}
