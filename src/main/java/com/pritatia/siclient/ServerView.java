/*
 * Runs the host side of a networked game with timed, priced questions. The screen opens a server
 * socket, gives each accepted connection to a ServerSocketClient bound to the shared
 * ServerManager, and drives a countdown for each question on a background thread. The manager
 * calls back into updatePlayersList, updateCountdown, showAnsweringPopup and saveCurrentState.
 * Menu and context actions change scores, the question price and answers through the manager's
 * game manager, then notify clients. Player rows live in a static list shown by a PlayerAdapter,
 * and the game state is saved as a preference string so a later launch can restore it.
 */
package com.pritatia.siclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatia.adapters.PlayerAdapter;
import com.pritatia.comm.server.ServerManager;
import com.pritatia.comm.server.ServerSocketClient;
import com.pritatia.entity.Player;
import com.pritatia.entity.State;
import com.pritatia.util.Constants;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ServerView extends SIView {
    public static final String TAG = "ServerView";
    /**
     * Static, so the same list outlives a rebuilt screen and is shared by every instance. The
     * adapter wraps this list directly, so changes to it need notifyDataSetChanged.
     */
    private static List<Player> listItems = new ArrayList<Player>();
    private PlayerAdapter adapter;
    private ServerSocket serverSocket;
    private ServerView serverView = this;

    /**
     * Field initializers run in order, so serverView is already set when the manager is built with
     * it.
     */
    ServerManager manager = new ServerManager(serverView);

    protected PowerManager.WakeLock mWakeLock;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.serverview);

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on, dimmed, while this activity hosts the game; onDestroy releases it.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        mWakeLock.acquire();

        // Runs after setContentView because setup looks up views in that layout.
        setup();
    }

    @Override
    @SuppressLint("Wakelock")
    public void onDestroy() {
        // Closing the socket makes the blocked accept in startServer throw, which ends the
        // listening thread.
        mWakeLock.release();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Server socket not closed");
        }

        super.onDestroy();
    }

    private void setup() {
        // The string is empty when nothing was saved or when the state was cleared on exit. A
        // string that fails to deserialize is logged and treated the same way.
        String savedStateString = getSavedData("KEY_SAVED_STATE");
        State savedState = null;

        if (savedStateString != null && savedStateString.trim().length() > 0) {
            try {
                savedState = State.deserializeState(savedStateString);
            } catch (Exception e) {
                Log.e(ServerView.TAG, "Exception deserializing saved state");
            }
        }

        // The adapter must exist before updatePlayersList calls notifyDataSetChanged on it.
        populateList();

        if (savedState == null) {
            // Without saved state, the title shows tema 1.
            changeTema(1);
        } else {
            updatePlayersList(savedState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.layout.servermenuview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Unknown ids fall through to the base class, which handles settings and help.
        switch (item.getItemId()) {
        case R.id.whoami:
            whoAmI();
            break;
        case R.id.clearScore:
            manager.clearScore();
            break;
        case R.id.startNewGame:
            manager.startNewGame();
            break;
        case R.id.menuAdjustQuestion:
            adjustQuestionPricePopup();
            break;

        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void startServer(View view) {
        // The accept loop runs off the UI thread until accept throws, usually because the socket
        // was closed on exit. The finally block then closes the socket, and the outer catch shows
        // a popup, which displayPopup skips once the screen is finishing.
        new Thread() {
            public void run() {
                try {
                    int port = savedSettingsUtil.getPortPref();
                    serverSocket = new ServerSocket(port);
                    Socket socket = null;
                    try {
                        while (true) {
                            socket = serverSocket.accept();
                            try {
                                // One client object per connection, all sharing the manager. If
                                // its setup fails, the connection is reported and closed, and the
                                // loop keeps accepting.
                                new ServerSocketClient(socket, manager);
                            } catch (IOException e) {
                                displayPopup(getString(R.string.connectionError));
                                socket.close();
                            }
                        }
                    } finally {
                        serverSocket.close();
                    }
                } catch (Exception e) {
                    displayPopup(getString(R.string.cannotEstablishConnection));
                }
            }
        }.start();

        // The buttons swap at once on the UI thread, before the background bind has succeeded or
        // failed.
        Button startServerButton = (Button) findViewById(R.id.startServerButton);
        Button startCountdownButton = (Button) findViewById(R.id.startCountdownButton);

        startServerButton.setVisibility(View.GONE);
        startCountdownButton.setVisibility(View.VISIBLE);
        startCountdownButton.setTextSize(60);
    }

    public void startCountdown(View view) {
        // Only one countdown runs at a time; the thread sets the started flag itself.
        if (!manager.isCountdownStarted()) {
            vibrate();
            new Thread() {
                public void run() {
                    manager.setCountdownStarted(true);

                    // Ticks once a second, showing COUNTDOWN_SECONDS, then one less, down to 1;
                    // with 10 it shows 10 through 1 over about ten seconds. An answer during the
                    // count clears the answered flag and ends the thread without touching the
                    // started flag.
                    for (int i = 0; i < Constants.COUNTDOWN_SECONDS; i++) {
                        if (manager.isAnswered()) {
                            manager.setAnswered(false);

                            return;
                        }

                        manager.updateCountdown(Constants.COUNTDOWN_SECONDS - i);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Error sleeping for 1 second");
                        }
                    }

                    // After the last tick, if nobody answered and no answers are active, the
                    // cutoff time is recorded and the game moves to the next question with both
                    // flags reset. While answers are active, nothing changes here.
                    if (manager.isAnswered()) {
                        manager.setAnswered(false);
                    } else {
                        if (!manager.hasActiveAnswers()) {
                            manager.setLastCutoutTime(System.currentTimeMillis());
                            vibrate();
                            manager.jumpToNextQuestion();
                            manager.setAnswered(false);
                            manager.setCountdownStarted(false);
                        }
                    }
                }
            }.start();
        }
    }

    public void saveCurrentState(String currentState) {
        saveData("KEY_SAVED_STATE", currentState);
    }

    public void updateCountdown(int secondsLeft) {
        // The countdown button also shows the question price; changeQuestionPrice writes to the
        // same button.
        Button questionPriceBtton = (Button) findViewById(R.id.startCountdownButton);
        questionPriceBtton.setText("" + secondsLeft);
    }

    @Override
    protected void populateList() {
        // The row layout depends on the server statistics setting.
        if (isStatisticsEnabled()) {
            adapter = new PlayerAdapter(this, R.layout.snglist_item_row_statistics, listItems);
        } else {
            adapter = new PlayerAdapter(this, R.layout.snglist_item_row_plain, listItems);
        }

        ListView listView = (ListView) findViewById(R.id.playersListServer);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Each menu item id is its index in the string array, and onContextItemSelected
                // relies on those indexes.
                if (v.getId() == R.id.playersListServer) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    Player player = listItems.get(info.position);

                    menu.setHeaderTitle(new StringBuilder(getString(R.string.modifyPlayer)).append(" ").append(player.getName())
                            .toString());
                    String[] menuItems = getResources().getStringArray(R.array.serverPlayerContextMenuItem);
                    for (int i = 0; i < menuItems.length; i++) {
                        menu.add(Menu.NONE, i, i, menuItems[i]);
                    }
                }
            }
        });
    }

    @Override
    protected boolean isStatisticsEnabled() {
        return savedSettingsUtil.isServerStatsPref();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        // The player is taken from the list row, then looked up again by id in the game manager,
        // so changes apply to the game's own player object.
        Player player = listItems.get(info.position);

        // Id 0 reverts, 1 cancels and 2 edits the score. Any other id returns false so the event
        // passes on.
        if (menuItemIndex == 0) {
            revertUserAnswer(player);
        } else if (menuItemIndex == 1) {
            cancelUserAnswer(player);
        } else if (menuItemIndex == 2) {
            editUserPopup(player);
        } else {
            result = false;
        }

        return result;
    }

    private void revertUserAnswer(Player player) {
        manager.getGameManager().getPlayerById(player.getId()).revertUserAnswer();
        manager.notifyClientsOnStatusChange();
    }

    private void cancelUserAnswer(Player player) {
        manager.getGameManager().getPlayerById(player.getId()).cancelUserAnswer();
        manager.notifyClientsOnStatusChange();
    }

    private void editUserPopup(final Player player) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(new StringBuilder(getString(R.string.modifyUser)).append(" ").append(player.getName()).toString());

        final EditText input = new EditText(this);
        // Signed numbers are allowed: entering -20 passes -20 to modifyScore, and the default 0
        // passes 0.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText("0");
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int changeScore;
                try {
                    changeScore = Integer.parseInt(input.getText().toString());
                } catch (NumberFormatException e) {
                    // empty or incomplete number: leave the score unchanged
                    return;
                }

                manager.getGameManager().getPlayerById(player.getId()).modifyScore(changeScore);
                manager.notifyClientsOnStatusChange();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void adjustQuestionPricePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.questionPriceAlertTitle));

        // Entries 0 to 4 map to (index + 1) * 10, so the third entry gives 30. The last entry, at
        // index 5, only closes the dialog.
        String[] types = { "10", "20", "30", "40", "50", getString(R.string.cancel) };

        builder.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which < 5) {
                    int price = (which + 1) * 10;
                    manager.getGameManager().setCurrentQuestion(price);
                    manager.notifyClientsOnStatusChange();
                }
            }
        });

        builder.show();
    }

    public void updatePlayersList(State state) {
        // Replaces the shared list's contents in place so the adapter sees them. If reading the
        // players throws, the partial list is still shown.
        listItems.clear();

        try {
            for (Player p : state.getPlayers()) {
                listItems.add(p);
            }
        } catch (Exception ex) {
            Log.e("TAG", "Exception on updatePlayersList" + ex.getMessage());
        }

        adapter.notifyDataSetChanged();

        changeQuestionPrice(state.getCurrentQuestion());
        changeTema(state.getCurrentTema());
    }

    public void showAnsweringPopup(String name, final String playerId) {
        // Setting answered first makes a running countdown stop at its next check.
        manager.setAnswered(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.answeringTitle));

        builder.setMessage(new StringBuilder(getString(R.string.answering)).append(" ").append(name).append(". ")
                .append(getString(R.string.isAnswerCorrect)).toString())
                .setPositiveButton(getString(R.string.buttonCorrect), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        manager.processAnswerCallback(Constants.ANSWER_CORRECT, playerId);
                    }
                }).setNeutralButton(getString(R.string.buttonInorrect), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        manager.processAnswerCallback(Constants.ANSWER_INCORRECT, playerId);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        manager.processAnswerCallback(Constants.ANSWER_CANCEL, playerId);
                    }
                });
        // The dialog can't be cancelled, so the host must press one of the three buttons, and the
        // manager always gets a callback.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();

        // The dialog's buttons exist only after show, so they are sized after it.
        Button correctButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button incorrectButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        correctButton.setTextSize(18);
        incorrectButton.setTextSize(18);
        cancelButton.setTextSize(12);
    }

    private void changeTema(int tema) {
        TextView temaTitle = (TextView) findViewById(R.id.temaTitleServer);
        temaTitle.setText(new StringBuilder(getString(R.string.tema)).append(" ").append(tema).toString());
    }

    private void changeQuestionPrice(int questionPrice) {
        Button questionPriceBtton = (Button) findViewById(R.id.startCountdownButton);
        questionPriceBtton.setText("" + questionPrice);
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.closingActivity))
                .setMessage(getString(R.string.areYouSureCloseServer))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // putString with null removes the saved state, so the next launch starts
                        // fresh. Closing the listening socket ends the accept loop before the
                        // screen finishes.
                        manager.disconnectAll();
                        saveData("KEY_SAVED_STATE", null);
                        try {
                            if (serverSocket != null && !serverSocket.isClosed()) {
                                serverSocket.close();
                            }
                        } catch (Exception e) {
                            displayPopup(getString(R.string.cannotCloseConnection));
                        }
                        finish();
                    }

                }).setNegativeButton(getString(R.string.no), null).show();
    }

    @Override
    public void onResume() {
        // Delegates to the base class, which applies the saved locale and may rebuild the screen.
        super.onResume();
    }

    @Override
    public void displayPopup(final String message) {
        runOnUiThread(new Thread() {
            public void run() {
                // None on a finishing or destroyed screen, whose server socket was closed on purpose
                if (!isFinishing() && (Build.VERSION.SDK_INT < 17 || !isDestroyed())) {
                    createPopup(message);
                }
            }
        });
    }

    private void createPopup(String message) {
        // The same one-button dialog as in the base class, built on this activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.show();
    }

}
