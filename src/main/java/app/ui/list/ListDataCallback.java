/*
 * Receives pull-to-refresh results for a list activity, expecting a List on success.
 */
package app.ui.list;

import com.calrito.lib.framework.activity.PuzzPTRListActivity;

import java.util.List;

public final class ListDataCallback extends PuzzPTRListActivity.PuzzPTRDataCallback {
    public ListDataCallback(PuzzPTRListActivity activity) {
        // Binds the given activity as the enclosing instance of this inner callback class.
        activity.super();
    }

    @Override
    public final void onPTRSuccess(Object data) {
        List rows = (List) data;
    }

    @Override
    public final void onPTRFailure(String message, Object response) {
    }
}
