/*
 * Declares two setters through which an implementing view receives its empty-state view.
 */
package com.valtaza.comehere.pulltorefresh;

import android.view.View;

public interface EmptyViewMethodAccessor {

    public void setEmptyViewInternal(View emptyView);

    public void setEmptyView(View emptyView);
}
