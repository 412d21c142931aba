/*
 * Shows a full-width dialog with three text actions and passes each tap to the matching method of
 * the listener given at construction. Tapping outside the dialog does not close it.
 */
package com.calrito.laddervpn.ui.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calrito.laddervpn.R;

public class CheckRetryCancelDialog extends AlertDialog implements View.OnClickListener{

	private ClickListener listener;
	private Context context;
	
	public CheckRetryCancelDialog(Context context, ClickListener listener) {
		super(context, R.style.dialog);
		this.context = context;
		this.listener = listener;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_dialog);
        TextView check = (TextView) findViewById(R.id.tv_check);
        TextView retry = (TextView) findViewById(R.id.tv_retry);
        TextView cancle = (TextView) findViewById(R.id.tv_cancle);
        check.setOnClickListener(this);
        retry.setOnClickListener(this);
        cancle.setOnClickListener(this);
        this.setCanceledOnTouchOutside(false);
        
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.x = 0;
        // The context must be an Activity or this cast throws. Its display height becomes the
        // window's vertical offset, which pushes the dialog down.
        Activity activity = (Activity)context;
        wl.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        //设置窗口大小   
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        // Applies the edited position and size to the window.
        this.onWindowAttributesChanged(wl);
    }
    
    public interface ClickListener{
    	void onCheck();
    	void onRetry();
    	void onCancel();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_check:{
			listener.onCheck();
			break;
		}
		case R.id.tv_retry:{
			listener.onRetry();
			break;
		}
		case R.id.tv_cancle:{
			listener.onCancel();
			break;
		}
		}
	}
	
}
