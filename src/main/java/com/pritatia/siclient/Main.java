/*
 * Start activity that loads saved preferences and the locale, records the device's ANDROID_ID
 * through Util, and lists every local IP address on screen. Its buttons open ClientView or
 * ServerView, each through an Intent created once and reused. The options menu comes from
 * mainmenuview, and unhandled items go to SIView.
 */
package com.pritatia.siclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pritatia.util.Util;

public class Main extends SIView {

	public static final String TAG = "Main";
	private Intent clientViewIntent;
	private Intent serverViewIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are initialised first, before the locale is set and the base activity is
		// created.
		initPreferences();
		setLocale();
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Created activity Main!");
		String deviceId = Settings.System.getString(this.getContentResolver(), Settings.System.ANDROID_ID);
		Util.setDeviceId(deviceId);
		setContentView(R.layout.main);
		TextView myIpLabel = (TextView) findViewById(R.id.myIpLabel);
		// If listing the addresses throws, only a log entry is written and the label keeps its
		// layout text.
		try {
			String allAddressesLabel = Util.getAllLocalIPsAsString();
			myIpLabel.setText(getString(R.string.myIp) + "\n" + allAddressesLabel);
		} catch (Exception e) {
			Log.e(TAG, "Cannot detect ip");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void startClient(View v) {
		// The Intent is built on first use and reused for later launches.
		if (clientViewIntent == null) {
			clientViewIntent = new Intent(this, ClientView.class);
		}
		startActivity(clientViewIntent);
	}

	public void startServer(View v) {
		if (serverViewIntent == null) {
			serverViewIntent = new Intent(this, ServerView.class);
		}
		startActivity(serverViewIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isMenuProcessed = true;
		switch (item.getItemId()) {
		// The clear-saved-URLs item is reported as handled without further action.
		case R.id.clearSavedUrlsMenu:
			break;
		default:
			isMenuProcessed = super.onOptionsItemSelected(item);
			break;
		}
		return isMenuProcessed;
	}

	public void initPreferences() {

		Context context = getApplicationContext();
		// Hands both the named private preferences file and the default preferences to
		// savedSettingsUtil.
		SharedPreferences sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		savedSettingsUtil.initSharedPreferences(sharedPref, defaultPrefs);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.mainmenuview, menu);
		return true;
	}
}
