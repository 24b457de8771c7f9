/*
 * Full-screen translucent dialog that asks for a player name, checks it locally, then posts it
 * with the device id on a background thread and reacts on the UI thread to the reply code. Cancel,
 * or a reply of 0, hides the dialog and hands control back to the GameScreen through
 * nameDialogContinue, while replies -1 and -2 show an error and keep it open. The constructor sets
 * the screen's mUtil, which the worker thread later uses for the post.
 */
package com.obnevo.chgkd;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class NameDialog extends Dialog {
	TextView txtError;
	EditText txtInput;
	CheckBox chkNotShow;
	GameScreen mScreen;
	
	public NameDialog(GameScreen screen) {
		super(screen, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mScreen = screen;
		// Assigned before onCreate runs, so mUtil is already set on the screen when finishEnter's
		// worker thread calls postLocation.
		mScreen.mUtil = new DBUtil(mScreen);
	}

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.name_dialog);
		 Button btnOk = (Button)findViewById(R.id.btnOk);
		 Button btnCancel = (Button)findViewById(R.id.btnCancel);
		 txtInput = (EditText)findViewById(R.id.txtEnterName);
		 txtError = (TextView)findViewById(R.id.lblErrMessage);
		 chkNotShow = (CheckBox)findViewById(R.id.chkNotShow);
		 
		 txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					finishEnter();
				}
				// Returning false leaves the default IME handling of the action in place.
				return false;
			}
		});
		 
		 btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finishEnter();
			}
		});
		 
		 btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NameDialog.this.hide();
				mScreen.nameDialogContinue();
			}
		});
	}
	 
	/**
	 * chkNotShow is assigned only in onCreate, so this must not be called before the dialog has
	 * been created.
	 */
	public boolean doNotShow() {
		return chkNotShow.isChecked();
	}
	
	private void finishEnter() {
		txtError.setText("");
		txtError.setVisibility(View.GONE);
		
		// The Handler is built here on the UI thread, so handleMessage runs there and may touch
		// the views, and the worker thread only passes the reply code as msg.what.
		final Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					NameDialog.this.hide();
					mScreen.nameDialogContinue();					
				} else if (msg.what == -1) {
					txtError.setText(NameDialog.this.getContext().getResources().getString(R.string.name_exist));
					txtError.setVisibility(View.VISIBLE);					
				}  else if (msg.what == -2) {
					txtError.setText(NameDialog.this.getContext().getResources().getString(R.string.name_exist));
					txtError.setVisibility(View.VISIBLE);					
				}
			}
		};
		
		final String name = txtInput.getText().toString();
		// The allowed length is 3 to 25 characters inclusive, so a 2-character or a 26-character
		// name is rejected before any network call. String.matches requires the whole name to
		// consist of the listed letters, digits and spaces.
		if (name.length() < 3 || name.length() > 25) {
			txtError.setText(this.getContext().getResources().getString(R.string.name_too_long));
			txtError.setVisibility(View.VISIBLE);	
		} else if (!name.matches("[a-zA-Z\u0430-\u044f\u0410-\u042f\u0401\u04510-9 ]+")) {
			txtError.setText(this.getContext().getResources().getString(R.string.name_not_match));
			txtError.setVisibility(View.VISIBLE);					
		} else {
			// This is reached only when the name passed both checks. A reply other than "0", "-1"
			// or "-2" sends no message, so the dialog stays open with no error shown.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String ret = mScreen.mUtil.postLocation(new String[] {"g", "k"}, new String[]{
							"n", DBUtil.getKey(new Object[]{mScreen.mDeviceId, name})});
					if ("0".equals(ret)) {
						h.sendEmptyMessage(0);
					} else if ("-1".equals(ret)) {
						h.sendEmptyMessage(-1);
					} else if ("-2".equals(ret)) {
						h.sendEmptyMessage(-2);
					}
				}
			});
			t.start();
		}		
	}
	 
	 public void okPressed(View v) {
	 }
	 
	 public void cancel(View v) {
	 }
}
