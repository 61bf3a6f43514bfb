/*
 * Game-flow tests on a running server: who gets the turn when clocks differ, how judging changes
 * scores and the price, the countdown, and the player and server menus. serverWithBob sets the
 * server field that price and player read, so it runs first in each test. judge sends Bob's answer
 * and presses a button in the answering dialog; the tests show positive adds the price, neutral
 * subtracts it and negative cancels with no change.
 */
package com.pritatia.siclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.ListView;

import com.pritatia.entity.Message;
import com.pritatia.entity.Player;
import com.pritatia.util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameTest extends AppTestBase {

	private ServerView server;

	private String price() {
		return text(server, R.id.startCountdownButton);
	}

	private Player player(String id) {
		return server.manager.getGameManager().getPlayerById(id);
	}

	/** Starts the server and lets the first second, in which answers are ignored, pass. */
	private FakePlayer serverWithBob(long skew) throws Exception {
		server = startServer();
		FakePlayer bob = new FakePlayer("bob", "Bob", skew);
		waitFor("Bob synced", () -> bob.got(Message.SYNC_COMPLETED));
		// getLastCutoutTime marks the start of the question; answers sent within the first second
		// of it would not open the answering dialog.
		waitFor("a second after start", () -> System.currentTimeMillis() - server.manager.getLastCutoutTime() > 1000);
		return bob;
	}

	private AlertDialog answeringDialog() {
		// Other dialogs may be the latest one, so it waits for a showing dialog titled with the
		// answering title.
		waitFor("answering dialog", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& server.getString(R.string.answeringTitle).equals(shadowOf(dialog).getTitle());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void judge(FakePlayer answering, int button) {
		answering.send(Message.ANSWER, "name");
		click(answeringDialog(), button);
	}

	@Test
	public void earliestAnswerByCorrectedClockGetsTheTurn() throws Exception {
		// The volume key counts as an answer only with the hardware button setting on.
		setPref("hardwareButtonPref", true);
		FakePlayer bob = serverWithBob(10000);
		ClientView alice = joinClient("Alice");

		// Bob's clock runs 10 s ahead, but he presses first
		bob.send(Message.ANSWER, "name");
		// Alice answers after Bob, though Bob's timestamp is 10 s later; Bob still gets the turn,
		// so the server orders answers by clocks corrected with the synced offset.
		alice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

		AlertDialog dialog = answeringDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Bob"));
		waitFor("Bob answers", () -> bob.got(Message.STATUS_ANSWERING));
		// A client whose player is not answering gets an animated answer button while someone else
		// answers.
		waitFor("Alice waits", () -> alice.findViewById(R.id.answerButton).getBackground() instanceof AnimationDrawable);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		stopServer(server);
		waitFor("Alice told", () -> shown(alice.getString(R.string.serverIsClosed)));
	}

	@Test
	public void judgingChangesScoresAndMovesOn() throws Exception {
		FakePlayer bob = serverWithBob(0);
		ClientView alice = joinClient("Alice");

		// Correct at price 10 gives Bob 10 and moves the price to 20 on the server and the client.
		judge(bob, DialogInterface.BUTTON_POSITIVE);
		waitFor("correct", () -> bob.got(Message.ANSWER_CORRECT));
		assertEquals(10, player("bob").getScore());
		waitFor("next price everywhere", () -> "20".equals(price())
				&& "20".equals(text(alice, R.id.answerButton)));

		// Cancel leaves both score and price alone.
		judge(bob, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(10, player("bob").getScore());
		assertEquals("20", price());

		// Wrong at price 20 takes 20 off: 10 - 20 = -10, and the price stays for the other player.
		judge(bob, DialogInterface.BUTTON_NEUTRAL);
		waitFor("incorrect", () -> bob.got(Message.ANSWER_INCORRECT));
		assertEquals(-10, player("bob").getScore());
		assertEquals("20", price());

		// the last player also misses: next question, everyone restored
		alice.findViewById(R.id.answerButton).performClick();
		// Alice misses too, 0 - 20 = -20; with everyone out the price moves to 30 and missed
		// players are restored.
		click(answeringDialog(), DialogInterface.BUTTON_NEUTRAL);
		waitFor("restored", () -> bob.got(Message.RESTORE_PLAYER) && "30".equals(price()));
		ListView aliceList = alice.findViewById(R.id.playersListClient);
		// Row 0 is Bob at -10 and row 1 is Alice at -20, as they joined in that order.
		waitFor("scores on the client", () -> ((Player) aliceList.getAdapter().getItem(1)).getScore() == -20
				&& ((Player) aliceList.getAdapter().getItem(0)).getScore() == -10);
		stopServer(server);
		waitFor("Alice told", () -> shown(alice.getString(R.string.serverIsClosed)));
	}

	@Test
	public void aPlayerWhoMissedAndLeftDoesNotHoldUpTheNextQuestion() throws Exception {
		FakePlayer bob = serverWithBob(0);
		FakePlayer eve = new FakePlayer("eve", "Eve", 0);
		waitFor("Eve synced", () -> eve.got(Message.SYNC_COMPLETED));
		judge(bob, DialogInterface.BUTTON_NEUTRAL);
		// Bob missed and then leaves, so Eve is the only one left to answer.
		bob.send(Message.DISCONNECT, "NA");
		waitFor("Bob gone", () -> eve.lastState().getPlayers().size() == 1);
		judge(eve, DialogInterface.BUTTON_POSITIVE);
		// Eve's correct answer still moves on to price 20, so the departed player does not hold up
		// the next question.
		waitFor("next question", () -> eve.got(Message.ANSWER_CORRECT) && eve.lastState().getCurrentQuestion() == 20);
		stopServer(server);
	}

	@Test
	public void countdownTicksWithToneAndTimesOut() throws Exception {
		FakePlayer bob = serverWithBob(0);
		// Resetting first counts only the countdown's tones.
		ShadowToneGenerator.reset();
		server.findViewById(R.id.startCountdownButton).performClick();
		// Keeps each distinct price label: price 10, ticks 5 to 1, then 20 after the time-out,
		// with one tone for each of the five ticks.
		List<String> seen = new ArrayList<>(Arrays.asList(price()));
		waitFor("time-out", () -> {
			if (!price().equals(seen.get(seen.size() - 1))) {
				seen.add(price());
			}
			return bob.lastState().getCurrentQuestion() == 20;
		});
		assertEquals(Arrays.asList("10", "5", "4", "3", "2", "1", "20"), seen);
		assertEquals(5, ShadowToneGenerator.getPlayedTones().size());

		// an answer right after the time-out is ignored
		bob.send(Message.ANSWER, "name");
		// The answer arrives after the time-out; 700 ms later no answer is active and no answering
		// dialog is showing.
		Thread.sleep(700);
		idle();
		assertFalse(server.manager.hasActiveAnswers());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		stopServer(server);
	}

	@Test
	public void answerStopsTheCountdownAndCancelLetsItGoOn() throws Exception {
		setPref("countdownSoundPref", false);
		FakePlayer bob = serverWithBob(0);
		ShadowToneGenerator.reset();
		// COUNTDOWN_SECONDS is a shared static, so the finally block puts it back to 5 for the
		// other tests.
		Constants.COUNTDOWN_SECONDS = 2;
		try {
			server.findViewById(R.id.startCountdownButton).performClick();
			waitFor("first tick", () -> "2".equals(price()));
			bob.send(Message.ANSWER, "name");
			AlertDialog dialog = answeringDialog();
			// 2.5 s is longer than the 2 s countdown, yet the price is still 10, so the answer
			// paused the countdown.
			Thread.sleep(2500);
			idle();
			assertEquals(10, bob.lastState().getCurrentQuestion());

			// Cancel lets the countdown go on until it times out to 20, with no tones since the
			// sound setting is off.
			click(dialog, DialogInterface.BUTTON_NEGATIVE);
			waitFor("time-out after the countdown went on", () -> bob.lastState().getCurrentQuestion() == 20);
			assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		} finally {
			Constants.COUNTDOWN_SECONDS = 5;
		}
		stopServer(server);
	}

	/** Long press on the first row of the server's list, then the menu item */
	private void contextMenu(int item) {
		ListView list = server.findViewById(R.id.playersListServer);
		waitFor("row", () -> list.getChildCount() > 0);
		// The long press opens the context menu as a dialog, whose items are chosen by index.
		list.showContextMenuForChild(list.getChildAt(0));
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void playerContextMenuRevertsCancelsAndEditsTheScore() throws Exception {
		FakePlayer bob = serverWithBob(0);
		judge(bob, DialogInterface.BUTTON_POSITIVE);
		waitFor("Bob scored", () -> bob.lastState().getPlayers().get(0).getScore() == 10);

		contextMenu(0);
		// Reverting the correct +10 gives -10; cancelling after that gives 0.
		waitFor("reverted", () -> bob.lastState().getPlayers().get(0).getScore() == -10);
		contextMenu(1);
		waitFor("cancelled", () -> bob.lastState().getPlayers().get(0).getScore() == 0);
		// "5" sets the score to 5; "" and "-" then leave it at 5. The correct count stays 1
		// through all of this.
		for (String change : new String[] { "5", "", "-" }) {
			contextMenu(2);
			AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
			input(edit).setText(change);
			click(edit, DialogInterface.BUTTON_POSITIVE);
			waitFor("edited", () -> bob.lastState().getPlayers().get(0).getScore() == 5);
		}
		assertEquals(1, player("bob").getCorrectAnswers());
		stopServer(server);
	}

	@Test
	public void serverMenuAdjustsPriceClearsScoreAndStartsNewGame() throws Exception {
		FakePlayer bob = serverWithBob(0);

		shadowOf(server).clickMenuItem(R.id.menuAdjustQuestion);
		// Item 4 sets price 50; item 5 leaves the price at 50.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		idle();
		waitFor("price 50", () -> bob.lastState().getCurrentQuestion() == 50);
		shadowOf(server).clickMenuItem(R.id.menuAdjustQuestion);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		idle();
		assertEquals("50", price());
		// The next question after 50 starts topic 2 at price 10.
		server.manager.jumpToNextQuestion();
		waitFor("next topic", () -> bob.lastState().getCurrentTema() == 2 && bob.lastState().getCurrentQuestion() == 10);

		player("bob").addScore(30);
		// Clear score goes back to topic 1 with score and correct count at 0.
		shadowOf(server).clickMenuItem(R.id.clearScore);
		waitFor("cleared", () -> bob.lastState().getCurrentTema() == 1 && bob.lastState().getPlayers().get(0).getScore() == 0
				&& bob.lastState().getPlayers().get(0).getCorrectAnswers() == 0);

		shadowOf(server).clickMenuItem(R.id.startNewGame);
		// A new game disconnects every player and empties both lists.
		waitFor("everyone out", () -> bob.got(Message.DISCONNECT) && bob.lastState().getPlayers().isEmpty()
				&& ((ListView) server.findViewById(R.id.playersListServer)).getAdapter().getCount() == 0);
		stopServer(server);
	}
}
