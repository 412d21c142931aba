package com.calrito.lib.framework.manage;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, oldest first. A PuzzActivity joins when it is created and leaves
 * when it is destroyed.
 */
public final class ActivityStackMgr {

    private static final ActivityStackMgr INSTANCE = new ActivityStackMgr();

    private final List<Activity> stack = new ArrayList<Activity>();

    private ActivityStackMgr() {
    }

    public static ActivityStackMgr getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        stack.add(activity);
    }

    public void removeActivity(Activity activity) {
        stack.remove(activity);
    }

    /**
     * The activity on top, or null when none is open.
     */
    public Activity currentActivity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Finishes every open activity and empties the stack.
     */
    public void finishAllActivity() {
        for (Activity activity : new ArrayList<Activity>(stack)) {
            activity.finish();
        }
        stack.clear();
    }

    /**
     * Pops the activities from the top down, finishing each, which leaves the app.
     */
    public void popAllActivity() {
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).finish();
        }
    }
}
