/*
 * Centred notice dialog with one confirm button that closes it. It has no listener, so nothing is
 * reported back.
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

public class PleaseLookDialog extends BaseDialog implements View.OnClickListener {

    private Button sureBtn;

    public PleaseLookDialog(Context context) {
        super(context);
        // This must run before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title
        setContentView(R.layout.dialog_pleaselook);
        sureBtn = (Button) findViewById(R.id.sureBtn);
        sureBtn.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        // Calling setLayout after super.onCreate makes the window full width instead of
        // BaseDialog's four fifths, while the gravity stays centred.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setAttributes(lp);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
		// Besides this button, a touch outside the window also closes the dialog.
		if ( v == sureBtn ) {
			dismiss();
		}
    }

}
