/*
 * Puts a ListView inside the pull-to-refresh base, with the base's header loading layout as row 0
 * and its footer loading layout after the last row. isReadyForPullStart and isReadyForPullEnd
 * allow for those two extra rows when the base decides whether a pull may start. The list sends
 * its scroll events only here. onScroll records whether the last data row is visible, and
 * onScrollStateChanged fires the last-item listener when scrolling stops there. Both forward each
 * event to the caller's own listener.
 */
package com.valtaza.comehere.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可下拉/上拉刷新的 ListView。头部加载布局是列表的第 0 行（header），尾部加载布局是列表的
 * footer，所以点击位置比适配器的行号大 1。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements OnScrollListener {

    private OnScrollListener onScrollListener;
    private OnLastItemVisibleListener onLastItemVisibleListener;
    /**
     * Written by onScroll and read by onScrollStateChanged when scrolling goes idle.
     */
    private boolean lastItemVisible;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new InternalListView(context, attrs);
        lv.setId(android.R.id.list);
        // The header and footer are not selectable. They add two to the list's count and shift
        // data positions by one, which the readiness checks below rely on.
        lv.addHeaderView(wrap(context, getHeaderLayout()), null, false);
        lv.addFooterView(wrap(context, getFooterLayout()), null, false);
        // Last-item detection and forwarding depend on the list keeping this object as its scroll
        // listener.
        lv.setOnScrollListener(this);
        return lv;
    }

    private static View wrap(Context context, View loadingLayout) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(loadingLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        // A list with no children laid out yet counts as being at the top.
        if (lv.getChildCount() == 0) {
            return true;
        }
        // The header or the first data row must be the first visible row, and that child must not
        // be scrolled above the list's top edge.
        return lv.getFirstVisiblePosition() <= 1 && lv.getChildAt(0).getTop() >= 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        int count = lv.getChildCount();
        if (count == 0) {
            return true;
        }
        // Example: 10 data rows give a count of 12, with the footer at 11 and the last data row at
        // 10. So position 10 must be visible, and the bottom child must end inside the list's
        // height.
        return lv.getLastVisiblePosition() >= lv.getCount() - 2
                && lv.getChildAt(count - 1).getBottom() <= lv.getHeight();
    }

    @Override
    protected void setHeaderScroll(int value) {
        super.setHeaderScroll(value);
        // 尾部变高时列表保持在最底端，好让它露出来
        if (value > 0 && getCurrentMode() == Mode.PULL_FROM_END) {
            ListView lv = getRefreshableView();
            lv.setSelection(lv.getCount() - 1);
        }
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        onLastItemVisibleListener = listener;
    }

    /**
     * 空视图放在列表所在的位置上，由列表负责显示或隐藏。
     */
    public void setEmptyView(View emptyView) {
        if (emptyView.getParent() == null) {
            addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        ((EmptyViewMethodAccessor) getRefreshableView()).setEmptyViewInternal(emptyView);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Example: a total of 12, with first visible 5 and 6 visible, gives 11, which counts
        // because the footer itself does not need to show.
        lastItemVisible = totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastItemVisible
                && onLastItemVisibleListener != null) {
            onLastItemVisibleListener.onLastItemVisible();
        }
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    private class InternalListView extends ListView implements EmptyViewMethodAccessor {

        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Routes any call on the list itself through the outer view, so the empty view is also
         * added to the layout.
         */
        @Override
        public void setEmptyView(View emptyView) {
            PullToRefreshListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
