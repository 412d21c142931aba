/*
 * Collects free-text feedback and submits it. The submit button is bound to feedback(), which
 * rejects empty input with a localized error and otherwise shows a loading wheel and sends the
 * text through LadderDataMgr, with a DispatchDataCallback tied to this activity receiving the
 * outcome. Back returns to the settings screen.
 */
package com.calrito.laddervpn.modules.settings.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.modules.plans.activity.DispatchDataCallback;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.util.StringUtil;

/**
 * feedback activity for post feedback
 */
@ContentView(id=R.layout.calrito_act_feedback)
public class PZFeedbackActivity extends PuzzActivity {

	@FindView(id = R.id.ab_title)
	protected TextView ab_title;
	@FindView(id = R.id.ab_left_btn, click = "clickBack")
	private ImageView ab_back;
	@FindView(id= R.id.submit_btn, click = "feedback")
	private Button submitBtn;
	@FindView(id = R.id.feedback_textarea)
	private EditText feedbackTextarea;

	@Override
	public void onPuzzCreate(Bundle paramBundle) {
		ab_title.setText(PZLang.forKey("FEEDBACK"));
	}

	public void clickBack(View view) {
		Navigator.INSTANCE.toSetting(this);
	}

	public void feedback(View view){
		String textarea = feedbackTextarea.getText().toString();
		// The early return stops here for empty input, so nothing is sent and no loading wheel is
		// shown.
		if (StringUtil.isNullOrEmpty(textarea)){
			Navigator.INSTANCE.showError(PZLang.forKey("INPUT_CAN_NOT_NULL"));
			return;
		}
		if (!StringUtil.isNullOrEmpty(textarea)) {
			showLoaddingWheel();
			// The text is sent exactly as typed, with no trimming.
			LadderDataMgr.instance(PZFeedbackActivity.this).sendFeedback(textarea, new DispatchDataCallback(1, this));
		}
	}
}
