package com.calrito.lib.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.calrito.laddervpn.R;

/**
 * The loading wheel: a spinner that the user cannot dismiss; the screen closes it with dismiss().
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.puzz_loading_dialog);
        setContentView(R.layout.puzz_loading_dialog);
        setCancelable(false);
    }
}
