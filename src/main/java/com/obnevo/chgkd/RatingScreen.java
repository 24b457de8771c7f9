/*
 * Shows one page of a rating table that is fetched on a background thread. updateList locks the
 * paging buttons, shows a spinning wait pane and starts a worker that builds a key from the device
 * id, page number and page size. The worker sends that key through DBUtil.postLocation and stores
 * the reply in _ratingInfo. The handler then runs reloadRating on the UI thread, which parses the
 * reply into table rows, the player's own summary and the page controls. nextPage and prevPage
 * change _page and repeat the cycle, and the page number survives recreation through the retained
 * non-configuration object.
 */
package com.obnevo.chgkd;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RatingScreen extends Activity {
	public static final String TAG = "CHGK";

	/**
	 * Rows per page and zero-based page index. Both go into the request key, so they must be set
	 * before updateList starts a worker.
	 */
	int _numPerPage;
	int _page;
	Resources resources;
	private LayoutInflater _inflater;
	private Handler handler;

	FrameLayout mLytWaitPane;
	ImageButton mBtnPrev;
	ImageButton mBtnNext;
	ImageView mImgWaitIcon;
	TextView mTxtWins;
	TextView mTxtLoss;
	TextView mTxtSkip;
	TextView mTxtRank;
	TextView mTxtScore;
	TextView mTxtAverageTime;
	TextView mTxtPages;
	LinearLayout mLytTable;
	private Animation _rotate;
	/**
	 * Written by the worker thread and read by reloadRating on the UI thread. It is null until the
	 * first reply; if the request throws, no message is sent and the value stays as it was.
	 */
	private String _ratingInfo;
	public DBUtil mUtil;
	String mDeviceId;
	private Thread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating);

		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);

		resources = getResources();
		// Device id stored in the app's private preferences; it is part of every request key.
		mDeviceId = getSharedPreferences("com.obnevo.chgkd", MODE_PRIVATE).getString("device_id", "");
		mUtil = new DBUtil(this);
		_rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_wait);

		mLytWaitPane = (FrameLayout) findViewById(R.id.lytWaitPane);
		mImgWaitIcon = (ImageView) findViewById(R.id.icnWait);
		mTxtWins = (TextView) findViewById(R.id.txtWins);
		mTxtLoss = (TextView) findViewById(R.id.txtErrors);
		mTxtSkip = (TextView) findViewById(R.id.txtSkip);
		mTxtRank = (TextView) findViewById(R.id.txtRank);
		mTxtScore = (TextView) findViewById(R.id.txtScores);
		mTxtAverageTime = (TextView) findViewById(R.id.txtMidTime);
		mTxtPages = (TextView) findViewById(R.id.txtCount);
		mBtnPrev = (ImageButton) findViewById(R.id.btnPrevPage);
		mBtnNext = (ImageButton) findViewById(R.id.btnNextPage);

		mBtnPrev.setEnabled(false);
		mBtnNext.setEnabled(false);

		TextView txtNumRows = (TextView) findViewById(R.id.txtNumRows);

		_ratingInfo = null;
		mLytTable = (LinearLayout) findViewById(R.id.lytTable);
		_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Page size is read from a layout text view, so that text must be a plain integer or
		// parseInt throws during creation.
		_numPerPage = Integer.parseInt(txtNumRows.getText().toString());

		// After a rotation the array returned by onRetainNonConfigurationInstance restores the
		// page; a fresh start begins at page 0.
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			Object[] savedValues = (Object[]) data;
			_page = (Integer) savedValues[0];
		} else {
			_page = 0;
		}

		// Created on the UI thread, so the worker's empty message makes reloadRating run where
		// views may be touched; a screen that was left or recreated meanwhile drops the reply.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isFinishing() && !isChangingConfigurations())
					reloadRating();
			}
		};

		updateList();
	}

	/**
	 * Both buttons are disabled before the fetch so a second tap cannot start another request;
	 * reloadRating re-enables them from the new total.
	 */
	private void updateList() {
		mBtnPrev.setEnabled(false);
		mBtnNext.setEnabled(false);
		mLytWaitPane.setVisibility(View.VISIBLE);
		mImgWaitIcon.startAnimation(_rotate);
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					// The key combines device id, page and page size, so each page gets its own
					// request; for page 2 with 10 rows the values passed are the id, 2 and 10.
					String key = DBUtil.getKey(new Object[] { mDeviceId, _page, _numPerPage });
					_ratingInfo = mUtil.postLocation(new String[] { "g", "k" }, new String[] { "r",
							key });
					// The message is sent only after _ratingInfo is assigned, so reloadRating
					// reads this request's reply.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	private void reloadRating() {
		mLytWaitPane.setVisibility(View.GONE);
		// An empty or blank reply skips parsing and shows the connection dialog instead; the wait
		// pane is hidden in both cases.
		if (_ratingInfo != null && _ratingInfo.trim().length() > 0) {
			mLytTable.removeAllViews();
			// Reply layout: part 0 holds the rows separated by '|', part 1 the total row count,
			// and an optional part 2 the player's own row. Each row's fields are separated by ';'.
			String[] parts = _ratingInfo.split("~"); 

			String[] rt = parts[0].split("\\|");
			String _name = "";
			// When present, the player's row fills the summary: field 0 rank, 1 name (kept for
			// highlighting), 2 score, 3 average time, 4 wins, 5 skips, 6 losses. The skip and loss
			// views are null-checked because the layout may omit them.
			if (parts.length >= 3) {
				String rl[] = parts[2].split(";");
				mTxtRank.setText(rl[0]);
				_name = rl[1];
				mTxtScore.setText(rl[2]);
				mTxtAverageTime.setText(rl[3]);
				mTxtWins.setText(rl[4]);
				if (mTxtSkip != null) {
					mTxtSkip.setText(rl[5]);
				}
				if (mTxtLoss != null) {
					mTxtLoss.setText(rl[6]);
				}
			}

			for (int i = 0; i < rt.length; i++) {
				String[] rl = rt[i].split(";");
				View v = _inflater.inflate(R.layout.stat_line, null);
				TextView tNum = ((TextView) v.findViewById(R.id.tslNumber));
				tNum.setText(rl[0]);
				TextView tName = ((TextView) v.findViewById(R.id.tslName));
				tName.setText(rl[1]);
				TextView tScore = ((TextView) v.findViewById(R.id.tslScore));
				tScore.setText(rl[2]);
				TextView tTime = ((TextView) v.findViewById(R.id.tslTime));
				tTime.setText(rl[3]);
				TextView tWin = ((TextView) v.findViewById(R.id.tslWin));
				tWin.setText(rl[4]);
				TextView tSkip = ((TextView) v.findViewById(R.id.tslSkip));
				if (tSkip != null) {
					tSkip.setText(rl[5]);
				}
				TextView tLost = ((TextView) v.findViewById(R.id.tslLost));
				if (tLost != null) {
					tLost.setText(rl[6]);
				}
				// The row whose name matches the player's, compared without case, gets brighter
				// colours with a black shadow.
				if (_name.equalsIgnoreCase(rl[1])) {
					tNum.setTextColor(resources.getColor(R.color.white));
					tNum.setShadowLayer(1, 1, 1, resources.getColor(R.color.black));
					tName.setTextColor(resources.getColor(R.color.text_yellow));
					tName.setShadowLayer(1, 1, 1, resources.getColor(R.color.black));
					tScore.setTextColor(resources.getColor(R.color.text_morena));
					tScore.setShadowLayer(1, 1, 1, resources.getColor(R.color.black));
					tTime.setTextColor(resources.getColor(R.color.text_morena));
					tTime.setShadowLayer(1, 1, 1, resources.getColor(R.color.black));
					tWin.setTextColor(resources.getColor(R.color.text_green));
					tWin.setShadowLayer(1, 1, 1, resources.getColor(R.color.black));
					if (tSkip != null) {
						tSkip.setTextColor(resources.getColor(R.color.text_orange));
						tSkip.setShadowLayer(1, 1, 1, resources.getColor(R.color.black));
					}
					if (tLost != null) {
						tLost.setTextColor(resources.getColor(R.color.text_red));
						tLost.setShadowLayer(1, 1, 1, resources.getColor(R.color.black));
					}
				}
				// Rows 0, 2, 4 and so on get the tinted background, which gives alternating
				// stripes.
				if (i % 2 == 0) {
					v.setBackgroundColor(resources.getColor(R.color.morena_trans));
				}
				mLytTable.addView(v);
			}
			// Total pages are rounded up: a total of 45 with 10 per page gives 4.5, so 5 pages.
			int _totalPages = (int) Math.ceil(((float) Integer.parseInt(parts[1].trim()) / _numPerPage));
			// Next is enabled only below the last zero-based index. On page 4 of 5 pages, 4 < 4
			// fails and Next stays off, while the label shows 5 of 5.
			mBtnNext.setEnabled(_page < _totalPages - 1);
			mBtnPrev.setEnabled(_page > 0);
			mTxtPages.setText(String.format(resources.getString(R.string.page_num_from_num), _page + 1, _totalPages));
		} else {
			// Error message
			new CustomDialog(this, resources.getString(R.string.cant_connect)).show();
		}
	}

	public void exitRound(View v) {
		finish();
	}

	/**
	 * Page changes reuse updateList, which keeps both buttons disabled until the new page's reply
	 * sets them again.
	 */
	public void nextPage(View v) {
		_page++;
		updateList();
	}

	public void prevPage(View v) {
		_page--;
		updateList();
	}

	/**
	 * Runs before recreation. A running worker is interrupted and only _page is carried over, so
	 * the new instance fetches that page again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
		// Save all the values that will be needed to use again
		return (new Object[] {_page});
	}
}
