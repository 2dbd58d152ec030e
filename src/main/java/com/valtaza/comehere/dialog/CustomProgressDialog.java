/*
 * A dialog with a spinning image and one line of text. The constructor inflates the layout and
 * finds both views, onStart starts an endless rotation and onStop clears it, so the image turns
 * only while the dialog is shown.
 */
package com.valtaza.comehere.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaza.comehere.R;

/**
 * 进度对话框：转动的加载图标和一行提示文字
 */
public class CustomProgressDialog extends Dialog {

    private ImageView loadingImageView;
    private TextView loadingMsg;

    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        setContentView(R.layout.custom_progress_dialog);
        loadingImageView = (ImageView) findViewById(R.id.loadingImageView);
        loadingMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
    }

    /**
     * Returns this so the call can be chained, e.g. new
     * CustomProgressDialog(ctx).setMessage(text).show().
     */
    public CustomProgressDialog setMessage(String msg) {
        loadingMsg.setText(msg);
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pivots at the view's centre and makes one linear turn per 1000 ms, repeated until
        // cleared.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loadingImageView.startAnimation(rotate);
    }

    @Override
    protected void onStop() {
        super.onStop();
        loadingImageView.clearAnimation();
    }
}
