/*
 * A pull-to-refresh list of plans, filled page by page from LadderDataMgr through PlanListCallback
 * and shown with PZPlanAdapter. Clicking a plan opens its URL if it has one. Otherwise it shows
 * the loading wheel and creates an order for the plan's SKU. PlanOrderCallback kind 0 then
 * attaches the order info and opens the pay confirm screen.
 */
package com.calrito.laddervpn.modules.plans.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.modules.plans.adapter.PZPlanAdapter;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;

public class PZPlanActivity extends PuzzPTRListActivity<PZPlanDto>
{

	@Override
	public void onPuzzPTRCreate(Bundle savedInstanceState)
	{
	}

	@Override
	public void clickBack(View v)
	{
		Navigator.INSTANCE.toConnect(this);
	}

	@Override
	public String getABTitle()
	{
		return PZLang.forKey("PLANS");
	}

	@Override
	public void loadData(int currPage)
	{
		LadderDataMgr.instance(this).fetchPlansByPage(currPage, new PlanListCallback(this));
	}

	@Override
	public PuzzPTRListAdapter<PZPlanDto> createAdapter()
	{
		return new PZPlanAdapter(this);
	}

	@Override
	public void onPTRItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		PZLogger.info("PZPlanActivity plan item clicked");
		// The row id, cast to int, is used as the adapter index, so the adapter's ids must equal
		// item positions.
		PZPlanDto item = mAdapter.getItem((int) id);
		PZLogger.info("PZPlanActivity plan item clicked id=%s plan name=%s", id, item.getPlan_sku());
		String pz_url = item.getPZ_URL();
		// A plan with a non-empty URL never creates an order; the wheel is shown only on the order
		// path.
		if (!TextUtils.isEmpty(pz_url))
		{
			Navigator.INSTANCE.toUrl(context, pz_url);
		}
		else
		{
			showLoaddingWheel();
			LadderDataMgr.instance(this).createOrder(item.getPlan_sku(), new PlanOrderCallback(0, this, item));
		}
	}

}
