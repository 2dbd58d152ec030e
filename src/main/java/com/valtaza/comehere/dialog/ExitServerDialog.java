/*
 * Bottom sheet offering logout and exit that reuses the clear-location layout with its default
 * button labels. A click goes to the OnDialogItemClick listener as LOGOUT or EXIT, then the dialog
 * closes.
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

public class ExitServerDialog extends BaseDialog implements View.OnClickListener {
    /**
     * LOGOUT and EXIT equal the layout's button ids, the same values as ClearLocationDialog's
     * CLEAR and CANCEL.
     */
    public static final int LOGOUT = R.id.logout;
    public static final int EXIT = R.id.exit;
    private Button logoutBtn, exitBtn;
    private OnDialogItemClick onDialogItemClick;

    public ExitServerDialog(Context context) {
        super(context);
        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title
        setContentView(R.layout.dialog_clear_location);
        logoutBtn = (Button) findViewById(R.id.logout);
        logoutBtn.setVisibility(View.VISIBLE);
        logoutBtn.setOnClickListener(this);
        exitBtn = (Button) findViewById(R.id.exit);
        exitBtn.setVisibility(View.VISIBLE);
        exitBtn.setOnClickListener(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        // Replaces BaseDialog's centred four-fifths window with a full-width bottom window that
        // slides in.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setAttributes(lp);
        dialogWindow.setWindowAnimations(R.style.menu_bottom_in_anim); // 添加动画
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        // The listener is called without a null check, so setOnDialogItemClick must be called
        // before either button can be clicked.
        if (v == logoutBtn) {
            onDialogItemClick.onDialogItemClick(this, LOGOUT);
        } else if (v == exitBtn) {
            onDialogItemClick.onDialogItemClick(this, EXIT);
        }
        dismiss();
    }

    public void setOnDialogItemClick(OnDialogItemClick onDialogItemClick) {
        this.onDialogItemClick = onDialogItemClick;
    }
}
