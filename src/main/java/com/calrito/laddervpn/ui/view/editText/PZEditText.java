package com.calrito.laddervpn.ui.view.editText;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text field, used in its layouts.
 */
public class PZEditText extends EditText {

    public PZEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
