/*
 * Login screen. Annotated fields bind the views and name their click handlers, and onPuzzCreate
 * sets the localized forgotten-password text. login checks that the email is well formed and that
 * a password is present. It then shows a loading wheel and sends a LoginDto through the data
 * manager together with a DispatchDataCallback built with this activity. close returns to the
 * welcome screen through the navigator.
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
import com.calrito.laddervpn.modules.start.model.LoginDto;
import com.calrito.laddervpn.ui.view.editText.PZEditText;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.util.StringUtil;

@ContentView(id=R.layout.calrito_act_login)
public class PZLoginActivity extends PuzzActivity {

    /**
     * The click value matches the public method close(View) below, so the two names must stay the
     * same.
     */
    @FindView(click="close",id=R.id.close)
    private ImageView closeBtn;
    /**
     * The click value matches the public method login(View) below.
     */
    @FindView(click="login",id=R.id.login_btn)
    private Button loginBtn;

    @FindView(id=R.id.input_email)
    private PZEditText emailTextInput;
    @FindView(id=R.id.input_password)
    private PZEditText passwordTextInput;

    @FindView(id = R.id.forget_password)
    private TextView forget_password;

    public void close(View v){
        Navigator.INSTANCE.toWelcome(this);
    }

    public void login(View v){
        final String email = emailTextInput.getText().toString();
        // An empty or badly formed email shows the localized error and stops, so no request is
        // sent.
        if(StringUtil.isNullOrEmpty(email) || !StringUtil.isEmail(email)){
            Navigator.INSTANCE.showError(PZLang.forKey("EMAIL_NOLEGAL"));
            return;
        }
        final String password = passwordTextInput.getText().toString();
        // An empty password just returns: no message is shown and no request is made.
        if(StringUtil.isNullOrEmpty(password)){
            return;
        }
        LoginDto dto = new LoginDto();
        dto.setEmail(email);
        dto.setPassword(password);

        // The wheel is shown before the asynchronous login call starts.
        showLoaddingWheel();
        // The data manager is obtained for this activity's context. The callback is constructed
        // with the number 2 and this activity.
        LadderDataMgr.instance(this).login(dto, new DispatchDataCallback(2,this));
    }

    @Override
    public void onPuzzCreate( Bundle savedInstanceState) {
        forget_password.setText(PZLang.forKey("FORGOT_PASSWD"));
    }
}
