/*
 * Shows a message in a translucent window with no title bar and closes when its OK button is
 * tapped. The constructor keeps the message until onCreate puts it into the layout's label.
 */
package com.obnevo.chgkd;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with an OK button that closes it.
 */
public class CustomDialog extends Dialog {
	private String mMessage;

	public CustomDialog(Context context, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mMessage = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views exist only after setContentView, so both lookups below must come after it.
		setContentView(R.layout.custom_dialog);
		((TextView)findViewById(R.id.lblMessage)).setText(mMessage);
		((Button)findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
