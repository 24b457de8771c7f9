/*
 * Checks RatingScreen opened from a round. It covers paging through the server's table, the
 * highlighting of the device's own row, keeping the page across rotation, and leaving the screen
 * or losing the server while a page loads. Each test starts in a round for a named player.
 */
package com.obnevo.chgkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingScreenTest {
	Player player;

	@Before
	public void setUp() throws Exception {
		player = new Player("Tester");
		player.round("Играть");
	}

	@After
	public void tearDown() {
		player.stop();
	}

	/** Takes a step (a tap or a rotation) and waits until the page is loaded. */
	RatingScreen step(String step) throws Exception {
		player.host.step(step);
		RatingScreen rating = (RatingScreen) player.host.screen();
		// The wait pane is gone once a page is in, so GONE marks the end of loading.
		assertTrue(Start.waitFor(() -> rating.mLytWaitPane.getVisibility() == View.GONE, 5));
		return rating;
	}

	static String cell(RatingScreen rating, int row, int id) {
		// row is the child index in mLytTable, counted from 0 on the page that is shown.
		return ((TextView) rating.mLytTable.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void ratingPagesThroughThePlayersFromTheRound() throws Exception {
		// The first of two pages holds 10 rows with the top scorer first; Prev is disabled there
		// and Next enabled.
		RatingScreen rating = step("tap ratingTouchPanel");
		assertEquals(10, rating.mLytTable.getChildCount());
		assertEquals("Анна", cell(rating, 0, R.id.tslName));
		assertEquals("9200", cell(rating, 0, R.id.tslScore));
		assertEquals("Страница 1 из 2", rating.mTxtPages.getText().toString());
		assertFalse(rating.mBtnPrev.isEnabled());
		assertTrue(rating.mBtnNext.isEnabled());
		assertEquals("13", rating.mTxtRank.getText().toString());

		step("tap btnNextPage");
		// The last page holds the remaining 3 rows, and the device's own row, the third, is the
		// only one in yellow. The first row has the morena_trans background and the second has
		// none.
		assertEquals(3, rating.mLytTable.getChildCount());
		assertEquals("Tester", cell(rating, 2, R.id.tslName));
		int yellow = rating.getResources().getColor(R.color.text_yellow);
		assertEquals(yellow, ((TextView) rating.mLytTable.getChildAt(2).findViewById(R.id.tslName)).getCurrentTextColor());
		assertTrue(yellow != ((TextView) rating.mLytTable.getChildAt(1).findViewById(R.id.tslName)).getCurrentTextColor());
		assertEquals(rating.getResources().getColor(R.color.morena_trans), ((ColorDrawable) rating.mLytTable.getChildAt(0).getBackground()).getColor());
		assertNull(rating.mLytTable.getChildAt(1).getBackground());
		assertEquals("Страница 2 из 2", rating.mTxtPages.getText().toString());
		assertTrue(rating.mBtnPrev.isEnabled());
		assertFalse(rating.mBtnNext.isEnabled());

		// Recreating the screen must keep page 2 and its rows.
		rating = step("rotate");
		assertEquals("Страница 2 из 2", rating.mTxtPages.getText().toString());
		assertEquals("Tester", cell(rating, 2, R.id.tslName));

		rating = step("tap btnPrevPage");
		assertEquals("Страница 1 из 2", rating.mTxtPages.getText().toString());
		// Exit returns to the round below the rating in the host's stack.
		player.host.step("tap Выход");
		assertTrue(player.host.screen() instanceof GameScreen);
	}

	@Test
	public void ratingLeftWhileItLoadsShowsNothingAfterwards() throws Exception {
		// The held address keeps the page request open while Back leaves the rating. After release
		// makes it fail, no error dialog may appear over the round.
		DBUtil.mDownloadURL = player.held();
		player.host.step("tap ratingTouchPanel");
		player.host.step("back");
		player.release.countDown();
		Start.waitFor(() -> false, 1);
		assertTrue(player.host.screen() instanceof GameScreen);
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
	}

	@Test
	public void ratingWithoutTheServerSaysItCannotConnect() throws Exception {
		player.host.step("server down");
		// The wait pane still goes away with the server down, and the CustomDialog reports the
		// failure.
		step("tap ratingTouchPanel");
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
