/*
 * Receives results of the paged settings request started by PZSettingActivity; it subclasses an
 * inner class, so the constructor binds it to the given activity through activity.super().
 */
package com.calrito.laddervpn.modules.settings.activity;

import com.calrito.laddervpn.modules.settings.model.PZSettingDto;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;

import java.util.List;

public final class SettingsDataCallback extends PuzzPTRListActivity.PuzzPTRDataCallback {
    public SettingsDataCallback(PuzzPTRListActivity activity) {
        activity.super();
    }

    @Override
    public final void onPTRFailure(String message, Object response) {
    }

    @Override
    public final void onPTRSuccess(Object data) {
        List<PZSettingDto> settings = (List<PZSettingDto>) data;
    }
}
