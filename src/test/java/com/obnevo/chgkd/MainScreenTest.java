/*
 * Checks the menu that Start launches. The theme plays, the buttons lead to GameScreen and
 * SettingsActivity and back, Exit closes the app and stops the theme, and PercentLayout scales a
 * view that is added in code.
 */
package com.obnevo.chgkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Player player;
	Start host;

	@Before
	public void setUp() throws Exception {
		player = new Player("Tester");
		host = player.host;
	}

	@After
	public void tearDown() {
		player.stop();
	}

	@Test
	public void menuLeadsToTheRoundAndTheSettings() throws Exception {
		assertTrue(host.screen() instanceof MainScreen);
		assertTrue(MainScreen.mp.isPlaying());
		host.step("tap Играть");
		assertEquals(GameScreen.class, host.screen().getClass());
		host.step("tap Выход");
		assertEquals(MainScreen.class, host.screen().getClass());
		host.step("tap Настройки");
		assertEquals(SettingsActivity.class, host.screen().getClass());
	}

	@Test
	public void theMenuScalesAViewAddedInCodeToItsCanvas() throws Exception {
		PercentLayout menu = (PercentLayout) host.screen().findViewById(R.id.btnExit).getParent();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(640, 400);
		params.leftMargin = 640;
		View added = new View(menu.getContext());
		// The second view has no layout params, so the layout pass must also cope with default
		// params.
		menu.addView(added, params);
		menu.addView(new View(menu.getContext()));
		menu.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		menu.layout(0, 0, 640, 400);
		// Measured at 640 by 400, the view of 640 by 400 at left margin 640 comes out at half
		// each: left 320, width 320, height 200, which is a scale of one half.
		assertEquals(320, added.getLeft());
		assertEquals(320, added.getWidth());
		assertEquals(200, added.getHeight());
	}

	@Test
	public void exitClosesTheMenuAndItsTheme() throws Exception {
		// Exit finishes the only activity, so the host's stack empties and screen() returns null,
		// and the theme is no longer playing.
		host.step("tap Выход");
		assertEquals(null, host.screen());
		assertFalse(MainScreen.mp.isPlaying());
	}
}
