/*
 * Routes the reply of an asynchronous data request back to the screen that started it. The kind
 * chosen at construction decides how target is cast and what each outcome does. On failure, each
 * kind hides that screen's loading wheel, except kind 4, which does nothing. On success, kinds 0,
 * 2, 3 and the default call Navigator.toConnect, kind 1 goes to settings, and kind 4 picks the
 * splash screen's next screen and finishes the splash. For kind 0, target is a
 * MessageDispatchHandler whose own target is the PZPayConfirmActivity.
 */
package com.calrito.laddervpn.modules.plans.activity;

import com.calrito.laddervpn.application.LadderApplication;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.application.PuzzDataCallback;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.dto.ParamDto;
import com.calrito.laddervpn.modules.servers.activity.PZServerActivity;
import com.calrito.laddervpn.modules.settings.activity.PZFeedbackActivity;
import com.calrito.laddervpn.modules.start.activity.PZLoginActivity;
import com.calrito.laddervpn.modules.start.activity.PZRegisterActivity;
import com.calrito.laddervpn.modules.start.activity.PZSplashActivity;
import com.calrito.laddervpn.ui.view.toast.PZToast;

public final class DispatchDataCallback extends PuzzDataCallback
{
	/**
	 * @param kind  selects the target type: 0-MessageDispatchHandler of PZPayConfirmActivity,
	 * 1-PZFeedbackActivity,
	 * 2-PZLoginActivity,
	 * 3-PZRegisterActivity,
	 * 4-PZSplashActivity,
	 * other-PZServerActivity
	 */
	public DispatchDataCallback(int kind, Object target)
	{
		this.kind = kind;
		this.target = target;
	}

	/**
	 * Any value outside 0 to 4 takes the default branch, so target must then be a PZServerActivity
	 * or the cast throws ClassCastException.
	 */
	public final int kind;

	public final Object target;
	
	@Override
	public final void onFailure(String errMsg, Object tag)
	{
		switch (kind)
		{
		// The activity is reached through the handler, because MessageDispatchHandler passes
		// itself as target when it starts order verification.
		case 0:
			((PZPayConfirmActivity)((MessageDispatchHandler)target).target).hideLoaddingWheel();
			break;
		case 1:
			((PZFeedbackActivity) target).hideLoaddingWheel();
			break;
		case 2:
			((PZLoginActivity) target).hideLoaddingWheel();
			break;
		case 3:
			((PZRegisterActivity) target).hideLoaddingWheel();
			break;
		// Kind 4 takes no action on failure, so the splash screen is neither moved on nor finished
		// here.
		case 4:
			break;
		default:
			((PZServerActivity) target).hideLoaddingWheel();
			break;
		}
	}

	@Override
	public final void onSuccess(Object data)
	{

		switch (kind)
		{
		case 0:
		{
			String msg = (String) data;
			MessageDispatchHandler handler = (MessageDispatchHandler)target;
			((PZPayConfirmActivity)handler.target).hideLoaddingWheel();
			// The toast text is a fixed PZLang string, not the string returned in data.
			PZToast.show((PZPayConfirmActivity)handler.target, PZLang.forKey("VERIFY_SUCCESS"), "YES");
			Navigator.INSTANCE.toConnect((PZPayConfirmActivity)handler.target);
			break;
		}
		case 1:
		{
			String msg = (String) data;
			((PZFeedbackActivity) target).hideLoaddingWheel();
			// Unlike the other kinds, feedback shows the returned text to the user before leaving
			// for settings.
			PZToast.show((PZFeedbackActivity) target, msg, "YES");
			Navigator.INSTANCE.toSetting((PZFeedbackActivity) target);
			break;
		}
		case 2:
		{
			String msg = (String) data;
			((PZLoginActivity) target).hideLoaddingWheel();
			Navigator.INSTANCE.toConnect((PZLoginActivity) target);
			break;
		}
		case 3:
		{
			String msg = (String) data;
			((PZRegisterActivity) target).hideLoaddingWheel();
			Navigator.INSTANCE.toConnect((PZRegisterActivity) target);
			break;
		}
		case 4:
			PZLogger.info("Going to check version");
			// A logged-in user goes to the main screen; in every other case both remaining
			// branches call gotoLeadActivity, whatever isFirstIn returns.
			if (LadderApplication.isLogin()) {
				((PZSplashActivity)target).gotoMainActivity();
			} else if (!LadderApplication.isFirstIn()){
				((PZSplashActivity)target).gotoLeadActivity();
			} else {
				((PZSplashActivity)target).gotoLeadActivity();
			}
			((PZSplashActivity)target).finish();
			break;
		default:
		{
			String msg = (String) data;
			((PZServerActivity) target).hideLoaddingWheel();
			// Only the default kind passes a ParamDto with doit set to true to toConnect; kinds 0,
			// 2 and 3 call the overload without it.
			ParamDto paramDto = new ParamDto();
			paramDto.setDoit(true);
			Navigator.INSTANCE.toConnect((PZServerActivity) target, paramDto);
			break;
		}
		}
	}
	
	private final void handleResult(Object data, String msg)
	{
		
	}
}
