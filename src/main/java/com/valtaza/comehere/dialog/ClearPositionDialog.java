/*
 * Bottom-sheet style dialog that offers to clear position information or cancel. The constructor
 * relabels the two buttons of a shared bottom-button layout and reveals an extra text view.
 * onCreate then pins the window to the screen bottom at full width with a slide animation. A tap
 * on either button reports CLEAR or CANCEL to the optional listener, and the dialog closes.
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

public class ClearPositionDialog extends BaseDialog implements View.OnClickListener{

	/**
	 * Both values are the ids of the buttons, so the listener receives the id of the view that was
	 * pressed.
	 */
	public static final int CANCEL = R.id.exit;
	public static final int CLEAR = R.id.logout;
	
	private BaseDialog.OnDialogItemClick onDialogItemClick;
	private Button clearPosition;
	private Button cancel;
	private TextView nearFriendTextView;	
	
	public ClearPositionDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_bottom_btn);
		
		clearPosition = (Button) findViewById(R.id.logout);
		clearPosition.setText("清除位置信息");
		clearPosition.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.exit);
		cancel.setText("取消");
		cancel.setOnClickListener(this);
		
		nearFriendTextView = (TextView)findViewById(R.id.nearFriendTextView);
		nearFriendTextView.setVisibility(View.VISIBLE);
		
		this.setCancelable(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
	    w.setGravity(Gravity.BOTTOM);
	    // The window spans the full width and only takes the height its content needs.
	    w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	    WindowManager.LayoutParams lp = w.getAttributes();	
		w.setAttributes(lp);
	    w.setWindowAnimations(R.style.userinfo_getpic_anim);	
	    this.setCanceledOnTouchOutside(true);
	}
	
	@Override
	public void onClick(View v) {
		// Buttons are matched by reference; the dialog is dismissed after the callback, whichever
		// view was clicked.
		if(v==clearPosition) {
			if(onDialogItemClick!=null) { onDialogItemClick.onDialogItemClick(this, CLEAR); }
		} else if (v == cancel){
			if (onDialogItemClick != null){ onDialogItemClick.onDialogItemClick(this, CANCEL);}
		}
		this.dismiss();
	}

	public void setOnDialogItemClick(OnDialogItemClick	 onDialogItemClick) {
		this.onDialogItemClick = onDialogItemClick;
	}
	
}
