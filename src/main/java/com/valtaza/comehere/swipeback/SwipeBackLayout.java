/*
 * Moves an activity's window content inside itself and handles edge swipes. A touch that starts in
 * the edge band and then moves sideways more than vertically, past the touch slop, is intercepted.
 * From then on the content follows the finger, clamped so it only moves inward. On release the
 * activity finishes if the drag passed the threshold share of the width or the inward speed beats
 * the fling minimum; otherwise the content snaps back. Every gesture ends with reset.
 */
package com.valtaza.comehere.swipeback;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 滑动返回布局：包住 Activity 的内容，从屏幕边缘向内拖动时内容随手指移动，
 * 拖过一定距离（或快速滑动）后松手即关闭 Activity，否则回到原位。
 */
public class SwipeBackLayout extends FrameLayout {

    /** 左边缘 */
    public static final int EDGE_LEFT = 1;
    /** 右边缘 */
    public static final int EDGE_RIGHT = 1 << 1;

    /** 边缘触发区域宽度（dp） */
    private static final int EDGE_SIZE_DP = 20;
    /** 拖过宽度的这个比例后松手即关闭 */
    private static final float SCROLL_THRESHOLD = 0.3f;
    /** 快速滑动的最小速度（dp/s） */
    private static final int MIN_FLING_VELOCITY_DP = 400;

    private Activity activity;
    private View contentView;

    private boolean enable = true;
    private int edgeFlag = EDGE_LEFT;
    private final int edgeSize;
    private final int touchSlop;
    private final float minFlingVelocity;

    /**
     * Set on each down to EDGE_LEFT, EDGE_RIGHT or 0; 0 means this layout ignores the gesture.
     */
    private int trackingEdge;
    private boolean dragging;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;

    public SwipeBackLayout(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.0 this is 40 + 0.5, truncated to 40 px; at density 1.5 it is 30.5,
        // giving 30.
        edgeSize = (int) (EDGE_SIZE_DP * density + 0.5f);
        // In pixels per second, to match computeCurrentVelocity(1000); for example, 800 at density
        // 2.0.
        minFlingVelocity = MIN_FLING_VELOCITY_DP * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 设置可以触发滑动返回的边缘，EDGE_LEFT / EDGE_RIGHT 的组合
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        edgeFlag = edgeFlags;
    }

    /**
     * 设置是否可以滑动关闭
     */
    public void setEnableGesture(boolean enable) {
        this.enable = enable;
    }

    /**
     * 把 Activity 窗口的内容移入本布局
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Call this once, after the content is set, because it takes the decor's first child as
        // the content to slide.
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this);
    }

    /**
     * 内容滑出屏幕并关闭 Activity
     */
    public void scrollToFinishActivity() {
        if (contentView != null) {
            int width = getWidth();
            // The direction comes from the enabled edges, not from the tracked edge: if left-edge
            // tracking is enabled the content slides right, otherwise it slides left.
            contentView.setTranslationX((edgeFlag & EDGE_LEFT) != 0 ? width : -width);
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
            // No transition animation is used, since the content has already been moved off
            // screen.
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enable || contentView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackingEdge = getTouchedEdge(ev.getX());
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (trackingEdge != 0 && !dragging) {
                    float dx = Math.abs(ev.getX() - downX);
                    float dy = Math.abs(ev.getY() - downY);
                    if (dx > touchSlop && dx > dy) {
                        dragging = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent instead of the
        // children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a tracked edge, the event is handled as an ordinary touch.
        if (!enable || contentView == null || trackingEdge == 0) {
            return super.onTouchEvent(ev);
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down keeps the following events coming here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                contentView.setTranslationX(getDragOffset(ev.getX()));
                return true;
            case MotionEvent.ACTION_UP: {
                float offset = getDragOffset(ev.getX());
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                if (trackingEdge == EDGE_RIGHT) {
                    // For the right edge, inward movement is negative x, so the sign is flipped to
                    // make inward speed positive.
                    velocity = -velocity;
                }
                // Example: a width of 1080 gives a threshold of 324 px, so releasing at an offset
                // of 400 closes the activity. A shorter drag also closes it if it moves inward
                // faster than minFlingVelocity.
                if (Math.abs(offset) > getWidth() * SCROLL_THRESHOLD || velocity > minFlingVelocity) {
                    scrollToFinishActivity();
                } else {
                    contentView.setTranslationX(0);
                }
                // Reset has to happen here because, once this view has taken the gesture,
                // onInterceptTouchEvent no longer sees the up.
                reset();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                contentView.setTranslationX(0);
                reset();
                return true;
        }
        return true;
    }

    private int getTouchedEdge(float x) {
        if ((edgeFlag & EDGE_LEFT) != 0 && x < edgeSize) {
            return EDGE_LEFT;
        }
        if ((edgeFlag & EDGE_RIGHT) != 0 && x > getWidth() - edgeSize) {
            return EDGE_RIGHT;
        }
        return 0;
    }

    private float getDragOffset(float x) {
        float dx = x - downX;
        if (trackingEdge == EDGE_LEFT) {
            // Clamped so the content never moves past its resting place toward the tracked edge;
            // for example, a left-edge drag that ends left of downX gives 0.
            return Math.max(0, dx);
        }
        return Math.min(0, dx);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void reset() {
        dragging = false;
        trackingEdge = 0;
        if (velocityTracker != null) {
            // The tracker is recycled here and a new one is obtained on the next event, so none is
            // held between gestures.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
