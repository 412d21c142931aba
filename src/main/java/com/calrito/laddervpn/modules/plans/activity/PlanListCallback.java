/*
 * The callback passed to fetchPlansByPage: success casts the data to a list of PZPlanDto, and
 * failure does nothing here.
 */
package com.calrito.laddervpn.modules.plans.activity;

import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;

import java.util.List;

public final class PlanListCallback extends PuzzPTRListActivity.PuzzPTRDataCallback
{

	@Override
	public final void onPTRFailure(String message, Object response)
	{
	}

	@Override
	public final void onPTRSuccess(Object data)
	{
		List<PZPlanDto> planDtos = (List<PZPlanDto>) data;
	}

	public PlanListCallback(PuzzPTRListActivity target)
	{
		// This qualified super call builds the inner PuzzPTRDataCallback with the given activity
		// as its enclosing instance.
		target.super();
	}
}
