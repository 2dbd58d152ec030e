/*
 * Draws one gray dot per page of the attached ViewPager and a theme-colored dot over the current
 * position. In setViewPager the indicator becomes the pager's page-change listener. It stores the
 * position, offset and scroll state from those callbacks and forwards each callback to the
 * listener given by setOnPageChangeListener. In snap mode the colored dot jumps only when a page
 * is selected; otherwise it slides with the scroll offset.
 */
package com.valtaza.comehere.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.valtaza.comehere.R;

/**
 * 圆点页码：每页一个圆点，当前页填充为主题色
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private int snapPage;
    private float pageOffset;
    private int scrollState;
    private boolean snap;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A radius of 3 dp, converted to pixels with the screen density.
        radius = 3 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(getResources().getColor(R.color.text_gray));
        fillPaint.setColor(getResources().getColor(R.color.theme_green));
    }

    /**
     * true: 圆点在翻页完成后才移动；false: 随滑动移动
     */
    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Dot centers are three radii apart, leaving a gap of one radius between neighboring dots.
        float distance = radius * 3;
        // Centers the row: with width 100 px, radius 3 and 3 pages, distance is 9 and startX is
        // (100 - 18) / 2 = 41, so the centers fall at 41, 50 and 59.
        float startX = (getWidth() - (count - 1) * distance) / 2;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * distance, cy, radius, pagePaint);
        }
        // Without snap, the colored dot sits between dots while scrolling: page 1 at offset 0.5
        // draws it at startX + 1.5 * distance.
        float page = snap ? snapPage : currentPage + pageOffset;
        canvas.drawCircle(startX + page * distance, cy, radius, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Content width is count dots of 2r plus count - 1 gaps of r, which matches the spacing
        // used in onDraw; the extra 1 covers truncation to int.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // This replaces any page-change listener already on the pager, so other code must register
        // through setOnPageChangeListener here to keep getting the events.
        viewPager.setOnPageChangeListener(this);
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Calls into viewPager, so setViewPager must come first.
        viewPager.setCurrentItem(item);
        currentPage = item;
        snapPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Without snap, onPageScrolled already moves the dot while a drag or settle is running.
        // The selected page is therefore applied here only in snap mode or when the pager is idle,
        // as after a jump made in code.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            snapPage = position;
            pageOffset = 0;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }
}
