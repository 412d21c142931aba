package com.calrito.lib.ui.grid;

import android.view.ViewTreeObserver;

public final class PreDrawScrollListener implements ViewTreeObserver.OnPreDrawListener {
    public final PuzzGridView grid;
    public final float scrollRatio;

    public PreDrawScrollListener(PuzzGridView grid, float scrollRatio) {
        this.grid = grid;
        this.scrollRatio = scrollRatio;
    }

    /**
     * Scrolls once to a fraction of _adapterVw's measured height, then detaches. For example, 2000
     * * 0.25 gives 500. Returning true lets the draw go ahead.
     */
    public final boolean onPreDraw() {
        int newScrollPos = (int)(this.grid._adapterVw.getMeasuredHeight() * this.scrollRatio);
        this.grid.scrollTo(0, newScrollPos);
        this.grid.onScrollChanged(0, newScrollPos, 0, 0);
        this.grid.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
