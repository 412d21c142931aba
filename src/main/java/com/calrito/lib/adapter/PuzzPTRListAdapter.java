/*
 * Keeps the rows of a paged list in one private list and draws each one. BaseDto rows marked as a
 * separator or a warning get fixed cells, and every other row is drawn by the subclass's
 * getContentView. Rows change only through addItems, which refreshes the list after every call, so
 * a replaced page 1 or an appended later page shows at once.
 */
package com.calrito.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.dto.BaseDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a PuzzPTRListActivity. Each row comes from getContentView, except BaseDto rows whose
 * PZ_CLASSTYPE is "PZSepratorCell" (a separator) or "PZWarnCell" (shows PZ_MESSAGE; a tap opens
 * PZ_MESSAGE_URL). A row's id is its position.
 */
public abstract class PuzzPTRListAdapter<T> extends BaseAdapter {

    protected LayoutInflater mLayoutInflater;

    private final Context context;
    /**
     * Owned here and reached only through addItems and getItem; a position outside it makes
     * getItem throw IndexOutOfBoundsException.
     */
    private final List<T> items = new ArrayList<T>();

    public PuzzPTRListAdapter(Context context) {
        this.context = context;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Appends the rows, or puts them in place of the old ones when replace is set.
     */
    public void addItems(List<T> newItems, boolean replace) {
        if (replace) {
            items.clear();
        }
        // With replace set and newItems null, the list ends up empty; without replace, a null only
        // refreshes the list.
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separators cannot be tapped, so the list's item click listener never fires for them;
        // rows of any other or null type stay enabled.
        return !"PZSepratorCell".equals(classType(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String classType = classType(position);
        if ("PZSepratorCell".equals(classType)) {
            // Separator and warning cells are inflated anew for each call, and convertView is not
            // reused for them.
            return mLayoutInflater.inflate(R.layout.puzz_cell_separator, parent, false);
        }
        if ("PZWarnCell".equals(classType)) {
            final BaseDto dto = (BaseDto) getItem(position);
            TextView warn = (TextView) mLayoutInflater.inflate(R.layout.puzz_cell_warn, parent, false);
            warn.setText(dto.getPZ_MESSAGE());
            // The final dto is captured, so each warning cell opens the link of its own row.
            warn.setOnClickListener(v -> Navigator.INSTANCE.toUrl(context, dto.getPZ_MESSAGE_URL()));
            return warn;
        }
        return getContentView(position, convertView, parent);
    }

    private String classType(int position) {
        T item = getItem(position);
        // Items that are not BaseDto, or that have a null PZ_CLASSTYPE, give null, which matches
        // neither cell type, so getView hands them to getContentView.
        return item instanceof BaseDto ? ((BaseDto) item).getPZ_CLASSTYPE() : null;
    }

    public abstract View getContentView(int position, View convertView, ViewGroup parent);
}
