/*
 * Shows a message-only dialog, centered at 90% of the screen width. It reuses a layout whose close
 * and action buttons are hidden, so the text given at construction is the only visible content.
 */
package com.calrito.laddervpn.ui.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.lib.util.PZRes;

public class FriendlyDialog extends AlertDialog implements View.OnClickListener {

	private Context context;
	private String result;


	public FriendlyDialog(Context context, String result) {
		super(context, R.style.calrito_dialog);
		this.result = result;
		this.context = context;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.quitdialog);
		ImageButton btnClose = (ImageButton) findViewById(R.id.quit_dialog_close);
	    TextView btnQuit = (TextView) findViewById(R.id.quit_event);
		TextView resultTV = (TextView) findViewById(R.id.dialog_content);
		// The text colour is set from a resource before the message is shown.
		resultTV.setTextColor(PZRes.getColor(R.color.head_text_black));
		resultTV.setText(this.result);
	    btnClose.setVisibility(View.GONE);
	    btnQuit.setVisibility(View.GONE);
		btnClose.setOnClickListener(this);
		btnQuit.setOnClickListener(this);

        Window dialogWindow = getWindow();
        // The context must be an Activity for this cast. Its display width sets the dialog width,
        // e.g. 1080 px gives 972 px.
        Activity activity = (Activity)context;
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        p.width = (int)(screenWidth * 0.9);
        dialogWindow.setAttributes(p);
	}
}
