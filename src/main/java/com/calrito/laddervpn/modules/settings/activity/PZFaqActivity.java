/*
 * Shows the help and FAQ page inside an in-app web view with a localized title, and sends the back
 * button to the settings screen. The layout and views are bound through the ContentView and
 * FindView annotations, and onPuzzCreate relies on those fields already being set.
 */
package com.calrito.laddervpn.modules.settings.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.modules.connect.activity.LoadInViewWebViewClient;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;

/**
 * help&&faq activity
 */
@ContentView(id=R.layout.calrito_webview)
public class PZFaqActivity extends PuzzActivity {

	@FindView(id = R.id.ab_title)
	protected TextView ab_title;
	/**
	 * The click attribute names the method, clickBack, that a tap on this view invokes.
	 */
	@FindView(id = R.id.ab_left_btn, click = "clickBack")
	private ImageView ab_back;
	@FindView(id = R.id.webview)
	private WebView webview;

	@Override
	public void onPuzzCreate(Bundle paramBundle) {
		ab_title.setText(PZLang.forKey("SETTING_HELP"));
		webview.loadUrl(PZLang.forKey("URL_FAQ"));
		webview.setWebViewClient(new LoadInViewWebViewClient(2));
	}

	public void clickBack(View view) {
		Navigator.INSTANCE.toSetting(this);
	}
}
