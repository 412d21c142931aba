/*
 * Writes a switch's new checked state into its row's setting, then forwards the row position and
 * setting to the hosting list activity.
 */
package app.settings.ui;

import android.widget.CompoundButton;

import com.calrito.laddervpn.modules.settings.adapter.PZSettingAdapter;
import com.calrito.laddervpn.modules.settings.model.PZSettingDto;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;

public final class SettingCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final PZSettingAdapter adapter;
    public final int position;
    public final PZSettingDto setting;

    public SettingCheckedListener(PZSettingAdapter adapter, PZSettingDto setting, int position) {
        this.adapter = adapter;
        this.setting = setting;
        this.position = position;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The setting is updated first so the activity receives the new value; the adapter's
        // context must be that activity, or the cast throws.
        if (isChecked) {
            setting.setWsDefault(true);
        } else {
            setting.setWsDefault(false);
        }
        ((PuzzPTRListActivity) this.adapter.getContext()).onPTRItemButtonClick(this.position, setting);
    }
}
