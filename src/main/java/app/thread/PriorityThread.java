/*
 * A thread that lowers its own priority to Android's background level before running its target.
 */
package app.thread;

import android.os.Process;

public final class PriorityThread extends Thread {
    public PriorityThread(Runnable target) {
        super(target);
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        super.run();
    }
}
