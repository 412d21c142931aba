package com.calrito.lib.ui.grid;

import android.view.View;

/**
 * Data structure to hold the on click listener and text
 * 
 * 
 */
public final class ClickableItem {
    public final String text;

    public final View.OnClickListener clickListener;

    /**
     * 
     * @param text text to show in button
     * @param clickListener on click listener to attach to button
     */
    public ClickableItem(final String text, View.OnClickListener clickListener) {
        this.text = text;
        this.clickListener = clickListener;
    }
}
