/*
 * Base activity for the app's screens. Each time a screen resumes, it applies the language saved
 * in the shared settings, and it rebuilds the screen when that language differs from the one this
 * screen class last used. It also sends the settings and help menu items to their own activities.
 * It shows one-button popups on the UI thread when called from any thread, and it reads and writes
 * strings in a private preferences file. Subclasses override populateList and isStatisticsEnabled
 * as hooks.
 */
package com.pritatia.siclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import com.pritatia.util.SavedSettingsUtil;
import com.pritatia.util.Util;

import java.util.Locale;

public class SIView extends Activity {

    /**
     * Settings singleton shared by every screen; onResume registers this activity in it as the
     * current view.
     */
    SavedSettingsUtil savedSettingsUtil = SavedSettingsUtil.getInstance();

    /**
     * Vibrates for 500 milliseconds, and only when the vibrate-button setting is on.
     */
    public void vibrate() {
        if (savedSettingsUtil.isVibrateButtonPref()) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Settings and help each open their own activity and report true; any other item goes to
        // the framework, and its answer is returned.
        switch (item.getItemId()) {
        case R.id.settingsMenu:
            onSettingsClick();
            break;
        case R.id.menuHelp:
            displayHelp();
            break;
        default:
            result = super.onOptionsItemSelected(item);

        }

        return result;
    }

    private void onSettingsClick() {
        Intent myIntent = new Intent(this, Preferences.class);
        startActivityForResult(myIntent, 0);
    }

    protected void displayHelp() {
        Intent myIntent = new Intent(this, HelpView.class);
        startActivityForResult(myIntent, 0);
    }

    /**
     * Falls back to "en" when no language is saved, so a null or empty setting yields
     * Locale("en"). The resource configuration is updated in place, so later string lookups on
     * this screen use that language. Returns the applied code so onResume can compare it.
     */
    public String setLocale() {
        String savedLocale = savedSettingsUtil.getLanguagePref();

        if (savedLocale == null || "".equals(savedLocale)) {
            savedLocale = "en";
        }

        Locale myLocale = new Locale(savedLocale);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        return savedLocale;
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        savedSettingsUtil.setCurrentView(this);
        String savedLocale = setLocale();

        // The last locale is kept per activity class. Storing the new one before rebuilding means
        // the rebuilt screen finds a match and does not rebuild again.
        if (savedSettingsUtil.getCurrentLocale(this.getClass()) == null
                || !savedSettingsUtil.getCurrentLocale(this.getClass()).equals(savedLocale)) {
            savedSettingsUtil.setCurrentLocale(this.getClass(), savedLocale);

            // recreate exists from API 11. Older versions finish and restart the same class with
            // transitions set to 0, so the swap is not animated.
            if (Build.VERSION.SDK_INT >= 11) {
                recreate();
            } else {
                Intent intent = new Intent(this, this.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }

        super.onResume();
    }

    /**
     * Hooks for subclasses: no list here, and statistics are on by default.
     */
    protected void populateList() {
    }

    protected boolean isStatisticsEnabled() {
        return true;
    }

    protected void whoAmI() {
        try {
            // If reading the local addresses fails for any reason, the popup shows a fixed message
            // instead.
            String autodetectedIPs = Util.getAllLocalIPsAsString();
            displayPopup(autodetectedIPs);
        } catch (Exception e) {
            displayPopup("Cannot autodetect IP!");
        }
    }

    public void displayPopup(final String message) {
        // The Thread object is only passed as a Runnable and is never started, so its run executes
        // on the UI thread. Any exception from building the dialog is dropped.
        runOnUiThread(new Thread() {
            public void run() {
                try {
                    createPopup(message);
                } catch (Exception e) {

                }
            }
        });
    }

    private void createPopup(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SIView.this);

        // The OK listener does nothing; pressing it only closes the dialog.
        builder.setMessage(message).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.show();
    }

    protected String getSavedData(String key) {
        // A missing key reads as an empty string rather than null.
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }

    protected void saveData(String key, String data) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, data);
        // commit writes synchronously before returning.
        editor.commit();
    }

}
