package com.calrito.laddervpn.modules.plans.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Started on its own thread from PZPayConfirmActivity.goPay. It runs the payment SDK for the order
 * and hands the SDK's result map to the screen's handler as message 1.
 */
public final class PayOrderTask implements Runnable
{
	private final Activity activity;
	private final String orderInfo;
	private final Handler handler;

	public PayOrderTask(Activity activity, String orderInfo, Handler handler)
	{
		this.activity = activity;
		this.orderInfo = orderInfo;
		this.handler = handler;
	}

	@Override
	public final void run()
	{
		Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
		Message msg = new Message();
		msg.what = 1;
		msg.obj = result;
		handler.sendMessage(msg);
	}

}
