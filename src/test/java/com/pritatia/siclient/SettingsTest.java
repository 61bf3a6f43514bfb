/*
 * Settings tests: the settings menu item on three screens, the seven preference keys, and the
 * effect of changes on SavedSettingsUtil, the answer key, the list row layout and the language.
 * Also checks the help screen and the database helper's table.
 */
package com.pritatia.siclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatia.entity.Player;
import com.pritatia.entity.State;
import com.pritatia.sql.SQLiteHelper;
import com.pritatia.util.SavedSettingsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import java.io.InputStream;
import java.util.Scanner;

public class SettingsTest extends AppTestBase {

	@Test
	public void settingsMenuOpensTheSevenSettingsAndAChangeTakesEffect() {
		// Each of these screens opens Preferences from its settings menu item.
		for (Class<? extends Activity> screen : java.util.Arrays.asList(Main.class, ClientView.class, ServerView.class)) {
			Activity activity = open(screen);
			shadowOf(activity).clickMenuItem(R.id.settingsMenu);
			assertEquals(Preferences.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		Preferences preferences = open(Preferences.class);
		for (String key : new String[] { "vibrateButtonPref", "countdownSoundPref", "clientStatsPref", "serverStatsPref",
				"hardwareButtonPref", "languagePref", "portPref" }) {
			assertNotNull(key, preferences.findPreference(key));
		}

		setPref("serverStatsPref", false);
		assertFalse(SavedSettingsUtil.getInstance().isServerStatsPref());
		// A port that is not a number leaves the port from launchApp in effect.
		setPref("portPref", "not a port");
		assertEquals(port, SavedSettingsUtil.getInstance().getPortPref());
	}

	@Test
	public void vibrateAndHardwareButtonSettingsSwitchTheAnswerKey() {
		ClientView client = open(ClientView.class);
		ShadowVibrator vibrator = shadowOf((Vibrator) client.getSystemService(Context.VIBRATOR_SERVICE));
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);

		// With the hardware button setting off, the volume key does not vibrate.
		client.dispatchKeyEvent(volume);
		assertFalse(vibrator.isVibrating());

		setPref("hardwareButtonPref", true);
		// Only the volume key answers; the menu key does nothing, and the answer vibrates for 500
		// ms.
		client.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(vibrator.isVibrating());
		client.dispatchKeyEvent(volume);
		assertTrue(vibrator.isVibrating());
		assertEquals(500, vibrator.getMilliseconds());

		// The reset clears the recorded vibration, so the next check sees only what happens with
		// vibration off.
		ShadowVibrator.reset();
		setPref("vibrateButtonPref", false);
		client.dispatchKeyEvent(volume);
		assertFalse(vibrator.isVibrating());
	}

	private static View firstRow(Activity screen, int listId) {
		ListView list = screen.findViewById(listId);
		// Asks the adapter for a row with no recycled view, so the row is built without a layout
		// pass.
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void statisticsSettingsChooseTheRowLayout() {
		State state = new State();
		Player ann = new Player("Ann");
		ann.setScore(10);
		ann.setCorrectAnswers(2);
		ann.setWrongAnswers(1);
		state.addPlayer(ann);

		// With client stats on, the row shows the counts as "+2 / -1".
		setPref("clientStatsPref", true);
		ClientView client = open(ClientView.class);
		client.updateSummaryCallback(state);
		View row = firstRow(client, R.id.playersListClient);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("10", ((TextView) row.findViewById(R.id.score)).getText().toString());
		assertEquals("+2 / -1", ((TextView) row.findViewById(R.id.stats)).getText().toString());

		// With server stats off, the row layout has no stats view at all.
		setPref("serverStatsPref", false);
		ServerView server = open(ServerView.class);
		server.updatePlayersList(state);
		assertNull(firstRow(server, R.id.playersListServer).findViewById(R.id.stats));
	}

	@Test
	public void russianShowsOnResumeAndEnglishBringsItBack() {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		idle();
		setPref("languagePref", "ru");
		// The language takes effect when the screen resumes, so pause and resume stand in for
		// returning to it.
		main.pause().resume();
		idle();
		assertTrue(text(main.get(), R.id.myIpLabel).startsWith("Мои IP-адреса:"));

		setPref("languagePref", "en");
		main.pause().resume();
		idle();
		assertTrue(text(main.get(), R.id.myIpLabel).startsWith("My IP addresses:"));
	}

	@Test
	public void helpShowsTheVersionAndTheHelpPage() throws Exception {
		Main main = open(Main.class);
		shadowOf(main).clickMenuItem(R.id.menuHelp);
		assertEquals(HelpView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		HelpView help = open(HelpView.class);
		assertEquals("SIGram v 1.0", text(help, R.id.helpViewLabel));
		String url = shadowOf((WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/help.html", url);
		try (InputStream page = help.getAssets().open("help.html")) {
			// The \A delimiter makes next return the whole page as a single token.
			assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("How to play"));
		}
	}

	@Test
	public void sqliteHelperCreatesTheUrlsTable() {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteHelper helper = new SQLiteHelper(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The database file is named siclient.db in the app's database folder.
		assertEquals(app.getDatabasePath("siclient.db").getPath(), db.getPath());
		ContentValues row = new ContentValues();
		row.put(SQLiteHelper.COLUMN_URL, "127.0.0.1");
		db.insert(SQLiteHelper.TABLE_URLS, null, row);
		try (Cursor urls = db.query(SQLiteHelper.TABLE_URLS, new String[] { SQLiteHelper.COLUMN_URL }, null, null, null, null, null)) {
			assertTrue(urls.moveToFirst());
			assertEquals("127.0.0.1", urls.getString(0));
		}
		// Closing the helper closes the database it opened.
		helper.close();
	}
}
