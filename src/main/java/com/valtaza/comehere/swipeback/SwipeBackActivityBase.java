package com.valtaza.comehere.swipeback;

/**
 * Implemented by activities that can be closed with a swipe-back gesture.
 */
public interface SwipeBackActivityBase {
    /**
     * 获得 mSwipeBackLayout
     * @return
     */
    SwipeBackLayout getSwipeBackLayout();

    /**
     * 设置是否可以滑动关闭
     * @param enable
     */
    void setSwipeBackEnable(boolean enable);

    /**
     * 关闭activity
     */
    void scrollToFinishActivity();

}
