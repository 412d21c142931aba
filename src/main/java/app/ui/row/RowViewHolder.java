/*
 * Caches a row's root view, icon and title for reuse.
 */
package app.ui.row;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class RowViewHolder {
    public View rootView;
    public ImageView icon;
    public TextView title;
}
