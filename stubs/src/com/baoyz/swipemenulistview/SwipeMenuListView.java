// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView library, not served):
// a ListView whose rows reveal their SwipeMenu buttons when swiped to the left; a tap on a button
// calls OnMenuItemClickListener with (position, menu, index) and closes the menu again.
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * Imitates the library's swipe-menu list in reduced form: rows only slide left, and buttons show
 * icons and backgrounds only.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_SCROLL = 2;
    private static final int TOUCH_SWALLOW = 3;
    private static final int ANIM_DURATION = 300;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private Interpolator closeInterpolator;

    private final int touchSlop;
    private float downX, downY;
    private int touchState = TOUCH_NONE;
    private int startOffset;
    private MenuRow touchRow;
    private MenuRow openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        this.closeInterpolator = interpolator;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            touchState = TOUCH_NONE;
            touchRow = rowAt(ev.getX(), ev.getY());
            if (openRow != null
                    && !(touchRow == openRow && openRow.isOnMenu(ev.getX() - openRow.getLeft()))) {
                // Any touch outside the open menu only closes it.
                closeOpenRow();
                touchState = TOUCH_SWALLOW;
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (touchState == TOUCH_NONE && checkSwipe(ev)) {
                return true;
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (touchState == TOUCH_SWALLOW) {
            if (end) {
                touchState = TOUCH_NONE;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && touchState == TOUCH_NONE && checkSwipe(ev)) {
            // The list saw the down event: cancel its pending press and long press.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (touchState == TOUCH_SWIPE) {
            if (action == MotionEvent.ACTION_MOVE) {
                touchRow.setOffset(startOffset + (int) (downX - ev.getX()));
            } else if (end) {
                touchState = TOUCH_NONE;
                if (action == MotionEvent.ACTION_UP
                        && touchRow.getOffset() > touchRow.getMenuWidth() / 2) {
                    // Opening always runs with the animator's default interpolator in this stub,
                    // while the library also lets the caller set an open interpolator.
                    touchRow.animateTo(touchRow.getMenuWidth(), null);
                    openRow = touchRow;
                } else {
                    touchRow.animateTo(0, closeInterpolator);
                    if (openRow == touchRow) {
                        openRow = null;
                    }
                }
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Decides on the first move past the touch slop whether this gesture swipes a row.
     */
    private boolean checkSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dx > touchSlop && dx > dy) {
            if (touchRow != null && touchRow.getMenuWidth() > 0) {
                touchState = TOUCH_SWIPE;
                startOffset = touchRow.getOffset();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            touchState = TOUCH_SCROLL;
        } else if (dy > touchSlop) {
            touchState = TOUCH_SCROLL;
        }
        return false;
    }

    private MenuRow rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    private void closeOpenRow() {
        if (openRow != null) {
            openRow.animateTo(0, closeInterpolator);
            openRow = null;
        }
    }

    private void onMenuButtonClick(MenuRow row, int index) {
        if (onMenuItemClickListener != null) {
            onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        }
        row.animateTo(0, closeInterpolator);
        if (openRow == row) {
            openRow = null;
        }
    }

    /**
     * One list row: the adapter's view, with the menu buttons laid out just right of it. The
     * offset (0 .. menu width) shifts both to the left.
     */
    private class MenuRow extends ViewGroup {
        private View content;
        private LinearLayout menuView;
        private SwipeMenu menu;
        private int position;
        private int offset;
        private int menuWidth;
        private ValueAnimator animator;

        MenuRow(Context context) {
            super(context);
        }

        void setContent(View view) {
            if (content == view) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = view;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            addView(view, 0, lp);
        }

        void setMenu(SwipeMenu swipeMenu) {
            menu = swipeMenu;
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            menuWidth = 0;
            for (int i = 0; i < swipeMenu.getMenuItems().size(); i++) {
                SwipeMenuItem item = swipeMenu.getMenuItem(i);
                // Each button here shows only its background and icon resource, so a menu item's
                // title is never drawn, unlike the library, which adds a title text to the button.
                ImageView button = new ImageView(getContext());
                button.setBackgroundDrawable(item.getBackground());
                if (item.getIcon() != 0) {
                    button.setImageResource(item.getIcon());
                }
                button.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuButtonClick(MenuRow.this, index);
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            addView(menuView);
        }

        int getMenuWidth() {
            return menuWidth;
        }

        int getOffset() {
            return offset;
        }

        boolean isOnMenu(float x) {
            return menuWidth > 0 && x >= getWidth() - offset;
        }

        void setOffset(int value) {
            offset = Math.max(0, Math.min(menuWidth, value));
            placeChildren();
            invalidate();
        }

        void animateTo(int target, Interpolator interpolator) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofInt(offset, target);
            animator.setDuration(ANIM_DURATION);
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        }

        void closeNow() {
            if (animator != null) {
                animator.cancel();
            }
            setOffset(0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int contentWidthSpec = getChildMeasureSpec(widthMeasureSpec, 0, lp.width);
            int contentHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, lp.height);
            content.measure(contentWidthSpec, contentHeightSpec);
            int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? content.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
            int height = content.getMeasuredHeight();
            if (menuView != null) {
                menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            placeChildren();
        }

        private void placeChildren() {
            int width = getWidth();
            int height = getHeight();
            content.layout(-offset, 0, width - offset, height);
            if (menuView != null) {
                menuView.layout(width - offset, 0, width - offset + menuWidth, height);
            }
        }
    }

    /**
     * Wraps the caller's adapter: each row is a MenuRow around the caller's view, with the menu
     * the creator builds for it.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                row.setContent(adapter.getView(position, row.content, parent));
                row.closeNow();
                if (openRow == row) {
                    openRow = null;
                }
            } else {
                row = new MenuRow(getContext());
                row.setContent(adapter.getView(position, null, parent));
            }
            if (row.menu == null && menuCreator != null) {
                // The creator receives a menu whose view type this stub never sets, unlike the
                // library, which sets it from the adapter's item view type before calling create;
                // this stub also builds the menu only once per row view.
                SwipeMenu menu = new SwipeMenu(getContext());
                menuCreator.create(menu);
                row.setMenu(menu);
            }
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
