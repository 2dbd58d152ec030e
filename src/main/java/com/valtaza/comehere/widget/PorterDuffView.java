/*
 * Shows an image with an upload overlay: when loading is on and progress is from 0 to 100, onDraw
 * darkens the part below the progress line and writes the percentage in the middle. The setters
 * store their flag or value and call invalidate, so the next draw uses it.
 */
package com.valtaza.comehere.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 带上传进度的图片：上传中（isLoading）时，图片上还没传完的部分盖一层半透明黑色，并在中间显示百分比。
 * porterDuffMode 为 true 表示空位（还没有上传好的图片），上传成功后设为 false。
 */
public class PorterDuffView extends ImageView {

    private boolean porterDuffMode = true;
    private boolean loading;
    /**
     * -1 means no progress, and nothing is drawn over the image even while loading.
     */
    private int progress = -1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PorterDuffView(Context context) {
        super(context);
    }

    public PorterDuffView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getPorterDuffMode() {
        return porterDuffMode;
    }

    public void setPorterDuffMode(boolean porterDuffMode) {
        this.porterDuffMode = porterDuffMode;
        invalidate();
    }

    /**
     * @param progress 0 到 100，-1 表示没有进度
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loading || progress < 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        paint.setColor(0x99000000);
        // Covers from the progress line to the bottom in integer arithmetic: a height of 200 at
        // 30% covers y 60 to 200.
        canvas.drawRect(0, height * progress / 100, width, height, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is a fifth of the view height, with its baseline placed so that it is centered
        // vertically.
        canvas.drawText(progress + "%", width / 2f, (height - paint.ascent() - paint.descent()) / 2f,
                paint);
    }
}
