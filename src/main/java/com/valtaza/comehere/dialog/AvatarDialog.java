/*
 * Shows a user's avatar enlarged in a centred dialog. The constructor inflates the layout, makes a
 * tap on the image close the dialog and applies the caller's window animation; setAvatar then
 * fills the image. It extends Dialog directly, so BaseDialog's width and outside-touch setup do
 * not apply.
 */
package com.valtaza.comehere.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.image.ImageManager;

/**
 * 显示大头像的dialog
 */
public class AvatarDialog extends Dialog {
    private Context context;
    private ImageView avatar;
    private int animation;

    public AvatarDialog(Context context, int animation) {
        super(context, R.style.customAvatarDialogStyle);
        this.context = context;
        this.animation = animation;
        setContentView(R.layout.dialog_handpic);
        avatar = (ImageView)findViewById(R.id.image);
        avatar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        windowDeploy();
        setCancelable(true);
    }

    /**
     * A null URI shows the bundled default avatar; any other value goes to ImageManager to be
     * loaded into the same view.
     */
    public void setAvatar(String avatarUri) {
        if (avatarUri == null) {
            avatar.setImageResource(R.drawable.default_user_avatar);
        } else {
            ImageManager.getInstance().loadUserAvatar(avatarUri, avatar);
        }
    }

    private void windowDeploy() {
        Window dialogWindow = getWindow();
        dialogWindow.setWindowAnimations(animation); // 添加动画
        dialogWindow.setGravity(Gravity.CENTER);

    }
}
