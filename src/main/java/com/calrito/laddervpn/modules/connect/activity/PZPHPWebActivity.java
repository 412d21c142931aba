package com.calrito.laddervpn.modules.connect.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.LadderServiceMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;

@ContentView(id = R.layout.calrito_webview)
public class PZPHPWebActivity extends PuzzActivity {
	
	@FindView(id = R.id.ab_left_btn, click = "clickBack")
	private ImageView ab_back;

	@FindView(id = R.id.ab_title)
	protected TextView ab_title;
	
	@FindView(id = R.id.webview)
	private WebView webview;
	
	@Override
	public void onPuzzCreate(Bundle savedInstanceState) {
		LadderServiceMgr.instance(this).initPHPEnv();
		webview.getSettings().setUserAgentString(LadderServiceMgr.instance(this).getUa());
        // Text zoom is fixed at 100 percent so the system font scale does not resize the page.
        webview.getSettings().setTextZoom(100);
        webview.getSettings().setJavaScriptEnabled(true);

        // Page scripts reach AndroidJsInterface through the global name android.
        webview.addJavascriptInterface(new AndroidJsInterface(this), "android");
        webview.setWebViewClient(new LoadInViewWebViewClient(0));
      
        ab_title.setText(PZLang.forKey("SETTING_HELP"));
        // page served by the local PHP environment
        webview.loadUrl("http://127.0.0.2:" + LadderServiceMgr.instance(this).getPort());
        // Set after the load call, so later navigation goes through the mode 1 client.
        webview.setWebViewClient(new LoadInViewWebViewClient(1));
	}
	
	/**
	 * Back goes to the connect screen through Navigator.
	 */
	public void clickBack(View v) {
		Navigator.INSTANCE.toConnect(this);
	}

}
