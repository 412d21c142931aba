/*
 * Handles the reply to one of two requests, picked by kind. Kind 0 is an order created for a plan
 * in PZPlanActivity, with payload holding the PZPlanDto. Any other kind is a request from
 * LogoutClickListener, with payload holding a SystemDialog. For kind 0, failure only hides the
 * wheel, and success stores the returned string as the plan's order info and opens pay confirm.
 * For other kinds, both outcomes dismiss the dialog and call stopSvc. Failure then shows the
 * message in a toast, and success goes to the welcome screen.
 */
package com.calrito.laddervpn.modules.plans.activity;

import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.application.PuzzDataCallback;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.laddervpn.modules.settings.activity.LogoutClickListener;
import com.calrito.laddervpn.modules.settings.activity.PZSettingActivity;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;
import com.calrito.laddervpn.ui.view.toast.PZToast;

public final class PlanOrderCallback extends PuzzDataCallback
{
	/**
	 * Zero selects the plan-order path; every other value takes the logout path and its casts.
	 */
	public final int kind;
	public final Object holder;

	public final Object payload;
	/**
	 * @param kind
	 *            0-PZPlanActivity with its PZPlanDto
	 * 
	 *            other-LogoutClickListener with its SystemDialog
	 */

	public PlanOrderCallback(int kind, Object holder, Object payload)
	{
		this.kind = kind;
		this.holder = holder;

		this.payload = payload;
	}

	@Override
	public final void onFailure(String msg, Object data)
	{
		switch (kind)
		{
		case 0:
			((PZPlanActivity) holder).hideLoaddingWheel();
			break;
		default:
			LogoutClickListener clickListener = (LogoutClickListener) holder;
			clickListener.activity.hideLoaddingWheel();
			((SystemDialog) payload).dismiss();
			clickListener.activity.stopSvc();
			PZToast.show(clickListener.activity, msg, "NO");
			break;
		}
	}

	@Override
	public final void onSuccess(Object data)
	{
		// The cast runs before the switch, so both kinds need a String in data, or
		// ClassCastException is thrown.
		String msg = (String) data;
		switch (kind)
		{
		case 0:
			((PZPlanActivity) holder).hideLoaddingWheel();
			PZPlanDto planDto = (PZPlanDto) payload;
			// The DTO is changed in place before toPayConfirm, so the order string travels with
			// the plan to PZPayConfirmActivity.
			planDto.setOrder_info(msg);
			Navigator.INSTANCE.toPayConfirm((PZPlanActivity) holder, planDto);
			break;
		default:
			LogoutClickListener clickListener = (LogoutClickListener) holder;
			// The success path shows the loading wheel, whereas the failure path hides it.
			clickListener.activity.showLoaddingWheel();
			((SystemDialog) payload).dismiss();
			PZSettingActivity activity = clickListener.activity;
			activity.stopSvc();
			Navigator.INSTANCE.toWelcome(activity);
			break;
		}
	}
}
