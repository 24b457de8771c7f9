/*
 * Checks the name dialog that a device with no name on the server gets when it taps play or next.
 * It covers the local rules on length and characters, the server refusing a taken name, and what
 * Cancel and "do not ask again" do to the round. Player(null) registers no name, unlike the other
 * test classes.
 */
package com.obnevo.chgkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NameDialogTest {
	Player player;

	@Before
	public void setUp() throws Exception {
		player = new Player(null);
	}

	@After
	public void tearDown() {
		player.stop();
	}

	/** Taps play or next and waits for the name dialog that a device with no name gets. */
	NameDialog dialog(String tap) throws Exception {
		player.host.step("tap " + tap);
		// The dialog may show later than the step's settling, so the helper polls for up to ten
		// seconds.
		assertTrue(Start.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NameDialog && ShadowDialog.getLatestDialog().isShowing(), 10));
		return (NameDialog) ShadowDialog.getLatestDialog();
	}

	static String error(Dialog d) {
		TextView error = (TextView) d.findViewById(R.id.lblErrMessage);
		// A hidden label reads as empty, so an old message left in it does not count as an error.
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
	}

	@Test
	public void namesAreCheckedHereThenOnTheServer() throws Exception {
		NameDialog d = dialog("Играть");
		// "ab" breaks the 3 to 25 character rule and "Иван#1" has a sign, so both are refused
		// before anything is sent to the server.
		player.host.step("enter ab");
		assertEquals("Имя должно быть от 3 до 25 символов", error(d));
		player.host.step("enter Иван#1");
		assertEquals("Только буквы, цифры и пробелы", error(d));
		// This name passes the local rules and is refused by the server, so the test polls for the
		// error while the dialog stays open.
		player.host.step("enter анна");
		Start.waitFor(() -> !error(d).isEmpty(), 5);
		assertEquals("Это имя уже занято", error(d));
		assertTrue(d.isShowing());

		// A free name closes the dialog, starts the round and becomes the name in the device's
		// row, and a later skip shows 0 wins.
		player.host.step("enter Ёжик 7");
		Start.waitFor(() -> !d.isShowing(), 5);
		assertFalse(d.isShowing());
		assertTrue(Start.waitFor(() -> ((GameScreen) player.host.screen()).mTxtAnswer.isEnabled(), 10));
		assertEquals("Ёжик 7", player.own()[1]);
		assertEquals("0", ((TextView) player.round("Пропустить").findViewById(R.id.txtWins)).getText().toString());
	}

	@Test
	public void cancelGoesOnWithoutAName() throws Exception {
		dialog("Играть");
		// Without a name the wins show "--", but the answer is still scored. Next brings the
		// dialog back, and the score shown on the next screen is over 900.
		player.host.step("tap Отмена");
		GameScreen game = (GameScreen) player.host.screen();
		assertTrue(Start.waitFor(() -> game.mTxtAnswer.isEnabled(), 10));
		assertEquals("--", ((TextView) game.findViewById(R.id.txtWins)).getText().toString());
		player.host.step("enter Пушкин");
		Start.waitFor(() -> false, 1);
		dialog("Дальше");
		assertTrue(Integer.parseInt(((TextView) player.host.screen().findViewById(R.id.txtScores)).getText().toString()) > 900);
	}

	@Test
	public void doNotShowMoreKeepsTheDialogAndTheRankPostingAway() throws Exception {
		dialog("Играть");
		// Checking "do not ask again" and then cancelling keeps the dialog away at next. Skips and
		// scores then show 0 after two skips and an answer.
		player.host.step("tap Больше не спрашивать");
		player.host.step("tap Отмена");
		assertTrue(Start.waitFor(() -> ((GameScreen) player.host.screen()).mTxtAnswer.isEnabled(), 10));
		player.round("Пропустить");
		player.round("Пропустить");
		player.host.step("enter Волга");
		Start.waitFor(() -> false, 1);
		GameScreen next = player.round("Дальше");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0", ((TextView) next.findViewById(R.id.txtSkip)).getText().toString());
		assertEquals("0", ((TextView) next.findViewById(R.id.txtScores)).getText().toString());
	}
}
