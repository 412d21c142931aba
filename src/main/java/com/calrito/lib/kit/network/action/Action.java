package com.calrito.lib.kit.network.action;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * One load(url).into(view) request. The view is held weakly, so a request never keeps a closed
 * screen alive.
 */
public final class Action {
    public final String key;
    public final WeakReference<ImageView> target;
    public final boolean skipMemoryCache;

    public Action(String key, ImageView target, boolean skipMemoryCache) {
        this.key = key;
        this.target = new WeakReference<>(target);
        this.skipMemoryCache = skipMemoryCache;
    }
}
