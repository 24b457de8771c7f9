/*
 * Plays rounds of GameScreen through a named Player and its Start host against the question server
 * that Start runs. The tests check what the screen shows, the points, the sounds and the device's
 * row on the server after each outcome. round taps a label and waits until the answer field is
 * enabled. In the row that own returns, indexes 4, 5 and 6 count wins, skips and losses. tearDown
 * stops the server and releases any held request.
 */
package com.obnevo.chgkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	Player player;

	@Before
	public void setUp() throws Exception {
		player = new Player("Tester");
	}

	@After
	public void tearDown() {
		player.stop();
	}

	static String text(GameScreen game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the number after the header's last space, so a header ending in " 950" gives 950; a
	 * header with no trailing number makes parseInt throw.
	 */
	static int points(GameScreen game) {
		String header = text(game, R.id.txtAnswerHeader);
		return Integer.parseInt(header.substring(header.lastIndexOf(' ') + 1));
	}

	@Test
	public void roundTypesItsQuestionAndScoresARightAnswer() throws Exception {
		// The first round shows the server's first question, 0 wins before any answer, and 13 as
		// the rank the server reports for this device.
		GameScreen game = player.round("Играть");
		assertEquals("Этот поэт написал «Евгения Онегина».", text(game, R.id.txtQuestion));
		assertEquals("Редакция", text(game, R.id.txtAuthor));
		assertEquals("0", text(game, R.id.txtWins));
		assertEquals("13", text(game, R.id.txtRank));
		// mpTrata is static, so it is read from the class rather than from the screen.
		assertTrue(GameScreen.mpTrata.isPlaying());

		player.host.step("enter пушкин");
		assertTrue(text(game, R.id.txtAnswerHeader).startsWith("Верно!"));
		assertTrue(points(game) > 900);
		assertEquals("Пушкин", text(game, R.id.txtAnswer));
		assertEquals(game.getResources().getColor(R.color.dark_green), game.mTxtAnswer.getCurrentTextColor());
		assertEquals(View.VISIBLE, game.mFinalFrame.getVisibility());
		assertEquals(View.GONE, game.mAnswerNotCountLayout.getVisibility());
		assertEquals("Роман в стихах, 1823-1831.", text(game, R.id.txtComment));
		// Index 4 of the row counts wins, so one right answer makes it 1.
		assertEquals("1", player.own()[4]);

		// Tapping next opens a new screen, whose counters show the win and the points that were
		// just posted.
		GameScreen next = player.round("Дальше");
		assertEquals("1", text(next, R.id.txtWins));
		assertTrue(Integer.parseInt(text(next, R.id.txtScores)) > 900);
	}

	@Test
	public void wrongAnswerShowsTheRightOneAndRefineKeepsTheRoundOpen() throws Exception {
		GameScreen game = player.round("Играть");
		// A part of a longer answer asks the player to say more and leaves the field enabled; the
		// wrong second try then ends the round as a loss, which index 6 counts.
		player.host.step("enter Александр");
		assertEquals("Уточните ответ", text(game, R.id.txtAnswerHeader));
		assertTrue(game.mTxtAnswer.isEnabled());

		player.host.step("enter Лермонтов");
		assertEquals("Неверно. Правильный ответ: Пушкин", text(game, R.id.txtAnswerHeader));
		assertEquals(game.getResources().getColor(R.color.red), game.mTxtAnswer.getCurrentTextColor());
		assertEquals(View.VISIBLE, game.mAnswerNotCountLayout.getVisibility());
		assertEquals("1", player.own()[6]);
	}

	@Test
	public void hintsMaskTheAnswerAndDivideThePoints() throws Exception {
		GameScreen game = player.round("Играть");
		// The first hint masks every letter of the six-letter answer with a dash, and the next
		// hints open letters from its ends. Four taps leave the count at 3.
		player.host.step("tap Подсказка");
		assertEquals("------", game.mTxtAnswer.getHint().toString());
		player.host.step("tap Подсказка");
		assertEquals("П-----", game.mTxtAnswer.getHint().toString());
		player.host.step("tap Подсказка");
		player.host.step("tap Подсказка");
		assertEquals("П----н", game.mTxtAnswer.getHint().toString());
		assertEquals("Подсказок: 3", text(game, R.id.txtHelpsUsed));
		player.host.step("enter Пушкин");
		// With three hints the score must lie in (225, 250], against (450, 500] for one hint in
		// rotationKeepsTheRound.
		assertTrue(points(game) > 225 && points(game) <= 250);
	}

	@Test
	public void skipPostsASkipAndMovesOn() throws Exception {
		GameScreen game = player.round("Играть");
		// Skip moves on at once to a new screen with the second question, and index 5 of the row
		// counts the skip.
		GameScreen next = player.round("Пропустить");
		assertNotSame(game, next);
		assertEquals("Сколько клеток на шахматной доске?", text(next, R.id.txtQuestion));
		assertEquals("1", player.own()[5]);
	}

	@Test
	public void nextSavesALikedQuestion() throws Exception {
		File saved = new File(DBUtil.mRootPath + DBUtil.mTextPath + "questions.txt");
		// The file is deleted first, so the check sees only what this round appends. Its lines are
		// separated by \r\n, as the expected prefix shows.
		saved.delete();
		player.round("Играть");
		player.host.step("enter Пушкин");
		player.host.step("tap Вопрос понравился");
		// The liked question is written when next is tapped, not when the like is tapped.
		player.round("Дальше");
		String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		assertTrue(text.startsWith("Вопрос: Этот поэт написал «Евгения Онегина».\r\nОтвет: Пушкин\r\nАвтор: Редакция"));
	}

	@Test
	public void failedPostIsQueuedAndSentWithTheNextGoodOne() throws Exception {
		player.round("Играть");
		// With the server stopped, the win is kept in preferences as post_wins and post_score, and
		// waitFor lets the failing request finish.
		player.host.mServer.stop();
		player.host.step("enter Пушкин");
		Start.waitFor(() -> player.prefs().getInt("post_wins", 0) == 1, 5);
		assertEquals(1, player.prefs().getInt("post_wins", 0));
		assertTrue(player.prefs().getInt("post_score", 0) > 900);

		// A restart also resets mDownloadURL, because start returns the address. The next win then
		// posts both wins, so the row shows 2 and post_wins is back to 0.
		player.host.step("server up");
		player.round("Дальше");
		player.host.step("enter 64");
		assertEquals("2", player.own()[4]);
		assertEquals(0, player.prefs().getInt("post_wins", 0));
	}

	@Test
	public void offlineRoundPlaysACachedQuestionOrSaysItCannotConnect() throws Exception {
		// A cached question in slot 3 is played while the server is down, and the slot is cleared
		// once the question has been used.
		player.prefs().edit().putString("q_cache_3", "900~Из запаса?~Да~~~Автор~Комментарий~1~0~0~100~5~3~1").commit();
		player.host.step("server down");
		GameScreen game = player.round("Играть");
		assertEquals("Из запаса?", text(game, R.id.txtQuestion));
		assertEquals("", player.prefs().getString("q_cache_3", null));

		player.host.step("tap Выход");
		// With nothing left in the cache, play must end in the no-connection dialog. The dialog
		// comes after the failed request, so the test polls for it.
		player.host.step("tap Играть");
		Start.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog, 5);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Нет связи с сервером вопросов.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblMessage)).getText().toString());
	}

	@Test
	public void rotationKeepsTheRound() throws Exception {
		GameScreen game = player.round("Играть");
		// Recreating the screen must keep the question, the hint count and the open field, and the
		// single hint still caps the score at 500.
		player.host.step("tap Подсказка");
		player.host.step("rotate");
		GameScreen turned = (GameScreen) player.host.screen();
		assertNotSame(game, turned);
		assertEquals("Этот поэт написал «Евгения Онегина».", text(turned, R.id.txtQuestion));
		assertEquals("Подсказок: 1", text(turned, R.id.txtHelpsUsed));
		assertTrue(turned.mTxtAnswer.isEnabled());
		player.host.step("enter Пушкин");
		assertTrue(points(turned) > 450 && points(turned) <= 500);

		int points = points(turned);
		// After the answer, a wait and a second rotation must show the same points and still only
		// one win, so the result is neither scored nor posted twice.
		Start.waitFor(() -> false, 2);
		player.host.step("rotate");
		assertEquals(points, points((GameScreen) player.host.screen()));
		assertEquals("1", player.own()[4]);
	}

	@Test
	public void rotationWhileTheQuestionLoadsAsksAgainOnTheNewScreen() throws Exception {
		String server = DBUtil.mDownloadURL;
		// Only the play request goes to the held address, and the URL is restored before rotating.
		// After release makes that request fail, the new screen must load the question itself, and
		// the old request must not bring up an error dialog.
		DBUtil.mDownloadURL = player.held();
		player.host.step("tap Играть");
		DBUtil.mDownloadURL = server;
		player.host.step("rotate");
		player.release.countDown();
		GameScreen turned = (GameScreen) player.host.screen();
		assertTrue(Start.waitFor(() -> turned.mTxtAnswer.isEnabled(), 15));
		assertEquals("Этот поэт написал «Евгения Онегина».", text(turned, R.id.txtQuestion));
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
	}

	@Test
	public void aScreenLeftWhileItsClockRunsPostsNoTimeOut() throws Exception {
		GameScreen game = player.round("Играть");
		// The clock is cut short and the screen is left at once; its clock must not post a loss
		// later, so index 6 stays 0.
		game.mRoundTime = 2;
		player.round("Пропустить");
		assertEquals("0", player.own()[6]);
	}

	@Test
	public void timeOutEndsTheRoundWithNoAnswer() throws Exception {
		GameScreen game = player.round("Играть");
		// A clock of 1 runs out within the wait, and the round ends as a loss: the field is
		// disabled, the right answer is shown, and index 6 counts it.
		game.mRoundTime = 1;
		assertTrue(Start.waitFor(() -> !game.mTxtAnswer.isEnabled(), 5));
		assertEquals("Неверно. Правильный ответ: Пушкин", text(game, R.id.txtAnswerHeader));
		assertEquals("1", player.own()[6]);
	}

	@Test
	public void soundFollowsTheSettingAndStopsOnPause() throws Exception {
		player.round("Играть");
		player.host.step("tap Выход");
		// Leaving the round releases the tra player, which leaves it in the END state. With
		// USE_SOUND false, the next round creates neither sound, so both statics stay null.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(GameScreen.mpTrata).getState());
		Settings.USE_SOUND = false;
		player.round("Играть");
		assertNull(GameScreen.mpStart);
		assertNull(GameScreen.mpTrata);
	}

	@Test
	public void aFadeStartedOverAnotherReleasesBothPlayers() throws Exception {
		MediaPlayer first = MediaPlayer.create(player.host.screen(), R.raw.volchok);
		MediaPlayer second = MediaPlayer.create(player.host.screen(), R.raw.volchok);
		first.start();
		second.start();
		// The second fade starts while the first is still running, and both players must still
		// reach END; the release comes later, so the test polls.
		DBUtil.fadeOut(first);
		DBUtil.fadeOut(second);
		Start.waitFor(() -> shadowOf(first).getState() == ShadowMediaPlayer.State.END && shadowOf(second).getState() == ShadowMediaPlayer.State.END, 5);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}
}
