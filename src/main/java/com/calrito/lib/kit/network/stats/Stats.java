package com.calrito.lib.kit.network.stats;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.calrito.laddervpn.modules.plans.activity.MessageDispatchHandler;

/**
 * Counters of the image loader. Updates arrive as messages on its own thread, and
 * MessageDispatchHandler applies each one while it holds this object's monitor, so a reader that
 * locks this object sees consistent values.
 */
public class Stats {
    public long cacheHits;
    public long cacheMisses;
    public int originalBitmapCount;
    public long totalOriginalBitmapSize;
    public int transformedBitmapCount;
    public long totalTransformedBitmapSize;

    private final Handler handler;

    public Stats() {
        HandlerThread thread = new HandlerThread("Puzz-Stats", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new MessageDispatchHandler(this, thread.getLooper(), 2);
    }

    public void dispatchCacheHit() {
        handler.sendEmptyMessage(1);
    }

    public void dispatchCacheMiss() {
        handler.sendEmptyMessage(2);
    }

    public void dispatchBitmapDecoded(Bitmap bitmap) {
        handler.sendMessage(handler.obtainMessage(3, bitmap.getByteCount(), 0));
    }

    public void dispatchBitmapTransformed(Bitmap bitmap) {
        handler.sendMessage(handler.obtainMessage(4, bitmap.getByteCount(), 0));
    }

    public void performCacheHit() {
        cacheHits++;
    }

    public void performCacheMiss() {
        cacheMisses++;
    }

    public void performBitmapDecoded(int size) {
        originalBitmapCount++;
        totalOriginalBitmapSize += size;
    }

    public void performBitmapTransformed(int size) {
        transformedBitmapCount++;
        totalTransformedBitmapSize += size;
    }
}
