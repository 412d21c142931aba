/*
 * Sign-up screen. Annotated fields bind the views and their click handlers, and onPuzzCreate fills
 * the localized sign-up tip. register applies the same checks as login, a well-formed email and a
 * non-empty password. It then shows a loading wheel and sends a RegisterDto through the data
 * manager with a DispatchDataCallback built with this activity. close goes back to the welcome
 * screen.
 */
package com.calrito.laddervpn.modules.start.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.modules.plans.activity.DispatchDataCallback;
import com.calrito.laddervpn.modules.start.model.RegisterDto;
import com.calrito.laddervpn.ui.view.editText.PZEditText;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.util.StringUtil;

@ContentView(id=R.layout.calrito_act_register)
public class PZRegisterActivity extends PuzzActivity {

    @FindView(id=R.id.sign_up_tip)
    private TextView signUpTip;

    @FindView(click="close",id=R.id.close)
    private ImageView closeBtn;
    /**
     * The click value matches the public method register(View) below, so the two names must stay
     * the same.
     */
    @FindView(click="register",id=R.id.register_btn)
    private Button registerBtn;
    @FindView(id=R.id.input_email)
    private PZEditText emailTextInput;
    @FindView(id=R.id.input_password)
    private PZEditText passwordTextInput;

    public void close(View v){
        Navigator.INSTANCE.toWelcome(this);
    }

    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        signUpTip.setText(PZLang.forKey("SIGN_UP_TIP"));
    }

    public void register(View v){
        final String email = emailTextInput.getText().toString();
        // An empty or badly formed email produces the localized error message and ends the attempt
        // before any data leaves the screen.
        if(StringUtil.isNullOrEmpty(email) || !StringUtil.isEmail(email)){
            Navigator.INSTANCE.showError(PZLang.forKey("EMAIL_NOLEGAL"));
            return;
        }

        final String password = passwordTextInput.getText().toString();
        // An empty password ends the attempt silently, with no error shown and no request sent.
        if(StringUtil.isNullOrEmpty(password)){
            return;
        }
        RegisterDto dto = new RegisterDto();
        dto.setEmail(email);
        dto.setPassword(password);

        showLoaddingWheel();
        // The request goes through the data manager for this context. The callback is created with
        // the number 3 and this activity.
        LadderDataMgr.instance(this).register(dto, new DispatchDataCallback(3,this));
    }
}
