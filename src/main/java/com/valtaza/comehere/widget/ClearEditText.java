/*
 * Extends EditText with a clear icon in the right compound-drawable slot that shows only while the
 * field has focus and text. The view listens to its own focus and text changes to add or remove
 * the icon. onTouchEvent empties the text when a tap ends on the icon.
 */
package com.valtaza.comehere.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.valtaza.comehere.R;

/**
 * 带清除按钮的输入框：有焦点且有内容时在右侧显示清除图标，点击图标清空内容
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {
    private Drawable clearDrawable;
    private boolean hasFocus;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 布局里设置了右侧图标就用它，否则用默认的清除图标
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.btn_clear);
        }
        // setCompoundDrawables uses the drawable's own bounds, so they are set here before the
        // icon is ever shown.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        // A focus listener set later would replace this one, and the icon would stop following
        // focus.
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * 抬起的位置落在清除图标上时清空内容
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int right = getWidth() - getPaddingRight();
            // The hit area is the icon's width to the left of the right padding: with width 300,
            // padding 10 and a 40 px icon, x must lie strictly between 250 and 290.
            boolean touchable = event.getX() > right - clearDrawable.getBounds().width()
                    && event.getX() < right;
            if (touchable) {
                setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        setClearIconVisible(hasFocus && length() > 0);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the other three drawables as they are.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText("") from a tap on the icon comes through here with length 0, which hides the
        // icon again.
        if (hasFocus) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
