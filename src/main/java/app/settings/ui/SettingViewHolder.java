/*
 * Holds the icon, arrow, switch and label views of one settings row for reuse.
 */
package app.settings.ui;

import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

public final class SettingViewHolder {
    public ImageView rightArrow, leftIcon;
    public Switch rightSwitch;
    public TextView rightLabel, leftTitle;
}
