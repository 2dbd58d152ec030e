/*
 * Draws a vertical strip of 27 labels, "#" then A to Z, each in an equal slice of the view height,
 * and maps touch positions to a slice. onTouchEvent tracks the touched slice in selectIndex, which
 * onDraw uses to color that label. It reports each change of letter and the release to the one
 * registered listener.
 */
package com.valtaza.comehere.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valtaza.comehere.R;

/**
 * 字母索引条：竖排显示 # A-Z，按下或滑动到某个字母时通知监听器，抬起时通知结束。
 * "#" 在最前，与 LanguageComparator_CN 排出的分组顺序一致。
 */
public class AssortView extends View {

    /**
     * 字母索引条的触摸监听
     */
    public interface OnTouchAssortListener {
        /** 手指按下或移到字母 s 上 */
        public void onTouchAssortListener(String s);

        /** 手指抬起 */
        public void onTouchAssortUP();
    }

    private static final String[] ASSORT = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no label is selected; another value is held only while a finger is down.
     */
    private int selectIndex = -1;
    private OnTouchAssortListener onTouch;

    public AssortView(Context context) {
        super(context);
    }

    public AssortView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchAssortListener(OnTouchAssortListener onTouch) {
        this.onTouch = onTouch;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        float interval = (float) height / ASSORT.length;
        // The text is 70% of the smaller of slice height and view width, so labels fit both ways.
        paint.setTextSize(Math.min(interval, width) * 0.7f);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < ASSORT.length; i++) {
            paint.setColor(i == selectIndex ? getResources().getColor(R.color.theme_green)
                    : getResources().getColor(R.color.text_dark_gray));
            // ascent is negative, so this puts the glyph's middle in the middle of its slice; for
            // interval 20, ascent -10 and descent 3, label i sits on baseline 20i + 13.5.
            float y = interval * i + (interval - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(ASSORT[i], width / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Finds the slice from the y position: with height 540 each slice is 20 px, so y = 45
        // gives 45 / 540 * 27 = 2.25, which is index 2, "B". Moves outside the view give values
        // below 0 or past 26, which are clamped to the end labels.
        int index = (int) (event.getY() / getHeight() * ASSORT.length);
        if (index < 0) {
            index = 0;
        } else if (index >= ASSORT.length) {
            index = ASSORT.length - 1;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // 按下时显示底色，只在换到另一个字母时通知
                setBackgroundColor(Color.parseColor("#33000000"));
                if (index != selectIndex) {
                    selectIndex = index;
                    if (onTouch != null) {
                        onTouch.onTouchAssortListener(ASSORT[index]);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                // Resetting to -1 makes the next press report its letter even when it is the same
                // letter as before.
                selectIndex = -1;
                if (onTouch != null) {
                    onTouch.onTouchAssortUP();
                }
                invalidate();
                break;
        }
        // Returning true for every event, including DOWN, keeps the MOVE and UP events coming to
        // this view.
        return true;
    }
}
