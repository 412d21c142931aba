/*
 * Lists servers page by page and lets the user pick one. Clicking a row shows a loading wheel and
 * requests that server's details, handing the result to a DispatchDataCallback tied to this
 * activity; the back button returns to the connect screen.
 */
package com.calrito.laddervpn.modules.servers.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.modules.plans.activity.DispatchDataCallback;
import com.calrito.laddervpn.modules.servers.PZServerAdapter;
import com.calrito.laddervpn.modules.servers.model.PZServerDto;
import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;

import app.ui.list.ListDataCallback;

public class PZServerActivity  extends PuzzPTRListActivity<PZServerDto> {

	@Override
	public void loadData(int page) {
		// Each requested page is reported back through a ListDataCallback bound to this activity.
		LadderDataMgr.instance(PZServerActivity.this).fetchServersByPage(page, new ListDataCallback(this));
	}

	@Override
	public void onPTRItemClick(AdapterView parent, View view, int position, long id){
		PZLogger.info("PZServerActivity server item clicked");
		showLoaddingWheel();
		// The item is looked up by the row id narrowed to int, not by position.
		final PZServerDto server = mAdapter.getItem((int) id);
		LadderDataMgr.instance(this).fetchServer(server.getServer_id(), new DispatchDataCallback(5, this));
	}

	@Override
	public String getABTitle() {
		return PZLang.forKey("SWITCH_SERVER_TITLE");
	}

	@Override
	public PuzzPTRListAdapter createAdapter() {
		return new PZServerAdapter(this);
	}

	@Override
	public void onPuzzPTRCreate(Bundle bundle) {
	}

	@Override
	public void clickBack(View view) {
		Navigator.INSTANCE.toConnect(this);
	}
}
