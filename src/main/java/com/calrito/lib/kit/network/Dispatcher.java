package com.calrito.lib.kit.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.calrito.laddervpn.modules.plans.activity.MessageDispatchHandler;
import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.hunter.Hunter;
import com.calrito.lib.kit.network.stats.Stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.thread.PriorityThread;

/**
 * Runs the image requests of PuzzNetworkService on its own thread: every perform* method is called
 * there by its MessageDispatchHandler (kind 1). One Hunter serves all actions for the same URL;
 * hunters that finish before the pending batch message runs are delivered to their views together
 * on the main thread.
 */
public class Dispatcher {
    public static final int REQUEST_SUBMIT = 1;
    public static final int REQUEST_CANCEL = 2;
    public static final int HUNTER_COMPLETE = 4;
    public static final int HUNTER_RETRY = 5;
    public static final int HUNTER_FAILED = 6;
    public static final int BATCH_COMPLETE = 7;
    public static final int NETWORK_STATE_CHANGE = 9;
    public static final int AIRPLANE_MODE_CHANGE = 10;
    private static final int RETRY_DELAY = 500;

    public final Stats stats;
    private final PuzzNetworkService service;
    private final Handler handler;
    private final ExecutorService executor = Executors.newFixedThreadPool(3, PriorityThread::new);
    private final Map<String, Hunter> hunters = new HashMap<>();
    private final List<Hunter> batch = new ArrayList<>();
    /**
     * Read by the retry decision; kept up to date by the network and airplane-mode broadcasts.
     */
    private boolean connected = true;
    private boolean airplaneMode;

    Dispatcher(PuzzNetworkService service, Context context) {
        this.service = service;
        this.stats = new Stats();
        HandlerThread thread = new HandlerThread("Puzz-Dispatcher", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new MessageDispatchHandler(this, thread.getLooper(), 1);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.registerReceiver(new NetworkReceiver(this), filter);
    }

    /**
     * Posts a message to the dispatcher thread; a retry waits a moment first.
     */
    public void dispatch(int what, Object obj) {
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), what == HUNTER_RETRY ? RETRY_DELAY : 0);
    }

    public void performSubmit(Action action) {
        Hunter hunter = hunters.get(action.key);
        if (hunter != null) {
            hunter.attach(action);
            return;
        }
        hunter = new Hunter(this, action);
        hunters.put(action.key, hunter);
        hunter.future = executor.submit(hunter);
    }

    /**
     * A hunter left without actions is stopped (if it has not started yet) and forgotten.
     */
    public void performCancel(Action action) {
        Hunter hunter = hunters.get(action.key);
        if (hunter != null && hunter.actions.remove(action) && hunter.actions.isEmpty()) {
            hunter.future.cancel(false);
            hunters.remove(action.key);
        }
    }

    public void performComplete(Hunter hunter) {
        if (hunter.cacheable) {
            service.cache.put(hunter.key, hunter.result);
        }
        finish(hunter);
    }

    /**
     * A hunter cancelled meanwhile is dropped; else it runs again while retries are left and the
     * device is online, and fails otherwise.
     */
    public void performRetry(Hunter hunter) {
        if (hunters.get(hunter.key) != hunter) {
            return;
        }
        if (hunter.retries > 0 && connected && !airplaneMode) {
            hunter.retries--;
            hunter.future = executor.submit(hunter);
        } else {
            performError(hunter);
        }
    }

    public void performError(Hunter hunter) {
        finish(hunter);
    }

    public void performBatchComplete() {
        final List<Hunter> done = new ArrayList<>(batch);
        batch.clear();
        service.mainHandler.post(() -> service.deliver(done));
    }

    public void performNetworkStateChange(NetworkInfo info) {
        connected = info != null && info.isConnected();
    }

    public void performAirplaneModeChange(boolean airplaneMode) {
        this.airplaneMode = airplaneMode;
    }

    private void finish(Hunter hunter) {
        if (hunters.get(hunter.key) == hunter) {
            hunters.remove(hunter.key);
        }
        batch.add(hunter);
        if (!handler.hasMessages(BATCH_COMPLETE)) {
            handler.sendEmptyMessage(BATCH_COMPLETE);
        }
    }

    /**
     * Forwards connectivity and airplane-mode broadcasts to the dispatcher thread.
     */
    static final class NetworkReceiver extends BroadcastReceiver {
        private final Dispatcher dispatcher;

        NetworkReceiver(Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Handler handler = dispatcher.handler;
            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
                handler.sendMessage(handler.obtainMessage(AIRPLANE_MODE_CHANGE, intent.getBooleanExtra("state", false) ? 1 : 0, 0));
            } else {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                handler.sendMessage(handler.obtainMessage(NETWORK_STATE_CHANGE, manager.getActiveNetworkInfo()));
            }
        }
    }
}
