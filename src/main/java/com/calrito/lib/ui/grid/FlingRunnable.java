package com.calrito.lib.ui.grid;

import android.widget.Scroller;

/**
 * Steps a Scroller fling one animation frame at a time while the list's touch mode is 2.
 */
public final class FlingRunnable implements Runnable {
    public final ExtendableListView list;
    public final Scroller scroller;
    public int lastFlingY;

    public FlingRunnable(ExtendableListView list) {
        this.list = list;
        this.scroller = new Scroller(list.getContext());
    }

    /**
     * Resets the last Y, reports scroll state 0, removes this posted callback and stops the
     * scroller.
     */
    public final void endFling() {
        this.lastFlingY = 0;
        this.list.mTouchMode = 0;
        this.list.reportScrollStateChange(0);
        this.list.removeCallbacks(this);
        this.scroller.forceFinished(true);
    }

    public final void run() {
        // This returns without endFling if the touch mode changed since the fling was posted.
        if(this.list.mTouchMode != 2) {
            return;
        }

        if(this.list.mItemCount != 0 && this.list.getChildCount() != 0) {
            boolean more = this.scroller.computeScrollOffset();
            int y = this.scroller.getCurrY();
            // lastFlingY starts at 0, so the first frame's delta is -currY.
            int delta = this.lastFlingY - y;
            boolean stopped;
            if(delta > 0) {
                this.list.mMotionPosition = this.list.mFirstPosition;
                // One frame moves at most the padded height minus 1. For example, height 800 with
                // padding 20 and 20 allows 759.
                int amount = Math.min(this.list.getHeight() - this.list.getPaddingBottom() - this.list.getPaddingTop() - 1, delta);
                stopped = this.list.moveTheChildren(amount, amount);
            } else {
                // For a zero or negative delta, the motion position is the last visible child.
                int offsetToLast = this.list.getChildCount() - 1;
                this.list.mMotionPosition = this.list.mFirstPosition + offsetToLast;
                int amount = Math.max(-(this.list.getHeight() - this.list.getPaddingBottom() - this.list.getPaddingTop() - 1), delta);
                stopped = this.list.moveTheChildren(amount, amount);
            }

            // The runnable reposts for the next frame only while the scroller has more and
            // moveTheChildren did not report a stop.
            if(more && !stopped) {
                this.list.invalidate();
                this.lastFlingY = y;
                this.list.postOnAnimate(this);
            } else {
                this.endFling();
            }

        } else {
            this.endFling();
        }
    }
}
