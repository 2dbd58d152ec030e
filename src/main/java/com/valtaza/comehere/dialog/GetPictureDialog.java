/*
 * Bottom sheet that lets the user pick a picture source: camera, album or cancel. Camera and album
 * report CAMERA or ALBUM to the OnDialogItemClick listener, and each of the three buttons then
 * dismisses the dialog.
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

public class GetPictureDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Each constant equals its button's view id, so the value given to the listener is the same id
     * that onClick switches on.
     */
    public static final int CAMERA = R.id.cameraView;
    public static final int ALBUM = R.id.albumView;
    public static final int CANCEL = R.id.cancel;
    private Button cameraView, albumView, cancel;
    private OnDialogItemClick onDialogItemClick;

    public GetPictureDialog(Context context) {
        super(context);
        // This must come before setContentView, because requesting a window feature after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title
        setContentView(R.layout.dialog_userinfo_getpic);
        cameraView = (Button) findViewById(R.id.cameraView);
        cameraView.setVisibility(View.VISIBLE);
        cameraView.setOnClickListener(this);
        albumView = (Button) findViewById(R.id.albumView);
        albumView.setVisibility(View.VISIBLE);
        albumView.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        // Replaces BaseDialog's four-fifths width with the full width, anchored to the bottom.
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
    public void onClick(View v) {
        // Camera and album need a listener set first, as it is called unchecked. Cancel reports
        // nothing and falls through to dismiss.
        switch (v.getId()) {
            case R.id.cameraView:
                onDialogItemClick.onDialogItemClick(this, CAMERA);
                break;
            case R.id.albumView:
                onDialogItemClick.onDialogItemClick(this, ALBUM);
                break;
            case R.id.cancel:
                break;
        }
        dismiss();
    }
}
