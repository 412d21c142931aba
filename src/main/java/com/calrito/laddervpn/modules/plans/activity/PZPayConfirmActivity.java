/*
 * Shows the summary of one plan received through the intent and starts its payment. onPuzzCreate
 * reads a PZPlanDto stored under "KEY_LOCAL_INTENT_DATA" and fills the name, description, price
 * and icon; without it, the activity finishes. The submit button runs PayOrderTask on a new thread
 * with the plan's order info and mHandler. The SDK result then comes back to the kind-0 branch of
 * MessageDispatchHandler. FindView binds each view by id, and its click attribute names the method
 * to call.
 */
package com.calrito.laddervpn.modules.plans.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.kit.network.PuzzNetworkService;

@ContentView(id = R.layout.calrito_act_payconfirm)
public class PZPayConfirmActivity extends PuzzActivity
{

	@FindView(id = R.id.ab_title)
	protected TextView ab_title;

	@FindView(click = "clickBack", id = R.id.ab_left_btn)
	private ImageView ab_back;

	@FindView(id = R.id.plan_name)
	private TextView plan_name;

	@FindView(id = R.id.plan_desc)
	private TextView plan_desc;

	@FindView(id = R.id.plan_price)
	private TextView plan_price;

	private PZPlanDto planDto;

	@FindView(id = R.id.plan_icon)
	private ImageView plan_icon;

	@FindView(id = R.id.submit_btn, click = "goPay")
	private Button payBtn;

	public void clickBack(View v)
	{
		Navigator.INSTANCE.toPlan(this);
	}

	public void goPay(View v)
	{
		// planDto is set only when the intent carried a plan. PlanOrderCallback stores the order
		// info on the DTO before calling toPayConfirm.
		String orderInfo = planDto.getOrder_info();
		PayOrderTask task = new PayOrderTask(this, orderInfo, mHandler);
		// The payment call runs off the UI thread, and its result returns to this screen only
		// through mHandler.
		Thread thread = new Thread(task);
		thread.start();
	}

	@Override
	public void onPuzzCreate(Bundle savedInstanceState)
	{
		ab_title.setText(PZLang.forKey("PAY_CONFIRM"));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("KEY_LOCAL_INTENT_DATA"))
		{
			planDto = (PZPlanDto) bundle.getSerializable("KEY_LOCAL_INTENT_DATA");
			plan_name.setText(planDto.getPlan_name());
			plan_desc.setText(planDto.getPlan_desc());
			plan_price.setText(planDto.getPlan_price_desc());
			PuzzNetworkService.instance(this).load(planDto.getPlan_icon_url()).into(plan_icon);
		}
		else
		{
			finish();
			return;
		}
	}

	/**
	 * Built during field initialisation, so the handler binds to the looper of the thread that
	 * constructs the activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new MessageDispatchHandler(this);

	/**
	 * Equals the what value PayOrderTask sends and the value the kind-0 branch of handleMessage
	 * checks.
	 */
	private static final int SDK_PAY_FLAG = 1;


}
