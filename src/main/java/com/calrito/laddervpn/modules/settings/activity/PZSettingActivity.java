/*
 * Shows the settings list and routes taps by comparing each row's title, case-insensitively, with
 * fixed strings: feedback, help, privacy policy or logout. Logout and the UDP toggle each go
 * through a confirmation dialog whose listener calls back into this activity; the UDP path ends by
 * stopping the VPN service through stopSvc. Back returns to the connect screen.
 */
package com.calrito.laddervpn.modules.settings.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.dto.BaseDto;
import com.calrito.laddervpn.modules.settings.adapter.PZSettingAdapter;
import com.calrito.laddervpn.modules.settings.model.PZSettingDto;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;
import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;

public class PZSettingActivity extends PuzzPTRListActivity<PZSettingDto> {

	@Override
	public void loadData(int page) {
		LadderDataMgr.instance(PZSettingActivity.this).fetchSettings(page, new SettingsDataCallback(PZSettingActivity.this));
	}

	@Override
	public void onPTRItemClick(AdapterView<?> parent, View view, int position, long id){
		// The row is found by its id narrowed to int, and a title matching none of the branches
		// does nothing.
		final PZSettingDto setting = mAdapter.getItem((int) id);
		if (PZLang.forKey("FEEDBACK").equalsIgnoreCase(setting.getTitle())){
			Navigator.INSTANCE.toFeedback(PZSettingActivity.this);
		} else if (PZLang.forKey("SETTING_HELP").equalsIgnoreCase(setting.getTitle())) {
			Navigator.INSTANCE.toFaq(PZSettingActivity.this);
		} else if ("Privacy Policy".equalsIgnoreCase(setting.getTitle())) {
			Navigator.INSTANCE.toUrl(context, PZLang.forKey("PAGE_PRE") + "privacy");
		}else if (PZLang.forKey("LOGOUT").equalsIgnoreCase(setting.getTitle())){
			final SystemDialog dialog = new SystemDialog(this, PZLang.forKey("TIP_LOGOUT_CONFIRM")).buttonClick(new LogoutClickListener(this));
			dialog.show();
		}
	}

	@Override
	public String getABTitle() {
		return PZLang.forKey("SETTING");
	}

	@Override
	public PuzzPTRListAdapter<PZSettingDto> createAdapter() {
		return new PZSettingAdapter(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPuzzPTRCreate(Bundle bundle) {
	}

	@Override
	public void onPTRItemButtonClick(int position, final BaseDto itemObject) {
		final PZSettingDto setting = (PZSettingDto) itemObject;
		if (PZLang.forKey("UDP_TIP").equalsIgnoreCase(setting.getTitle())) {
			// The flag is stored before the dialog appears, so it is written whether or not the
			// dialog is confirmed.
			PZKey.setValueForKey("KEY_LOCAL_UDPFORWARD", setting.isWsDefault());
			final SystemDialog dialog = new SystemDialog(this, PZLang.forKey("UDP_CHANGE_MSG")).buttonClick(new StopServiceClickListener(this));
			dialog.show();
		}
	}

	/**
	 * Stops the VPN service by its explicit class; called from StopServiceClickListener.
	 */
	public final void stopSvc(){
		Intent intent = new Intent(this, LadderVPNService.class);
		stopService(intent);
	}

	@Override
	public void clickBack(View view) {
		Navigator.INSTANCE.toConnect(this);
	}
}
