/*
 * Bottom sheet with a clear-position button and a cancel button that reports the choice to an
 * optional OnDialogItemClick listener and then closes. The constructor inflates the shared
 * clear-location layout, relabels its buttons and shows the nearby-friends text. onCreate, run on
 * first show, moves the window to the bottom with a slide-in animation.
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

public class ClearLocationDialog extends BaseDialog implements View.OnClickListener{
    /**
     * These values equal the layout's button ids, so a listener tells the buttons apart by
     * comparing viewId with CLEAR or CANCEL.
     */
    public static final int CLEAR = R.id.logout;
    public static final int CANCEL = R.id.exit;
    private Button clearPosition,cancel;
    private TextView nearFriendTextView;
    private OnDialogItemClick onDialogItemClick;

    public ClearLocationDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_clear_location);
        clearPosition = (Button) findViewById(R.id.logout);
        clearPosition.setText("清除位置信息");
        clearPosition.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.exit);
        cancel.setText("取消");
        cancel.setOnClickListener(this);

        nearFriendTextView = (TextView)findViewById(R.id.nearFriendTextView);
        nearFriendTextView.setVisibility(View.VISIBLE);

        // setCanceledOnTouchOutside(true) in onCreate also makes the dialog cancelable, so this
        // false holds only until the first show.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        // Calling setLayout after super.onCreate replaces BaseDialog's four-fifths width with the
        // full screen width.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setAttributes(lp);
        dialogWindow.setWindowAnimations(R.style.menu_bottom_in_anim); // 添加动画
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        // Matches by view reference, and the listener is optional. The dialog closes whatever was
        // clicked.
        if (v == clearPosition) {
            if (onDialogItemClick != null) {
                onDialogItemClick.onDialogItemClick(this, CLEAR);
            }
        } else if (v == cancel) {
            if (onDialogItemClick != null) {
                onDialogItemClick.onDialogItemClick(this, CANCEL);
            }
        }
        dismiss();
    }

    public void setOnDialogItemClick(OnDialogItemClick onDialogItemClick) {
        this.onDialogItemClick = onDialogItemClick;
    }
}
