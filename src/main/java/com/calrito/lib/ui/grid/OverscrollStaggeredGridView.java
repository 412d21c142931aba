package com.calrito.lib.ui.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * The pull-to-refresh host receives this grid's overscroll and its empty view.
 */
public final class OverscrollStaggeredGridView extends StaggeredGridView implements GridSupport.EmptyViewAccessor {
	public final PullToRefreshStaggeredGirdView pullToRefreshView;
	public final PullToRefreshStaggeredGirdView pullToRefreshHost;
    public OverscrollStaggeredGridView(PullToRefreshStaggeredGirdView pullToRefreshView, Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both fields refer to the same host.
        this.pullToRefreshHost = this.pullToRefreshView = pullToRefreshView;
    }

    /**
     * Bypasses the setEmptyView override below, which would hand the view back to the host.
     */
    public final void superSetEmptyView(View emptyView) {
        super.setEmptyView(emptyView);
    }

    @Override
    public final boolean overScrollBy(int deltaX, int deltaY,
            int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {

        // The superclass result is returned unchanged; the rest only updates the host.
        final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

        int newScrollValue;
        int itemDimension;
        int deltaValue;
        int currentScrollValue;
        // Case 1 takes the X axis; every other direction takes Y.
        switch (com.handmark.pulltorefresh.library.c.$SwitchMap$com$handmark$pulltorefresh$library$o_2[pullToRefreshView.getPullToRefreshScrollDirection().ordinal()]) {
            case 1:
                // horizontal: use the X axis
                deltaValue = deltaX;
                newScrollValue = scrollX;
                // itemDimension is 0 on both axes, so any positive newY counts as past the end,
                // and exactly 0 resets.
                itemDimension = 0;
                currentScrollValue = pullToRefreshView.getScrollX();
                break;
            default:
                deltaValue = deltaY;
                newScrollValue = scrollY;
                itemDimension = 0;
                currentScrollValue = pullToRefreshView.getScrollY();
                break;
        }

        if (pullToRefreshView.isPullToRefreshOverScrollEnabled() && !pullToRefreshView.isRefreshing()) {
            final com.handmark.pulltorefresh.library.i_2 mode = pullToRefreshView.getMode();

            // Only non-touch overscroll moves the header; a touch event only resets an active
            // overscroll.
            if (mode.permitsPullToRefresh() && !isTouchEvent && deltaValue != 0) {
                final int newY = (deltaValue + newScrollValue);
                Log.d("OverscrollHelper", "OverScroll. DeltaX: " + deltaX + ", ScrollX: " + scrollX +
                        ", DeltaY: " + deltaY + ", ScrollY: " + scrollY + ", NewY: " + newY + ", ScrollRange: " + itemDimension + ", CurrentScroll: " + currentScrollValue);

                if (newY < 0) {
                    // Check the mode supports the overscroll direction
                    if (mode.showHeaderLoadingLayout()) {
                        // If we're not currently overscrolling, let the view know
                        if (currentScrollValue == 0) {
                            pullToRefreshView.setState(com.handmark.pulltorefresh.library.q_2.OVERSCROLLING);
                        }

                        // Use fraction of overscroll as scroll value
                        final float scrollValue = 1f * (currentScrollValue + newY);
                        // The factor is 1. For example, host scroll 0 and newY -30 give a header
                        // scroll of -30.
                        pullToRefreshView.setHeaderScroll((int) scrollValue);
                    }
                } else if (newY > itemDimension) {
                    // Footer overscroll uses the same sum, which is positive here.
                    if (mode.showFooterLoadingLayout()) {
                        if (currentScrollValue == 0) {
                            pullToRefreshView.setState(com.handmark.pulltorefresh.library.q_2.OVERSCROLLING);
                        }

                        // Use fraction of overscroll as scroll value
                        final float scrollValue = 1f * (currentScrollValue + newY);
                        pullToRefreshView.setHeaderScroll((int) scrollValue);
                    }
                } else if (Math.abs(newY) <= 0 || Math.abs(newY - itemDimension) <= 0) {
                    // Means we've stopped overscrolling, so reset the state
                    pullToRefreshView.setState(com.handmark.pulltorefresh.library.q_2.RESET);
                }
            } else if (isTouchEvent && com.handmark.pulltorefresh.library.q_2.OVERSCROLLING == pullToRefreshView.getState()) {
                // Means we've stopped overscrolling, so reset the state
                pullToRefreshView.setState(com.handmark.pulltorefresh.library.q_2.RESET);
            }
        }
        return returnValue;
    }
    
    @Override
	public final void setEmptyView(View emptyView) {
		// The empty view goes to the host, not to this grid.
		pullToRefreshHost.setEmptyView(emptyView);
	}
    
    protected void setSelectionInt(int position) {
		throw new AbstractMethodError();
	}
}
