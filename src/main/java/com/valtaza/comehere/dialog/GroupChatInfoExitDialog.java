/*
 * Bottom sheet with a clear-chat button and a cancel button on the shared clear-location layout.
 * It passes CLEAR or CANCEL to the OnDialogItemClick listener.
 */
package com.valtaza.comehere.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.valtaza.comehere.R;

public class GroupChatInfoExitDialog extends BaseDialog implements View.OnClickListener {
    /**
     * The names follow ClearLocationDialog, and the values are the layout's logout and exit button
     * ids.
     */
    public static final int CLEAR = R.id.logout;
    public static final int CANCEL = R.id.exit;
    private Button clearPosition, cancel;
    private OnDialogItemClick onDialogItemClick;

    public GroupChatInfoExitDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_clear_location);
        clearPosition = (Button) findViewById(R.id.logout);
        clearPosition.setText("清除聊天内容");
        clearPosition.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.exit);
        cancel.setText("取消");
        cancel.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        // A full-width bottom window replaces BaseDialog's centred four-fifths layout.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setAttributes(lp);
        dialogWindow.setWindowAnimations(R.style.menu_bottom_in_anim); // 添加动画
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        // No dismiss() follows, so the dialog stays open after either button unless it is touched
        // outside. The listener receives the dialog and can dismiss it, and it must be set before
        // any click.
        if (v == clearPosition) {
            onDialogItemClick.onDialogItemClick(this, CLEAR);
        } else if (v == cancel) {
            onDialogItemClick.onDialogItemClick(this, CANCEL);
        }
    }

    public void setOnDialogItemClick(OnDialogItemClick onDialogItemClick) {
        this.onDialogItemClick = onDialogItemClick;
    }
}
