/*
 * Base for Robolectric tests that drive the real activities against a server listening on
 * loopback. Before each test it resets static fields of ClientView, ServerView and
 * SavedSettingsUtil by reflection, opens Main, picks a free port and stores it through the
 * settings screen; after each test it closes everything registered in toClose. The helpers open
 * activities, press dialog buttons and poll conditions while running the main looper. FakePlayer
 * plays a second client over a plain socket, replying to clock sync requests from a reader thread.
 * startServer, joinClient and FakePlayer all use the port that launchApp sets, so they need
 * launchApp to have run.
 */
package com.pritatia.siclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.pritatia.entity.Message;
import com.pritatia.entity.State;
import com.pritatia.util.CommUtil;
import com.pritatia.util.SavedSettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a new process would (statics reset, Main launched), on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Set in launchApp; the server, FakePlayer and the client dialogs all use it.
	 */
	protected int port;
	/**
	 * Each FakePlayer adds itself here, so closeSockets closes every player socket after each
	 * test.
	 */
	protected final List<Closeable> toClose = new ArrayList<>();

	@Before
	public void launchApp() throws Exception {
		// Statics outlive one test in the same JVM, so the selection-window flag, current state,
		// both player lists and the locale map are set back before Main opens.
		setStatic(ClientView.class, "isServerSelectionWindowOpen", true);
		setStatic(ClientView.class, "currentState", null);
		((List<?>) field(ClientView.class, "listItems").get(null)).clear();
		((List<?>) field(ServerView.class, "listItems").get(null)).clear();
		((Map<?, ?>) field(SavedSettingsUtil.class, "currentLocale").get(SavedSettingsUtil.getInstance())).clear();
		open(Main.class);
		// Port 0 makes the system choose a free port; the socket closes at the end of the try so
		// the server under test can bind that port later.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Going through setPref makes the port reach SavedSettingsUtil the way a user change
		// would.
		setPref("portPref", String.valueOf(port));
	}

	@After
	public void closeSockets() throws IOException {
		for (Closeable c : toClose) {
			c.close();
		}
	}

	/** Changes a setting as the settings screen does. */
	protected static void setPref(String key, Object value) {
		// Opening Preferences registers its change listener, so the commit below triggers
		// reinitializeDefaultPrefs. Values that are not Boolean are cast to String, so any other
		// type throws ClassCastException.
		open(Preferences.class);
		android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		// commit writes synchronously and notifies listeners before returning, so the new setting
		// is in effect when setPref ends.
		editor.commit();
	}

	/** Opens an activity and lets it recreate itself for its locale, as SIView does once. */
	protected static <T extends Activity> T open(Class<T> activityClass) {
		// setup runs create, start and resume; the idle afterwards runs work the activity posted,
		// such as a recreate for its locale.
		org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(activityClass)
				.setup();
		idle();
		return controller.get();
	}

	protected static void idle() {
		// Runs every task queued on the main looper, which is how posted UI work gets done in
		// these tests.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		// Gives the condition 15 s, checking every 20 ms and idling the main looper between checks
		// so work posted by network threads can change the views.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	protected ServerView startServer() {
		ServerView server = open(ServerView.class);
		server.findViewById(R.id.startServerButton).performClick();
		// The server counts as up once a connection to the port succeeds.
		waitFor("server", () -> CommUtil.isConnectionValid("127.0.0.1", port));
		return server;
	}

	protected static void stopServer(ServerView server) {
		// Back asks for confirmation, and the positive button confirms leaving, which stops the
		// server.
		server.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** The server dialog: the one that is open, or the one that Select server opens. */
	protected static AlertDialog serverDialog(ClientView client) throws Exception {
		// The static flag tells whether the dialog is already open; if not, the Select server menu
		// item opens it.
		if (!(Boolean) field(ClientView.class, "isServerSelectionWindowOpen").get(null)) {
			shadowOf(client).clickMenuItem(R.id.selectServer);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Connects the client by IP, registers the name and waits for the clock sync to end. */
	protected ClientView joinClient(String name) throws Exception {
		ClientView client = open(ClientView.class);
		AlertDialog dialog = serverDialog(client);
		input(dialog).setText("127.0.0.1");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		input(nameDialog).setText(name);
		click(nameDialog, DialogInterface.BUTTON_POSITIVE);
		// The answer button is shown only after registration and clock sync have finished.
		waitFor("sync", () -> client.findViewById(R.id.answerButton).isShown());
		return client;
	}

	protected static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** Whether a popup with this message has been shown */
	protected static boolean shown(String message) {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage())) {
				return true;
			}
		}
		return false;
	}

	/** The app's private preference file, where SIView saves its data */
	protected static android.content.SharedPreferences savedData() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The preference file name comes from a string resource, so the tests read the same file
		// the app writes.
		return app.getSharedPreferences(app.getString(R.string.preference_file_key), android.content.Context.MODE_PRIVATE);
	}

	protected static EditText input(AlertDialog dialog) {
		// The dialog's custom view is expected to be the EditText itself, not a layout that holds
		// it.
		return (EditText) shadowOf(dialog).getView();
	}

	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static Field field(Class<?> owner, String name) throws Exception {
		// getDeclaredField sees only fields declared in that class, not inherited ones;
		// setAccessible lets private fields be read and set.
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		// The null receiver means only static fields can be set this way.
		field(owner, name).set(null, value);
	}

	/** A second player: a plain socket that speaks the app's line protocol. */
	protected class FakePlayer implements Closeable {
		final String id;
		/** How far this player's clock runs ahead of the host's */
		final long skew;
		/**
		 * The reader thread adds while the test thread reads, so the list is synchronized and got
		 * and lastState lock it while iterating.
		 */
		final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());
		private final Socket socket;
		private final PrintWriter out;

		FakePlayer(String id, String name, long skew) throws IOException {
			this.id = id;
			this.skew = skew;
			socket = new Socket("127.0.0.1", port);
			// With a 30 s read timeout, readLine throws an IOException after a long silence, which
			// ends the reader thread.
			socket.setSoTimeout(30000);
			toClose.add(this);
			// Autoflush makes each println go out at once, without an explicit flush.
			out = new PrintWriter(socket.getOutputStream(), true);
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Each line is parsed and stored; a SYNC_REQUEST is answered with its own timestamp
			// and this player's skewed clock joined by ';'.
			Thread reader = new Thread(() -> {
				try {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						Message message = Message.parse(line);
						received.add(message);
						if (Message.SYNC_REQUEST.equals(message.getType())) {
							send(Message.SYNC_RESPONSE, message.getTimestamp() + ";" + (System.currentTimeMillis() + skew));
						}
					}
				} catch (IOException e) {
					// closed
				}
			});
			// A daemon thread does not keep the JVM alive once the tests finish.
			reader.setDaemon(true);
			reader.start();
			// REGISTER is sent only after the reader runs, so the server's replies, including the
			// sync request, are not missed.
			send(Message.REGISTER, name);
		}

		void send(String type, String text) {
			// Every message carries the skewed clock: with skew 10000, a message sent at host time
			// T is stamped T + 10000.
			out.println(new Message(System.currentTimeMillis() + skew, id, type, text));
		}

		boolean got(String type) {
			synchronized (received) {
				return received.stream().anyMatch(m -> type.equals(m.getType()));
			}
		}

		/** The game as the last UPDATE showed it */
		State lastState() {
			synchronized (received) {
				// Searching from the newest message back returns the latest UPDATE, or null when
				// no UPDATE has arrived yet.
				for (int i = received.size() - 1; i >= 0; i--) {
					if (Message.UPDATE.equals(received.get(i).getType())) {
						return State.deserializeState(received.get(i).getText());
					}
				}
			}
			return null;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
