package com.calrito.lib.kit.network.hunter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calrito.lib.kit.network.Dispatcher;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.Action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Fetches and decodes one image URL on the dispatcher's executor, for every Action waiting on that
 * URL. A transport failure asks the dispatcher for a retry; an undecodable body is an error.
 */
public class Hunter implements Runnable {
    /**
     * Larger bitmaps are scaled down: a view cannot draw a bitmap beyond the texture size limit.
     */
    private static final int MAX_SIZE = 2048;

    public final Dispatcher dispatcher;
    public final String key;
    /**
     * Touched on the dispatcher thread only, until the hunter is handed over for delivery.
     */
    public final List<Action> actions = new ArrayList<>();
    /**
     * Only a result that some action did not ask to keep out of the memory cache is cached.
     */
    public boolean cacheable;
    public int retries = 2;
    public Future<?> future;
    public Bitmap result;

    public Hunter(Dispatcher dispatcher, Action action) {
        this.dispatcher = dispatcher;
        this.key = action.key;
        attach(action);
    }

    public void attach(Action action) {
        actions.add(action);
        cacheable |= !action.skipMemoryCache;
    }

    @Override
    public void run() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            PuzzNetworkService.fetch(key, null, null, data);
        } catch (IOException e) {
            dispatcher.dispatch(Dispatcher.HUNTER_RETRY, this);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data.toByteArray(), 0, data.size());
        if (bitmap == null) {
            dispatcher.dispatch(Dispatcher.HUNTER_FAILED, this);
            return;
        }
        dispatcher.stats.dispatchBitmapDecoded(bitmap);
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest > MAX_SIZE) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_SIZE / largest,
                    bitmap.getHeight() * MAX_SIZE / largest, true);
            dispatcher.stats.dispatchBitmapTransformed(bitmap);
        }
        result = bitmap;
        dispatcher.dispatch(Dispatcher.HUNTER_COMPLETE, this);
    }
}
