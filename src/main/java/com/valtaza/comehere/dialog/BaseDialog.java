package com.valtaza.comehere.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.valtaza.comehere.R;
import com.valtaza.comehere.util.Utils;

/**
 * Common base for the app's dialogs: centred, four fifths of the screen wide, closes on an outside
 * touch.
 */
public class BaseDialog extends Dialog {
    protected final String TAG = getClass().getSimpleName();
    private Context context;

    public BaseDialog(Context context) {
        this(context, R.style.defaultDialogStyle);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Four fifths of the screen width (displayMetrics[1]), multiplied before the integer
        // division, so 1080 gives 864.
        int[] displayMetrics = Utils.getDisplayMetrics(context);
        lp.width = displayMetrics[1] * 4 / 5;
        dialogWindow.setAttributes(lp);
        setCanceledOnTouchOutside(true);
    }

    /**
     * viewId is one of the subclass's public constants, such as OK or CANCEL.
     */
    public interface OnDialogItemClick {
        void onDialogItemClick(Dialog dialog, int viewId);
    }
}
