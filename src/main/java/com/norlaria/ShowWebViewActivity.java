package com.norlaria;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows "contentUrl" under the title "contentTitle". With "justPhoto" = "true" the URL is an image,
 * shown alone at the screen's width.
 */
public class ShowWebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_webview);
		String url = getIntent().getStringExtra("contentUrl");
		((TextView) findViewById(R.id.android_title_bar)).setText(getIntent().getStringExtra("contentTitle"));
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient());
		if ("true".equals(getIntent().getStringExtra("justPhoto"))) {
			webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0\"><img src=\"" + url
					+ "\" style=\"width:100%\"/></body></html>", "text/html", "UTF-8", null);
		} else {
			webView.loadUrl(url);
		}
	}
}
