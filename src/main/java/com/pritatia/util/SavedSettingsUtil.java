/*
 * Holds the application's settings in one shared instance that is created on first use. The fields
 * start with built-in values. initSharedPreferences stores two SharedPreferences objects and at
 * once copies the user's preference values over those fields through the setters. Later reads come
 * from the fields, while getSavedData reads any string key from the other SharedPreferences. It
 * also tracks the current SIView and a locale string for each view class.
 */
package com.pritatia.util;

import android.content.SharedPreferences;

import com.pritatia.siclient.SIView;

import java.util.HashMap;
import java.util.Map;

/**
 * Application settings.
 */
public class SavedSettingsUtil {
	/**
	 * Created on the first getInstance call, which is synchronized so that concurrent first calls
	 * still share one object.
	 */
	private static SavedSettingsUtil instance = null;
	private boolean vibrateButtonPref = true;
	private boolean countdownSoundPref = true;
	private String languagePref = "en";
	private boolean clientStatsPref = false;
	private boolean serverStatsPref = true;
	private boolean hardwareButtonPref = true;
	private int portPref = Constants.SOCKET_PORT;

	private SIView currentView;
	/**
	 * Maps a view class to its locale string. A class with no entry gives null from
	 * getCurrentLocale.
	 */
	private Map<Class<? extends SIView>, String> currentLocale = new HashMap<Class<? extends SIView>, String>();

	private SharedPreferences sharedPrefs = null;
	private SharedPreferences defaultPrefs = null;

	private SavedSettingsUtil() {
	}

	public synchronized static SavedSettingsUtil getInstance() {
		if (instance == null) {
			instance = new SavedSettingsUtil();
		}

		return instance;
	}

	public boolean isHardwareButtonPref() {
		return hardwareButtonPref;
	}

	public void setHardwareButtonPref(boolean hardwareButtonPref) {
		this.hardwareButtonPref = hardwareButtonPref;
	}

	public SIView getCurrentView() {
		return currentView;
	}

	public void setCurrentView(SIView currentView) {
		this.currentView = currentView;
	}

	/**
	 * Must run before reinitializeDefaultPrefs or getSavedData, because both use these fields and
	 * the fields start as null.
	 */
	public void initSharedPreferences(SharedPreferences sharedPrefs, SharedPreferences defaultPrefs) {
		this.sharedPrefs = sharedPrefs;
		this.defaultPrefs = defaultPrefs;
		reinitializeDefaultPrefs();
	}

	public void reinitializeDefaultPrefs() {
		// Each default passed to getBoolean or getString applies only when that key is absent from
		// the stored preferences.
		boolean vibrateButtonPref = defaultPrefs.getBoolean("vibrateButtonPref", true);
		boolean countdownSoundPref = defaultPrefs.getBoolean("countdownSoundPref", true);
		String languagePref = defaultPrefs.getString("languagePref", "en");
		boolean clientStatsPref = defaultPrefs.getBoolean("clientStatsPref", false);
		boolean serverStatsPref = defaultPrefs.getBoolean("serverStatsPref", true);
		boolean hardwareButtonPref = defaultPrefs.getBoolean("hardwareButtonPref", false);
		int portPref = this.portPref;
		// The port is stored as a string. If parsing fails, for example on "abc", the exception is
		// swallowed and the port already held (initially 5151) is kept.
		try {
			portPref = Integer.parseInt(defaultPrefs.getString("portPref", "5151"));
		} catch (Exception e) {
		}

		setCountdownSoundPref(countdownSoundPref);
		setLanguagePref(languagePref);
		setVibrateButtonPref(vibrateButtonPref);
		setServerStatsPref(serverStatsPref);
		setClientStatsPref(clientStatsPref);
		setHardwareButtonPref(hardwareButtonPref);
		setPortPref(portPref);
	}

	public int getPortPref() {
		return portPref;
	}

	public void setPortPref(int portPref) {
		this.portPref = portPref;
	}

	public boolean isVibrateButtonPref() {
		return vibrateButtonPref;
	}

	public void setVibrateButtonPref(boolean vibrateButtonPref) {
		this.vibrateButtonPref = vibrateButtonPref;
	}

	public boolean isCountdownSoundPref() {
		return countdownSoundPref;
	}

	public void setCountdownSoundPref(boolean countdownSoundPref) {
		this.countdownSoundPref = countdownSoundPref;
	}

	public String getLanguagePref() {
		return languagePref;
	}

	public void setLanguagePref(String languagePref) {
		this.languagePref = languagePref;
	}

	public boolean isClientStatsPref() {
		return clientStatsPref;
	}

	public void setClientStatsPref(boolean clientStatsPref) {
		this.clientStatsPref = clientStatsPref;
	}

	public boolean isServerStatsPref() {
		return serverStatsPref;
	}

	public void setServerStatsPref(boolean serverStatsPref) {
		this.serverStatsPref = serverStatsPref;
	}

	/**
	 * Returns an empty string when the key has no stored value.
	 */
	public String getSavedData(String key) {
		return sharedPrefs.getString(key, "");
	}

	public String getCurrentLocale(Class<? extends SIView> clazz){
		return currentLocale.get(clazz);
	}

	public void setCurrentLocale(Class<? extends SIView> clazz, String currentLocale) {
		this.currentLocale.put(clazz, currentLocale);
	}
}
