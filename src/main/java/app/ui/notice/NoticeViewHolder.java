/*
 * Caches the icon, title, summary and status views of one notice row.
 */
package app.ui.notice;

import android.widget.ImageView;
import android.widget.TextView;

public final class NoticeViewHolder {
    public ImageView icon;
    public TextView status;
    public TextView summary;
    public TextView title;
}
