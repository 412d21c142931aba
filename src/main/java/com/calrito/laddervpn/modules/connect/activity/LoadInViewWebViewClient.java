package com.calrito.laddervpn.modules.connect.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LoadInViewWebViewClient extends WebViewClient {
    public final int mode;
    public LoadInViewWebViewClient(int mode) {
    	super();
    	this.mode = mode;
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    	switch (mode) {
		case 0:
			break;
		case 1:
			break;
		}
        Uri uri = Uri.parse(url);
        if (isLocalPage(uri)) {
            view.loadUrl(url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The new-task flag is needed because the view's context is not guaranteed to be an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no application available to open this link
            }
        }
        // Returning true on both paths stops the WebView from loading the URL itself.
        return true;
    }

    private static boolean isLocalPage(Uri uri) {
        return uri != null
                && "http".equalsIgnoreCase(uri.getScheme())
                && "127.0.0.2".equals(uri.getHost());
    }
}
