/*
 * Caches the icon, title, summary and status views of one topic row.
 */
package app.ui.topic;

import android.widget.ImageView;
import android.widget.TextView;

public final class TopicViewHolder {
    public ImageView icon;
    public TextView status;
    public TextView summary;
    public TextView title;
}
