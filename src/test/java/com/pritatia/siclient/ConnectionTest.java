/*
 * Connection tests that start the server screen on the test port and connect FakePlayers or real
 * ClientView screens over loopback. They check the server and client player lists, the server and
 * name dialogs, address filtering, autoconnect scanning, the ways a player or the host can leave,
 * and the state saved after each question. Most tests end with stopServer, so the port is free for
 * the next one.
 */
package com.pritatia.siclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.pritatia.comm.ClientCommSocket;
import com.pritatia.entity.Message;
import com.pritatia.entity.Player;
import com.pritatia.util.CommUtil;
import com.pritatia.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConnectionTest extends AppTestBase {

	/**
	 * The number of rows in the server's player list adapter, used to tell how many players are
	 * registered.
	 */
	private static int listed(ServerView server) {
		return ((ListView) server.findViewById(R.id.playersListServer)).getAdapter().getCount();
	}

	@Test
	public void serverStartListensOnThePortSettingAndAcceptsSeveralPlayers() throws Exception {
		ServerView server = startServer();
		// Once started, the start button hides and the countdown button takes its place.
		assertEquals(View.GONE, server.findViewById(R.id.startServerButton).getVisibility());
		assertEquals(View.VISIBLE, server.findViewById(R.id.startCountdownButton).getVisibility());

		FakePlayer bob = new FakePlayer("bob", "Bob: 2", 0);
		// An empty name is accepted, so a second player can register with "".
		FakePlayer eve = new FakePlayer("eve", "", 0);
		waitFor("both synced", () -> bob.got(Message.SYNC_COMPLETED) && eve.got(Message.SYNC_COMPLETED));
		waitFor("both listed", () -> listed(server) == 2);
		// The name keeps its colon and digit exactly as sent.
		assertEquals("Bob: 2", server.manager.getGameManager().getPlayerById("bob").getName());
		stopServer(server);
	}

	@Test
	public void aDestroyedServerScreenFreesThePortForTheNextOne() throws Exception {
		// recreate destroys this ServerView; the port must then refuse connections and a second
		// server must be able to bind it.
		startServer().recreate();
		idle();
		waitFor("port freed", () -> !CommUtil.isConnectionValid("127.0.0.1", port));
		stopServer(startServer());
	}

	@Test
	public void manualConnectFiltersTheAddressAndReportsFailures() throws Exception {
		ClientView client = open(ClientView.class);
		AlertDialog dialog = serverDialog(client);
		// dismissed with the back key, it opens again from the menu
		dialog.cancel();
		idle();
		dialog = serverDialog(client);
		assertTrue(dialog.isShowing());
		// None of these can begin a dotted IPv4 address (an octet above 255, an empty part, five
		// parts), so the filter leaves the field empty.
		for (String refused : new String[] { "256", "1..2", "1.2.3.4.5" }) {
			input(dialog).setText(refused);
			assertEquals("", input(dialog).getText().toString());
		}
		// A partial address is kept, so the filter accepts prefixes of a valid address.
		input(dialog).setText("10.0.");
		assertEquals("10.0.", input(dialog).getText().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);

		// With the manual dialog dismissed and no address chosen, Connect shows the autodetect
		// error.
		client.findViewById(R.id.connectButton).performClick();
		idle();
		assertEquals(client.getString(R.string.autodetectingServerError),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// nobody listens yet: the dialog comes back with the error and the last address
		dialog = serverDialog(client);
		input(dialog).setText("127.0.0.1");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(client.getString(R.string.exceptionStartingClient), shadowOf(again).getMessage());
		assertEquals("127.0.0.1", input(again).getText().toString());

		// Now that a server listens, the positive button of the same error dialog connects and
		// leads on to the name dialog.
		ServerView server = startServer();
		click(again, DialogInterface.BUTTON_POSITIVE);
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(client.getString(R.string.enterYourName), shadowOf(nameDialog).getTitle());
		// After a manual connect, the button label ends with the address used.
		assertEquals(client.getString(R.string.manuallyConnect) + " 127.0.0.1", text(client, R.id.connectButton));
		click(nameDialog, DialogInterface.BUTTON_NEGATIVE);
		stopServer(server);
	}

	@Test
	public void autoconnectOffersThisSubnetAndTheScanFindsTheServer() throws Exception {
		ClientView client = open(ClientView.class);
		String myIp = ClientCommSocket.getLocalIpAddress();
		assertEquals(client.getString(R.string.autoConnectOnMask) + " " + myIp.substring(0, myIp.lastIndexOf(".") + 1) + "0/24",
				text(client, R.id.autoconnectButton));

		// Scanning 127.0.0.x finds nothing before the server starts and an address in that range
		// after it.
		assertNull(new CommUtil().autoFindServer("127.0.0."));
		ServerView server = startServer();
		assertTrue(new CommUtil().autoFindServer("127.0.0.").startsWith("127.0.0."));
		stopServer(server);
	}

	@Test
	public void registeredPlayersReachEveryListAndSyncShowsTheAnswerButton() throws Exception {
		// A name saved earlier is filled into the name dialog.
		savedData().edit().putString("KEY_SAVED_NAME", "Alice").commit();
		ServerView server = startServer();
		ClientView client = open(ClientView.class);
		AlertDialog dialog = serverDialog(client);
		input(dialog).setText("127.0.0.1");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alice", input(nameDialog).getText().toString());
		click(nameDialog, DialogInterface.BUTTON_POSITIVE);

		waitFor("sync", () -> client.findViewById(R.id.answerButton).getVisibility() == View.VISIBLE);
		// After sync the connect buttons hide and the client shows topic 1 at price 10.
		assertEquals(View.GONE, client.findViewById(R.id.buttonHolder).getVisibility());
		assertEquals(client.getString(R.string.tema) + " 1", text(client, R.id.temaTitleClient));
		assertEquals("10", text(client, R.id.answerButton));

		FakePlayer bob = new FakePlayer("bob", "Bob", 0);
		ListView clientList = client.findViewById(R.id.playersListClient);
		waitFor("Bob on the client", () -> clientList.getAdapter().getCount() == 2);
		// Alice, who joined first, is row 0; Bob's own state shows both players.
		assertEquals("Alice", ((Player) clientList.getAdapter().getItem(0)).getName());
		assertEquals(2, bob.lastState().getPlayers().size());

		// the same id comes back under another name: renamed, not added
		FakePlayer robert = new FakePlayer("bob", "Robert", 0);
		waitFor("Robert synced", () -> robert.got(Message.SYNC_COMPLETED));
		waitFor("renamed", () -> "Robert".equals(((Player) clientList.getAdapter().getItem(1)).getName()));
		// The rename leaves the server list at two players.
		assertEquals(2, listed(server));
		stopServer(server);
		waitFor("client told", () -> shown(client.getString(R.string.serverIsClosed)));
	}

	@Test
	public void clientDisconnectDropsThePlayerAndClearServerGoesBackToAutoconnect() throws Exception {
		ServerView server = startServer();
		ClientView client = joinClient("Alice");
		FakePlayer bob = new FakePlayer("bob", "Bob", 0);
		waitFor("two listed", () -> listed(server) == 2);

		// Disconnecting from the menu drops Alice on the server and in Bob's state, brings back
		// the connect buttons and shows no read error.
		shadowOf(client).clickMenuItem(R.id.disconnect);
		waitFor("Alice dropped", () -> listed(server) == 1 && bob.lastState().getPlayers().size() == 1);
		assertEquals(View.VISIBLE, client.findViewById(R.id.buttonHolder).getVisibility());
		assertTrue(client.comm.isConnectionClosed());
		assertFalse(shown("Exception reading server, please restart"));

		assertEquals("127.0.0.1", client.comm.getManualServerIP());
		// Clear server forgets the manual address that the earlier connect stored.
		shadowOf(client).clickMenuItem(R.id.clearServer);
		assertNull(client.comm.getManualServerIP());
		stopServer(server);
	}

	@Test
	public void leavingTheClientScreenDisconnectsThePlayer() throws Exception {
		ServerView server = startServer();
		ClientView client = joinClient("Alice");
		// Back asks for confirmation; confirming finishes the screen and removes Alice from the
		// server.
		client.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(client.isFinishing());
		waitFor("Alice dropped", () -> listed(server) == 0);
		assertTrue(client.comm.isConnectionClosed());
		stopServer(server);
	}

	@Test
	public void hostLeavingDisconnectsEveryClientAndClosesTheServer() throws Exception {
		ServerView server = startServer();
		ClientView client = joinClient("Alice");
		FakePlayer bob = new FakePlayer("bob", "Bob", 0);
		waitFor("two listed", () -> listed(server) == 2);

		// When the host stops, Bob gets DISCONNECT, the client shows the closed message and the
		// port refuses connections.
		stopServer(server);
		assertTrue(server.isFinishing());
		waitFor("Bob told", () -> bob.got(Message.DISCONNECT));
		waitFor("client told", () -> shown(client.getString(R.string.serverIsClosed)));
		assertEquals(View.VISIBLE, client.findViewById(R.id.buttonHolder).getVisibility());
		assertTrue(client.comm.isConnectionClosed());
		assertFalse(CommUtil.isConnectionValid("127.0.0.1", port));
	}

	@Test
	public void eachNewQuestionIsSavedShownAgainAndClearedOnLeaving() throws Exception {
		ServerView server = startServer();
		FakePlayer bob = new FakePlayer("bob", "Bob", 0);
		waitFor("synced", () -> bob.got(Message.SYNC_COMPLETED));
		// Bob is scored and the question advanced, so the saved state holds price 20 and Bob at
		// 10.
		server.manager.getGameManager().getPlayerById("bob").addScore(10);
		server.manager.jumpToNextQuestion();
		idle();

		// A new ServerView restores that saved state before any message arrives.
		ServerView reopened = open(ServerView.class);
		assertEquals("20", text(reopened, R.id.startCountdownButton));
		Player saved = (Player) ((ListView) reopened.findViewById(R.id.playersListServer)).getAdapter().getItem(0);
		assertEquals("Bob", saved.getName());
		assertEquals(10, saved.getScore());

		stopServer(server);
		// Stopping the server empties the saved state.
		assertEquals("", savedData().getString("KEY_SAVED_STATE", ""));
	}

	@Test
	public void whoAmIShowsThisDevicesAddresses() throws Exception {
		// Both screens show the same address text; the reset in between makes sure the second
		// check reads the server screen's dialog.
		String addresses = Util.getAllLocalIPsAsString();
		shadowOf(open(ClientView.class)).clickMenuItem(R.id.whoami);
		idle();
		assertEquals(addresses, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.reset();
		shadowOf(open(ServerView.class)).clickMenuItem(R.id.whoami);
		idle();
		assertEquals(addresses, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
