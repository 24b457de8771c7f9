/*
 * Drives SettingsActivity opened from the menu. It covers caching questions from the server into
 * preference slots, the summary that counts them, offline play from the cache, the error when
 * there is no network, and the sound, quiz and typing speed settings taking effect back on the
 * menu.
 */
package com.obnevo.chgkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	Player player;

	@Before
	public void setUp() throws Exception {
		player = new Player("Tester");
		player.host.step("tap Настройки");
	}

	@After
	public void tearDown() {
		player.stop();
	}

	SettingsActivity settings() {
		return (SettingsActivity) player.host.screen();
	}

	@Test
	public void cachingFillsFreeSlotsThatAnOfflineRoundThenPlays() throws Exception {
		player.host.step("tap Загрузить вопросы");
		// Choosing 5 shows a ProgressDialog until the download ends. The slots then hold 5
		// questions, the first beginning with the server's first question, and the list choice
		// itself is not stored as a preference.
		player.host.step("tap 5 вопросов");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(Start.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10));
		assertEquals(5, settings().mDBUtil.cacheCount());
		assertTrue(player.prefs().getString("q_cache_0", "").startsWith("101~Этот поэт"));
		assertFalse(settings().getPreferenceManager().getSharedPreferences().contains("CACHE_QUESTION"));

		player.host.step("back");
		// Reopening the settings must build the summary with the count of 5.
		player.host.step("tap Настройки");
		ListPreference list = (ListPreference) settings().findPreference("CACHE_QUESTION");
		assertTrue(list.getSummary().toString().endsWith("В запасе вопросов: 5"));

		player.host.step("back");
		player.host.step("server down");
		// With the server down, the round plays the first cached question and leaves 4 in the
		// cache.
		GameScreen game = player.round("Играть");
		assertTrue(((TextView) game.findViewById(R.id.txtQuestion)).getText().toString().startsWith("Этот поэт"));
		assertEquals(4, game.mUtil.cacheCount());
	}

	@Test
	public void cachingOfflineSaysItCannotConnect() throws Exception {
		// With no network, caching fails with the CustomDialog right after the tap, and nothing is
		// cached.
		player.host.step("network off");
		player.host.step("tap Загрузить вопросы");
		player.host.step("tap 10 вопросов");
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertEquals(0, settings().mDBUtil.cacheCount());
	}

	@Test
	public void theMenuReloadsTheSettingsForSoundSpeedAndQuizQuestions() throws Exception {
		// Turns sound off, turns quiz questions on and picks the fast speed. The theme keeps
		// playing until back returns to the menu, whose onResume calls
		// Settings.initSettingsListener, and fast then reads as a TYPE_SPEED of 25.
		player.host.step("tap Звук");
		player.host.step("tap Вопросы-викторины");
		player.host.step("tap Скорость печати вопроса");
		player.host.step("tap Быстро");
		assertTrue(MainScreen.mp.isPlaying());
		player.host.step("back");
		assertFalse(MainScreen.mp.isPlaying());
		assertEquals(25, Settings.TYPE_SPEED);
		// The round serves a quiz question and creates no tra sound with sound off, and the right
		// quiz answer scores more than 200 and at most 250.
		GameScreen game = player.round("Играть");
		assertEquals("Quiz: how many legs does a spider have?", ((TextView) game.findViewById(R.id.txtQuestion)).getText().toString());
		assertEquals(null, GameScreen.mpTrata);
		player.host.step("enter 8");
		int points = GameScreenTest.points(game);
		assertTrue(points > 200 && points <= 250);
	}
}
