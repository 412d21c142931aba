/*
 * An Android Handler whose kind picks one of three roles and how target is cast. Kind 0 takes
 * payment results for PZPayConfirmActivity. A result map carried in message 1 with status "9000"
 * shows a toast and the loading wheel. It then asks LadderDataMgr to verify the order, with a
 * kind-0 DispatchDataCallback that wraps this handler. Kind 1 forwards each Dispatcher message
 * code to the matching perform method. Any other kind treats target as Stats and updates its
 * counters under the Stats lock. handleMessage runs on the thread of the handler's looper.
 */
package com.calrito.laddervpn.modules.plans.activity;

import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.modules.plans.model.PayResult;
import com.calrito.lib.kit.network.Dispatcher;
import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.hunter.Hunter;
import com.calrito.lib.kit.network.stats.Stats;

import java.util.Map;

public final class MessageDispatchHandler extends Handler
{

	/**
	 * The looper passed here decides which thread runs handleMessage.
	 */
	public MessageDispatchHandler(Object target, Looper looper, int kind)
	{
		super(looper);
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		switch (kind)
		{
		case 0:
			switch (msg.what)
			{
			case 1:
			{
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000"))
				{
					Toast.makeText((PZPayConfirmActivity)target, "支付成功", Toast.LENGTH_SHORT).show();
					PZLogger.info("PZPayConfirmActivity resultInfo=" + resultInfo);
					((PZPayConfirmActivity)target).showLoaddingWheel();
					// Passing this handler rather than the activity lets DispatchDataCallback
					// reach the activity through its target field.
					LadderDataMgr.instance((PZPayConfirmActivity)target).verifyAliOrder(resultInfo, new DispatchDataCallback(0, this));
				}
				else
				{
					Toast.makeText((PZPayConfirmActivity)target, "支付失败", Toast.LENGTH_SHORT).show();
					PZLogger.info("PZPayConfirmActivity failed=" + resultInfo);
				}
				break;
			}
			// For kind 0, every message code other than 1 is silently ignored.
			default:
				break;
			}
			break;
		case 1:
			Dispatcher dispatcher = (Dispatcher) target;
			switch (msg.what)
			{
			case Dispatcher.REQUEST_SUBMIT:
			{
				dispatcher.performSubmit((Action) msg.obj);
				break;
			}
			case Dispatcher.REQUEST_CANCEL:
			{
				dispatcher.performCancel((Action) msg.obj);
				break;
			}
			case Dispatcher.HUNTER_COMPLETE:
			{
				dispatcher.performComplete((Hunter) msg.obj);
				break;
			}
			case Dispatcher.HUNTER_RETRY:
			{
				dispatcher.performRetry((Hunter) msg.obj);
				break;
			}
			case Dispatcher.HUNTER_FAILED:
			{
				dispatcher.performError((Hunter) msg.obj);
				break;
			}
			case Dispatcher.BATCH_COMPLETE:
			{
				dispatcher.performBatchComplete();
				break;
			}
			case Dispatcher.NETWORK_STATE_CHANGE:
			{
				dispatcher.performNetworkStateChange((NetworkInfo) msg.obj);
				break;
			}
			case Dispatcher.AIRPLANE_MODE_CHANGE:
			{
				dispatcher.performAirplaneModeChange(msg.arg1 == 1);
				break;
			}
			default:
				// Here an unknown code throws at once on this handler's own thread, unlike the
				// Stats branch, which reposts the error.
				throw new AssertionError("Unknown handler message received: " + msg.what);
			}
			break;
		default:
			
		{
			Stats stats = (Stats) target;
			// Holding the Stats monitor keeps these updates from interleaving with other code that
			// synchronizes on the same object.
			synchronized (stats)
			{
				switch (msg.what)
				{
				// Code 0 is accepted and ignored, so it never reaches the error branch.
				case 0:
					break;
				case 1:
				{
					stats.performCacheHit();
					break;
				}
				case 2:
				{
					stats.performCacheMiss();
					break;
				}
				case 3:
				{
					// The int handed to Stats comes from msg.arg1 for codes 3 and 4; msg.obj is
					// not read.
					stats.performBitmapDecoded(msg.arg1);
					break;
				}
				case 4:
				{
					stats.performBitmapTransformed(msg.arg1);
					break;
				}
				default:
					// Any other code is reposted to the main looper, which throws it there as an error.
					AssertionError error = new AssertionError("Unknown handler message received: " + msg.what);
					new Handler(Looper.getMainLooper()).post(() -> { throw error; });
					break;
				}
			}
		}
		}
		
	}

	public final int kind;
	public final Object target;

	/**
	 * No super call is written, so Handler's no-argument constructor runs and binds this handler
	 * to the looper of the constructing thread; kind is fixed at 0.
	 */
	public MessageDispatchHandler(PZPayConfirmActivity pzPayConfirmActivity)
	{
		this.kind = 0;
		target = pzPayConfirmActivity;
	}
}
