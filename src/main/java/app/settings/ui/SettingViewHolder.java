package app.settings.ui;

import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Holds one setting row's views, including the arrow and the switch.
 */
public final class SettingViewHolder {
    public ImageView arrow, icon;
    public Switch toggle;
    public TextView summary, title;
}
