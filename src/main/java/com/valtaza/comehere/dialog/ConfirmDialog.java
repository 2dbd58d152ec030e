/*
 * Centred confirm dialog whose message and one or two buttons are set through chained calls. Its
 * clicks go to an optional OnDialogItemClick listener before it closes.
 */
package com.valtaza.comehere.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtaza.comehere.R;

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {
    public static final int OK = R.id.btnConfirm;
    public static final int CANCEL = R.id.btnCancel;
    private Button btnConfirm, btnCancel;
    private TextView contentText;
    private OnDialogItemClick onDialogItemClick;

    public ConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        contentText = (TextView) findViewById(R.id.dlgText);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Both buttons start hidden, and only the setContentText overloads show them, so a dialog
        // shown without one has no buttons.
        btnConfirm.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
    }

    /**
     * Shows only the confirm button, for a single-choice notice.
     */
    public ConfirmDialog setContentText(String text, String confirm) {
        contentText.setText(text);
        btnConfirm.setText(confirm);
        btnConfirm.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Delegates the text and confirm button to the two-argument overload, then adds the cancel
     * button.
     */
    public ConfirmDialog setContentText(String text, String confirm, String cancel) {
        setContentText(text, confirm);
        btnCancel.setText(cancel);
        btnCancel.setVisibility(View.VISIBLE);
        return this;
    }

    public ConfirmDialog setOnDialogItemClick(OnDialogItemClick onDialogItemClick) {
        this.onDialogItemClick = onDialogItemClick;
        return this;
    }

    @Override
    public void onClick(View view) {
        // OK and CANCEL equal the clicked ids, so the value passed on is the view id itself. Every
        // click dismisses afterwards.
        switch (view.getId()) {
            case R.id.btnConfirm:
                if (onDialogItemClick != null) {
                    onDialogItemClick.onDialogItemClick(this, OK);
                }
                break;
            case R.id.btnCancel:
                if (onDialogItemClick != null) {
                    onDialogItemClick.onDialogItemClick(this, CANCEL);
                }
                break;
            default:
                break;
        }
        dismiss();
    }
}
