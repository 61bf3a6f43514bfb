/*
 * Android activity for a game client that connects through a ClientCommSocket, either to a typed
 * IPv4 address or by autoconnect, then asks for a player name and sends it as a REGISTER message.
 * Public methods such as onSyncronizationComplete, updateSummaryCallback, changeStatus,
 * enableAnswerButton, disableAnswerButton and onDisconnect update the screen from a State or a
 * status string. The comm object receives this activity when it is constructed. Pressing the
 * answer button, or any hardware key when that preference is on, sends ANSWER unless the button is
 * blocked. Static fields keep the last State, the player list and the dialog flag across activity
 * instances, so onResume can redraw a live session.
 */
package com.pritatia.siclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatia.adapters.PlayerAdapter;
import com.pritatia.comm.ClientCommSocket;
import com.pritatia.entity.Message;
import com.pritatia.entity.Player;
import com.pritatia.entity.State;
import com.pritatia.exceptions.ClientStartupException;
import com.pritatia.exceptions.IPAutodectException;
import com.pritatia.exceptions.ServerAutodectException;
import com.pritatia.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class ClientView extends SIView {

	public static final String TAG = "ClientView";

	/**
	 * Last State received. It is static so a new instance of the activity can redraw it in
	 * onResume, and null means there is no session to restore.
	 */
	private static State currentState = null;
	/**
	 * Starts true, so the first onCreate in a process opens no server dialog; selectServerPopup
	 * sets it while its dialog is up.
	 */
	private static boolean isServerSelectionWindowOpen = true;
	/**
	 * Backing list shared with the adapter; updateSummaryCallback refills it in place, so the
	 * adapter must be notified after each change.
	 */
	private static List<Player> listItems = new ArrayList<Player>();
	private PlayerAdapter adapter;
	public ClientCommSocket comm;
	/**
	 * Set by disableAnswerButton and cleared by enableAnswerButton; while it is true, answer sends
	 * nothing.
	 */
	private boolean isAnswerButtonBlocked = false;
	protected PowerManager.WakeLock mWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A dim-screen wake lock is held from here until onDestroy, keeping the screen on during
		// play. Any failure in this block is only logged, which can leave the activity half set
		// up.
		try {
			setLocale();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.clientview);
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					"My Tag");
			mWakeLock.acquire();
			setup();
		} catch (Throwable t) {
			Log.e(TAG, "Error 1 :: " + t.getMessage());
		}
		// On the first creation the flag is still true, so this step is skipped; later creations
		// open the server dialog at once. Either way the flag ends false.
		if (!isServerSelectionWindowOpen) {
			selectServerPopup(false);
		}
		isServerSelectionWindowOpen = false;
	}

	@SuppressLint("Wakelock")
	@Override
	public void onDestroy() {
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		super.onDestroy();
	}

	private void setup() {
		// Order matters: the adapter must exist before updateSummaryCallback runs, and comm must
		// exist before prepareAutoconnect calls it.
		populateList();
		comm = new ClientCommSocket(this);
		Button answerButton = (Button) findViewById(R.id.answerButton);
		answerButton.setBackgroundColor(Constants.COLOR_READY_BUTTON);
		prepareAutoconnect();
	}

	/**
	 * Handles a close from the server side by showing a notice and resetting the screen, without
	 * sending DISCONNECT.
	 */
	public void onDisconnect() {
		displayPopup(getString(R.string.serverIsClosed));
		disconnect(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The answer layout is restored and redrawn only when there is a saved state and an open
		// connection; otherwise the connect buttons are shown.
		if (currentState != null && comm != null && !comm.isConnectionClosed()) {
			onSyncronizationComplete();
			updateSummaryCallback(currentState);
		} else {
			LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.buttonHolder);
			buttonHolder.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.clientmenuview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isMenuProcessed = true;

		// Menu choices are: pick a server, go back to autoconnect, disconnect, or call whoAmI. Any
		// other item goes to SIView.
		switch (item.getItemId()) {
		case R.id.selectServer:
			selectServerPopup(false);
			break;
		case R.id.clearServer:
			prepareAutoconnect();
			break;
		case R.id.disconnect:
			disconnect(true);
			break;
		case R.id.whoami:
			whoAmI();
			break;
		default:
			isMenuProcessed = super.onOptionsItemSelected(item);
			break;
		}
		return isMenuProcessed;
	}

	private void registerUserPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.enterYourName));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Pre-fills the name last saved under KEY_SAVED_NAME. OK saves the edited name and sends
		// REGISTER; Cancel sends nothing.
		String savedName = getSavedData("KEY_SAVED_NAME");
		if (savedName != null) {
			input.setText(savedName);
		} else {
			input.setText("");
		}

		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String userName = input.getText().toString();
				saveData("KEY_SAVED_NAME", userName);
				registerUser(userName);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * The flag and the synchronized modifier allow one server dialog at a time. The OK and Cancel
	 * buttons clear the flag, and so does cancelling the dialog with the back key or a touch outside.
	 */
	private synchronized void selectServerPopup(boolean errorOnPreviousConnect) {
		if (!isServerSelectionWindowOpen) {
			isServerSelectionWindowOpen = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.enterServerIP));

			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);

			// Only accepts input that is still a prefix of a valid IPv4 address
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					// Deletions have an empty source and are always accepted. The check runs on
					// the text as it would read after the edit: returning an empty string drops
					// the typed characters, and returning null keeps them. Example: typing 6 after
					// 192.168.25 gives 192.168.256, which matches the pattern but fails the 255
					// check.
					if (end > start) {
						String destTxt = dest.toString();
						String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
						if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
							return "";
						} else {
							// split drops trailing empty strings, so 192.168. yields two groups
							// and valueOf never sees an empty one.
							String[] splits = resultingTxt.split("\\.");
							for (int i = 0; i < splits.length; i++) {
								if (Integer.valueOf(splits[i]) > 255) {
									return "";
								}
							}
						}
					}
					return null;
				}
			};

			input.setFilters(filters);

			// Pre-fills the last manually entered address; a blank saved value is ignored.
			String savedIP = getSavedData("KEY_SAVED_URL");
			if (savedIP != null && savedIP.trim().length() > 0) {
				input.setText(savedIP.trim());
			}

			builder.setView(input);

			// Set when a manual connect failed, so the reopened dialog shows the startup error
			// text.
			if(errorOnPreviousConnect){
				builder.setMessage(R.string.exceptionStartingClient);
			}
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The flag is cleared before connect so that a ClientStartupException inside
					// connect can reopen this dialog with the error message.
					String manualIPAddress = input.getText().toString().trim();
					saveManualIPAddress(manualIPAddress);
					isServerSelectionWindowOpen = false;
					connect(null);
				}

			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isServerSelectionWindowOpen = false;
					dialog.cancel();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isServerSelectionWindowOpen = false;
				}
			});

			builder.show();
		}
	}

	private void prepareAutoconnect() {
		// Drops the manual address given to comm, then labels the autoconnect button with the
		// local /24 network.
		comm.setManualServerIP(null);
		Button autoconnectButton = (Button) findViewById(R.id.autoconnectButton);
		try {
			String myIp = ClientCommSocket.getLocalIpAddress();
			String prefix = myIp.substring(0, myIp.lastIndexOf(".") + 1) + "0/24";
			autoconnectButton.setText(getString(R.string.autoConnectOnMask) + " " + prefix);
		} catch (Exception e) {
			autoconnectButton.setText(getString(R.string.noAutoconnectIsAvailable));
		}
	}

	private void saveManualIPAddress(String manualIPAddress) {
		// Labels the connect button, saves the address under KEY_SAVED_URL and hands it to comm.
		// An exception part way through is swallowed and skips the remaining steps.
		try {
			Button connectButton = (Button) findViewById(R.id.connectButton);
			connectButton.setText(getString(R.string.manuallyConnect) + " " + manualIPAddress);
			saveData("KEY_SAVED_URL", manualIPAddress);
			comm.setManualServerIP(manualIPAddress);
		} catch (Exception e) {

		}
	}

	private void registerUser(String username) {
		// Any exception from building or sending the message is ignored.
		try {
			Message message = new Message("REGISTER", username);
			comm.sendMessage(message);
		} catch (Exception e) {

		}
	}

	public void connect(View v) {
		// Passes false to startClient, where autoconnect passes true. On success the name dialog
		// follows, and a ClientStartupException reopens the server dialog with an error message.
		try {
			boolean isStartedSuccessfully = comm.startClient(false);
			if (isStartedSuccessfully) {
				registerUserPopup();
			}
		} catch (IPAutodectException e) {
			displayPopup(getString(R.string.autodetectingIpError));
		} catch (ServerAutodectException e) {
			displayPopup(getString(R.string.autodetectingServerError));
		} catch (ClientStartupException e) {
			selectServerPopup(true);
		}

	}

	public void autoconnect(View v) {
		try {
			// Same flow as connect, except that a ClientStartupException only shows a popup
			// instead of reopening the server dialog.
			boolean isStartedSuccessfully = comm.startClient(true);
			if (isStartedSuccessfully) {
				registerUserPopup();
			}

		} catch (IPAutodectException e) {
			displayPopup(getString(R.string.autodetectingIpError));
		} catch (ServerAutodectException e) {
			displayPopup(getString(R.string.autodetectingServerError));
		} catch (ClientStartupException e) {
			displayPopup(getString(R.string.exceptionStartingClient));
		}
	}

	public void answer(View v) {
		// Sends ANSWER and, when the vibrate-button preference is on, vibrates. Hardware keys
		// reach this method with a null view.
		if (!this.isAnswerButtonBlocked) {
			Message message = new Message("ANSWER", "name");
			comm.sendMessage(message);
			changeStatus("");
			if (savedSettingsUtil.isVibrateButtonPref()) {
				vibrate();
			}
		}
	}

	public void onSyncronizationComplete() {
		// Swaps the connect buttons for a large answer button.
		Button answerButton = (Button) findViewById(R.id.answerButton);
		LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.buttonHolder);
		buttonHolder.setVisibility(View.GONE);
		answerButton.setVisibility(View.VISIBLE);
		answerButton.setTextSize(60);
	}

	public void changeStatus(String status) {
		Button answerButton = (Button) findViewById(R.id.answerButton);

		// Both one-shot animations end on the ready color. Answering shows the active color for
		// 2000 ms, then ready for 500 ms; not answering shows blocked for 1000 ms, then ready for
		// 500 ms. Any other status, such as the empty string from answer, leaves the background
		// unchanged.
		AnimationDrawable blinkAnswering = new AnimationDrawable();
		AnimationDrawable blinkNotAnswering = new AnimationDrawable();

		blinkAnswering.addFrame(new ColorDrawable(Constants.COLOR_ACTIVE_BUTTON), 2000);
		blinkAnswering.addFrame(new ColorDrawable(Constants.COLOR_READY_BUTTON), 500);
		blinkAnswering.setOneShot(true);

		blinkNotAnswering.addFrame(new ColorDrawable(Constants.COLOR_BLOCKED_BUTTON), 1000);
		blinkNotAnswering.addFrame(new ColorDrawable(Constants.COLOR_READY_BUTTON), 500);
		blinkNotAnswering.setOneShot(true);

		if ("STATUS_ANSWERING".equals(status)) {
			answerButton.setBackgroundDrawable(blinkAnswering);
			blinkAnswering.start();
		} else if ("STATUS_NOT_ANSWERING".equals(status)) {
			answerButton.setBackgroundDrawable(blinkNotAnswering);
			blinkNotAnswering.start();
		}
	}

	private void changeTema(int tema) {
		TextView temaTitle = (TextView) findViewById(R.id.temaTitleClient);
		temaTitle.setText(getString(R.string.tema) + " " + tema);
	}

	private void changeQuestionPrice(int questionPrice) {
		// The question price is shown as the answer button's text.
		Button questionPriceBtton = (Button) findViewById(R.id.answerButton);
		questionPriceBtton.setText("" + questionPrice);
	}

	@SuppressWarnings("unused")
	private void setBackgroundColor(int color) {
		View view = getWindow().getDecorView();
		view.setBackgroundColor(color);
	}

	public void updateSummaryCallback(State state) {
		// An exception while copying players is logged and leaves the list partly filled. The
		// adapter is notified after that, then the tema label and question price are redrawn and
		// the answer button is unblocked.
		currentState = state;
		listItems.clear();
		try {
			for (Player p : state.getPlayers()) {
				listItems.add(p);
			}
		} catch (Exception ex) {
			Log.e("TAG", "Exception on updateSummaryCallback:" + ex.getMessage());
		}
		adapter.notifyDataSetChanged();

		changeTema(state.getCurrentTema());
		changeQuestionPrice(state.getCurrentQuestion());
		this.enableAnswerButton();
	}

	public void disconnect(boolean initiatedByClient) {
		// Returns to the connect screen by drawing State.EMPTY_STATE, which also re-enables the
		// answer button.
		currentState = null;
		LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.buttonHolder);
		buttonHolder.setVisibility(View.VISIBLE);
		updateSummaryCallback(State.EMPTY_STATE);
		// DISCONNECT is sent, and the connection closed, only when the user chose to disconnect. A
		// server-side close skips it.
		if (initiatedByClient) {
			Message message = new Message("DISCONNECT");
			comm.sendMessage(message);
			comm.close();
		}
	}

	public void enableAnswerButton() {
		Button answerButton = (Button) findViewById(R.id.answerButton);
		answerButton.setBackgroundColor(Constants.COLOR_READY_BUTTON);
		isAnswerButtonBlocked = false;
	}

	/**
	 * Blocks answer until enableAnswerButton runs or the next summary update arrives. Unlike
	 * answer, this always vibrates, whatever the vibrate preference.
	 */
	public void disableAnswerButton() {
		Button answerButton = (Button) findViewById(R.id.answerButton);
		answerButton.setBackgroundColor(Constants.COLOR_BLOCKED_BUTTON);
		isAnswerButtonBlocked = true;
		vibrate();
	}

	@Override
	protected void populateList() {
		// The row layout follows the client statistics preference. The adapter wraps the static
		// listItems, so changes made by updateSummaryCallback appear after notifyDataSetChanged.
		// Row taps do nothing.
		if (isStatisticsEnabled()) {
			adapter = new PlayerAdapter(this, R.layout.snglist_item_row_statistics, listItems);
		} else {
			adapter = new PlayerAdapter(this, R.layout.snglist_item_row_plain, listItems);
		}

		ListView listView = (ListView) findViewById(R.id.playersListClient);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	@Override
	protected boolean isStatisticsEnabled() {
		return savedSettingsUtil.isClientStatsPref();
	}

	@Override
	public void onBackPressed() {
		// With the connection closed, back just finishes. Otherwise a confirmation dialog appears:
		// OK disconnects, sending DISCONNECT, and finishes, while No leaves everything as it is.
		if (comm.isConnectionClosed()) {
			LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.buttonHolder);
			buttonHolder.setVisibility(View.VISIBLE);
			finish();
			return;
		}
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.closingActivity))
				.setMessage(getString(R.string.areYouSureCloseClient)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						disconnect(true);
						currentState = null;
						ClientView.this.finish();
					}
				}).setNegativeButton(getString(R.string.no), null).show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDispatched = false;

		// Any hardware key except menu, back and home acts as the answer button
		if (savedSettingsUtil.isHardwareButtonPref() && event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
				isDispatched = super.dispatchKeyEvent(event);
				break;

			default:
				this.answer(null);
				isDispatched = true;
				break;
			}
		} else {
			isDispatched = super.dispatchKeyEvent(event);
		}
		return isDispatched;
	}

}
