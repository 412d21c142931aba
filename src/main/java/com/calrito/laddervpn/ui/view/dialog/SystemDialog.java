/*
 * Shows a centered message dialog with a close icon and one button, set up through chained setters
 * before it is shown. The close icon always dismisses. The button calls the listener registered
 * through buttonClick, or dismisses when no listener is set.
 */
package com.calrito.laddervpn.ui.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.lib.util.PZRes;

public class SystemDialog extends AlertDialog implements View.OnClickListener {

	private Context context;
	private String result;
	private String buttonTxt;

	private OnClickListener listener;

	private Button dialogButton;

	/**
	 * The button label is the localized GOT_THAT text until setButtonTxt replaces it.
	 */
	public SystemDialog(Context context, String result) {
		super(context, R.style.calrito_dialog);
		this.result = result;
		this.context = context;
		this.buttonTxt = PZLang.forKey("GOT_THAT");
	}

	/**
	 * Returns this for chaining. A registered listener takes over the button, so the listener must
	 * dismiss the dialog itself if that is wanted.
	 */
	public SystemDialog buttonClick(OnClickListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dialog_close:
			this.dismiss();
			break;
		case R.id.dialog_button:
			if (listener != null) {
				listener.onClick(this);
			} else {
				this.dismiss();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.calrito_dialog_simple);
		ImageButton btnDialogClose = (ImageButton) findViewById(R.id.dialog_close);
		dialogButton = (Button) findViewById(R.id.dialog_button);
		TextView resultTV = (TextView) findViewById(R.id.dialog_content);
		resultTV.setTextColor(PZRes.getColor(R.color.head_text_black));
		resultTV.setText(this.result);
		// The label is read here in onCreate, so setButtonTxt has effect only when called before
		// the dialog is first shown.
		dialogButton.setText(buttonTxt);
		btnDialogClose.setOnClickListener(this);
		dialogButton.setOnClickListener(this);

		Window dialogWindow = getWindow();
		// Requires an Activity context. The width is 90% of the display width, e.g. 720 px gives
		// 648 px.
		Activity activity = (Activity) context;
		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		p.width = (int) (screenWidth * 0.9);
		dialogWindow.setAttributes(p);
	}

	public interface OnClickListener {
		public void onClick(SystemDialog dialog);
	}

	public SystemDialog setButtonTxt(String buttonTxt) {
		this.buttonTxt = buttonTxt;
		return this;
	}
}
