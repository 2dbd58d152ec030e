/*
 * Bottom sheet with a message, an SMS button and a cancel button. Only the SMS button is reported
 * to the OnDialogItemClick listener, and a click on either button closes the dialog.
 */
package com.valtaza.comehere.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valtaza.comehere.R;

public class HeierRecipientDialog extends BaseDialog implements View.OnClickListener {
	public static final int SMS = R.id.smsBtn;
	public static final int CANCEL = R.id.cancel;

	private Button smsBtn, cancel,heiBtn;
	private OnDialogItemClick onDialogItemClick;

	public HeierRecipientDialog(Context context) {
		super(context);
		// The title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title
		setContentView(R.layout.dialog_heier_recipient);
		TextView messageText = (TextView) findViewById(R.id.messageText);
		messageText.setVisibility(View.VISIBLE);
		
		
		smsBtn = (Button) findViewById(R.id.smsBtn);
		smsBtn.setVisibility(View.VISIBLE);
		smsBtn.setOnClickListener(this);

		cancel = (Button) findViewById(R.id.cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		// Full-width bottom sheet with a slide-in animation, overriding BaseDialog's four-fifths
		// width.
		dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		dialogWindow.setWindowAnimations(R.style.menu_bottom_in_anim); // 添加动画
		setCanceledOnTouchOutside(true);
	}

	public void setOnDialogItemClick(OnDialogItemClick onDialogItemClick) {
		this.onDialogItemClick = onDialogItemClick;
	}

	@Override
	public void onClick(View view) {
		// Only smsBtn has a case, and it calls the listener unchecked, so one must be set first.
		// Cancel falls through to dismiss without notifying, so CANCEL is never sent.
		switch (view.getId()) {
		case R.id.smsBtn:
			onDialogItemClick.onDialogItemClick(this, SMS);
			break;
		}
		dismiss();
	}
}
