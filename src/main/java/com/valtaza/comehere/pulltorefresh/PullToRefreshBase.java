/*
 * Turns a vertical drag that starts at the wrapped child's top or bottom edge into a pull that
 * grows a header or footer layout. The touch handlers decide when a pull begins, pullEvent
 * converts finger travel into a height and a state, and setState updates the layouts and the pull
 * listener. Releasing past the threshold enters REFRESHING and calls the refresh listener; touches
 * are then ignored until onRefreshComplete. Subclasses create the child and report whether it sits
 * at either edge.
 */
package com.valtaza.comehere.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtaza.comehere.R;

/**
 * 下拉/上拉刷新的基类：包住一个可刷新的视图（T），在它到顶时可向下拉、到底时可向上拉。
 * 拉过头部（或尾部）加载布局的高度后松开即进入刷新状态并回调监听器，直到 onRefreshComplete。
 * 加载布局由子类放置（见 createRefreshableView）。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** 拉动距离与手指移动距离之比的倒数 */
    private static final float FRICTION = 2.0f;

    /**
     * mode holds the permitted directions; currentMode records which direction the current or last
     * pull used.
     */
    public static enum Mode {
        /** 不允许拉动 */
        DISABLED,
        /** 只允许从顶部向下拉 */
        PULL_FROM_START,
        /** 只允许从底部向上拉 */
        PULL_FROM_END,
        /** 两个方向都允许 */
        BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * PULL_TO_REFRESH while pulled less than the active layout's content height,
     * RELEASE_TO_REFRESH at or past it, and REFRESHING from such a release until onRefreshComplete
     * returns to RESET.
     */
    public static enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /**
     * Setting this listener clears any OnRefreshListener2, and the reverse holds too.
     */
    public static interface OnRefreshListener<V extends View> {
        public void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public static interface OnRefreshListener2<V extends View> {
        /** 从顶部下拉并松开后调用 */
        public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /** 从底部上拉并松开后调用 */
        public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public static interface OnPullEventListener<V extends View> {
        /** 每次状态变化时调用，direction 为本次拉动的方向（PULL_FROM_START 或 PULL_FROM_END） */
        public void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    public static interface OnLastItemVisibleListener {
        public void onLastItemVisible();
    }

    private Mode mode = Mode.PULL_FROM_START;
    /**
     * Kept after the drag ends so setState and callRefreshListener still choose the last pull's
     * layout.
     */
    private Mode currentMode = Mode.PULL_FROM_START;
    private State state = State.RESET;

    private T refreshableView;
    private LoadingLayout headerLayout;
    private LoadingLayout footerLayout;

    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private OnPullEventListener<T> onPullEventListener;

    /**
     * Travel in pixels needed before a move counts as a pull.
     */
    private int touchSlop;
    /**
     * Pull distance is measured from the last down, not from where the drag began, so the slop
     * counts: with slop 8, a 30-pixel move pulls the layout 15 pixels.
     */
    private float initialY;
    private boolean beingDragged;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The loading layouts must exist before createRefreshableView, since the subclass places
        // them there. That call runs inside this constructor, so subclass fields with initializers
        // are not yet assigned when it runs.
        headerLayout = new LoadingLayout(context, true);
        footerLayout = new LoadingLayout(context, false);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * 创建可刷新的视图，并把 getHeaderLayout()/getFooterLayout() 放在它的顶端和末端。
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 可刷新视图是否已到顶，可以开始下拉 */
    protected abstract boolean isReadyForPullStart();

    /** 可刷新视图是否已到底，可以开始上拉 */
    protected abstract boolean isReadyForPullEnd();

    protected final LoadingLayout getHeaderLayout() {
        return headerLayout;
    }

    protected final LoadingLayout getFooterLayout() {
        return footerLayout;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final State getState() {
        return state;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /** 同时作用于头部和尾部的加载布局 */
    public final ILoadingLayout getLoadingLayoutProxy() {
        // A new forwarding object is made on each call, and each of its setters reaches both
        // layouts.
        return new ILoadingLayout() {
            public void setLastUpdatedLabel(CharSequence label) {
                headerLayout.setLastUpdatedLabel(label);
                footerLayout.setLastUpdatedLabel(label);
            }

            public void setLoadingDrawable(Drawable drawable) {
                headerLayout.setLoadingDrawable(drawable);
                footerLayout.setLoadingDrawable(drawable);
            }

            public void setPullLabel(CharSequence pullLabel) {
                headerLayout.setPullLabel(pullLabel);
                footerLayout.setPullLabel(pullLabel);
            }

            public void setRefreshingLabel(CharSequence refreshingLabel) {
                headerLayout.setRefreshingLabel(refreshingLabel);
                footerLayout.setRefreshingLabel(refreshingLabel);
            }

            public void setReleaseLabel(CharSequence releaseLabel) {
                headerLayout.setReleaseLabel(releaseLabel);
                footerLayout.setReleaseLabel(releaseLabel);
            }

            public void setTextTypeface(Typeface tf) {
                headerLayout.setTextTypeface(tf);
                footerLayout.setTextTypeface(tf);
            }
        };
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final void setOnPullEventListener(OnPullEventListener<T> listener) {
        onPullEventListener = listener;
    }

    /** 刷新结束，收起加载布局 */
    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled or refreshing, neither handler takes events, so the child gets every
        // touch and no new pull can start until onRefreshComplete.
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Down is never intercepted, so the child still receives taps.
            initialY = event.getY();
            beingDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Once a pull starts, returning true steals the rest of the gesture from the child.
            startDragIfPulled(event.getY() - initialY);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            beingDragged = false;
            break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            initialY = event.getY();
            return true;
        case MotionEvent.ACTION_MOVE:
            // A pull can also start here when no child consumed the down, so nothing was
            // intercepted.
            if (!beingDragged) {
                startDragIfPulled(event.getY() - initialY);
            }
            if (beingDragged) {
                pullEvent(event.getY() - initialY);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (beingDragged) {
                beingDragged = false;
                // At or past the threshold the layout stays open and the listener runs; a shorter
                // release collapses both layouts without refreshing.
                if (state == State.RELEASE_TO_REFRESH) {
                    setState(State.REFRESHING);
                    callRefreshListener();
                } else {
                    setState(State.RESET);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Positive diff means the finger moved down. With touchSlop 8, a diff of 10 starts a pull from
     * the start only if mode allows it and the child reports being at its top; a diff of -10 does
     * the same for the end.
     */
    private void startDragIfPulled(float diff) {
        if (diff > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
            currentMode = Mode.PULL_FROM_START;
            beingDragged = true;
        } else if (diff < -touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
            currentMode = Mode.PULL_FROM_END;
            beingDragged = true;
        }
    }

    /**
     * Halves the travel in the pull direction and clamps travel the other way to 0. Pulling down
     * 150 pixels gives 75; with a header content height of 60, 75 >= 60 gives RELEASE_TO_REFRESH,
     * and moving back to 100 gives 50 and PULL_TO_REFRESH. States are set only on change, so the
     * listener fires once per transition.
     */
    private void pullEvent(float diff) {
        int distance = Math.round(currentMode == Mode.PULL_FROM_START
                ? Math.max(diff, 0) / FRICTION : Math.max(-diff, 0) / FRICTION);
        setHeaderScroll(distance);
        LoadingLayout layout = currentMode == Mode.PULL_FROM_START ? headerLayout : footerLayout;
        if (distance >= layout.getContentSize()) {
            if (state != State.RELEASE_TO_REFRESH) {
                setState(State.RELEASE_TO_REFRESH);
            }
        } else if (state != State.PULL_TO_REFRESH) {
            setState(State.PULL_TO_REFRESH);
        }
    }

    /**
     * 显示拉出的加载布局，value 为拉动距离（像素），0 表示收起。
     */
    protected void setHeaderScroll(int value) {
        if (currentMode == Mode.PULL_FROM_START) {
            headerLayout.setHeight(value);
        } else {
            footerLayout.setHeight(value);
        }
    }

    /** 本次拉动的方向 */
    protected final Mode getCurrentMode() {
        return currentMode;
    }

    /**
     * RESET resets and hides both layouts; REFRESHING pins the active one at exactly its content
     * height, so a pull of 75 snaps to 60.
     */
    private void setState(State newState) {
        state = newState;
        LoadingLayout layout = currentMode == Mode.PULL_FROM_START ? headerLayout : footerLayout;
        layout.setState(newState);
        switch (newState) {
        case RESET:
            headerLayout.setState(State.RESET);
            footerLayout.setState(State.RESET);
            headerLayout.setHeight(0);
            footerLayout.setHeight(0);
            break;
        case REFRESHING:
            setHeaderScroll(layout.getContentSize());
            break;
        default:
            break;
        }
        // Fires for every change, including the RESET from onRefreshComplete or from a short
        // release.
        if (onPullEventListener != null) {
            onPullEventListener.onPullEvent(this, state, currentMode);
        }
    }

    private void callRefreshListener() {
        // OnRefreshListener2 gets the method that matches the pull direction.
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (currentMode == Mode.PULL_FROM_START) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /**
     * 头部或尾部的加载布局：箭头图、进度圈、提示文字和上次更新时间。高度随拉动距离变化，
     * 内容固定贴在靠列表的一侧。
     */
    protected static class LoadingLayout extends FrameLayout implements ILoadingLayout {

        private View content;
        private ImageView image;
        private ProgressBar progress;
        private TextView text;
        private TextView subText;
        private CharSequence pullLabel, releaseLabel, refreshingLabel;
        private State state = State.RESET;

        public LoadingLayout(Context context, boolean header) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this);
            // Child 0 is the inflated content. The next statement pins it to the bottom for a
            // header and to the top for a footer, so a partly pulled layout shows the edge nearest
            // the child.
            content = getChildAt(0);
            ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = header ? Gravity.BOTTOM
                    : Gravity.TOP;
            image = (ImageView) findViewById(R.id.pull_to_refresh_image);
            progress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
            text = (TextView) findViewById(R.id.pull_to_refresh_text);
            subText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
            pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
            releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
            refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
            setVisibility(View.GONE);
            showState();
        }

        /** 完全拉出时的高度，即刷新的门槛 */
        int getContentSize() {
            // Needs a fixed content height in the layout file: WRAP_CONTENT or MATCH_PARENT read
            // as negative constants here, and every pull would then pass the threshold.
            return content.getLayoutParams().height;
        }

        void setHeight(int height) {
            // Zero or less hides the layout instead of sizing it. Before the layout has a parent,
            // its LayoutParams are null and only visibility changes; requestLayout is needed
            // because editing the params field does not trigger a layout pass.
            if (height <= 0) {
                setVisibility(View.GONE);
            } else {
                if (getLayoutParams() != null) {
                    getLayoutParams().height = height;
                }
                setVisibility(View.VISIBLE);
                requestLayout();
            }
        }

        void setState(State state) {
            this.state = state;
            showState();
        }

        private void showState() {
            // The spinner replaces the arrow only while refreshing; RESET and PULL_TO_REFRESH both
            // show pullLabel.
            boolean refreshing = state == State.REFRESHING;
            progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
            image.setVisibility(refreshing ? View.GONE : View.VISIBLE);
            if (refreshing) {
                text.setText(refreshingLabel);
            } else if (state == State.RELEASE_TO_REFRESH) {
                text.setText(releaseLabel);
            } else {
                text.setText(pullLabel);
            }
        }

        public void setLastUpdatedLabel(CharSequence label) {
            subText.setText(label);
            // A null or empty label hides the second line.
            subText.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
        }

        public void setLoadingDrawable(Drawable drawable) {
            image.setImageDrawable(drawable);
        }

        /**
         * Each label setter reruns showState so the change shows at once.
         */
        public void setPullLabel(CharSequence pullLabel) {
            this.pullLabel = pullLabel;
            showState();
        }

        public void setRefreshingLabel(CharSequence refreshingLabel) {
            this.refreshingLabel = refreshingLabel;
            showState();
        }

        public void setReleaseLabel(CharSequence releaseLabel) {
            this.releaseLabel = releaseLabel;
            showState();
        }

        public void setTextTypeface(Typeface tf) {
            text.setTypeface(tf);
            subText.setTypeface(tf);
        }
    }
}
