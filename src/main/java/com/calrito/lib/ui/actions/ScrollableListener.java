package com.calrito.lib.ui.actions;

import android.view.View;

/**
 * Told when a scrollable view lays out, scrolls or measures.
 */
public interface ScrollableListener {

    void onLayout();

    void onScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollY);

    void onMeasure();
}
