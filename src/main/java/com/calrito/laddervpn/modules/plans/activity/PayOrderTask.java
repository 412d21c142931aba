package com.calrito.laddervpn.modules.plans.activity;

/**
 * Started on its own thread from PZPayConfirmActivity.goPay.
 */
public final class PayOrderTask implements Runnable
{

	@Override
	public final void run()
	{
	}

}
