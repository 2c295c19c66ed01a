/*
 * Shows web content taken from the launching intent: a URL extra is loaded directly, and only when
 * it is absent is an inline HTML extra loaded against an optional base URL. A WebViewClient keeps
 * the title TextView in step, showing a wait message when each page starts and the page's own
 * title when it finishes. The analytics page name is derived from the same URL extra.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;

public class SpWebViewUiActivity  extends com.velbetec.speechtrainer.sp.ui.SpUiActivityBase
{
	public static final String EXTRA_KEY_URL_STRING = "com.velbetec.speechtrainer.sp.EXTRA_KEY_URL_STRING";	
	public static final String EXTRA_KEY_HTML_CONTENT = "com.velbetec.speechtrainer.sp.EXTRA_KEY_HTML_CONTENT";	
	public static final String EXTRA_KEY_BASE_URL = "com.velbetec.speechtrainer.sp.EXTRA_KEY_BASE_URL";
	
	public WebView mWebView;
	public TextView mTitle;
	/**
	 * Fixed once at class initialisation and handed back by getThisActivityResultCode.
	 */
	public static final int RESULT_CODE = getActivity_Go_ResultCode();

	@Override
	protected int getThisActivityResultCode() 
	{
		return RESULT_CODE;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.web_view;
	}

	@Override
	protected String getTag() {
		return getClass().getName();
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = (TextView) findViewById(R.id.web_title);
		mWebView = (WebView) findViewById(R.id.web_view);
		ViewCompat.setLayerType(mWebView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
		// 0x00000000 has alpha 0, so the view's background is fully transparent and the layout
		// behind it shows through.
		mWebView.setBackgroundColor(0x00000000);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a client set, links followed inside the page load in this same view, and each such
		// load fires both callbacks again, re-titling the header.
		mWebView.setWebViewClient(new WebViewClient() {
			
			 @Override
	         public void onPageStarted(WebView view, String url, Bitmap favicon) {
				 super.onPageStarted(view, url, favicon);
				 mTitle.setText(R.string.please_wait);
			 }
			 
			 @Override
	         public void onPageFinished(WebView view, String url) {
				 super.onPageFinished(view, url);
				 mTitle.setText(view.getTitle());
			 }
			
		});
		
		String url = getIntent().getStringExtra(EXTRA_KEY_URL_STRING);
		// A URL extra takes precedence; the HTML extra is read only when the URL extra is absent.
		if (url != null)
			mWebView.loadUrl(url);
		else
		{
			String htmlContent = getIntent().getStringExtra(EXTRA_KEY_HTML_CONTENT);
			if (htmlContent != null)
			{
				String baseUrl = getIntent().getStringExtra(EXTRA_KEY_BASE_URL);
				// A null MIME type falls back to text/html, and the base URL is what relative
				// links in the HTML resolve against.
				mWebView.loadDataWithBaseURL(baseUrl, htmlContent, null, "utf-8", null);
			}
			
			// Sent whenever the URL extra is missing, even if no HTML extra was given either.
			SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscOperationsOpenedAbout, Label.Null.toString(), null);
		}
	}
	
	@Override
	protected String getAnalyticsPageName()
	{
		String url = getIntent().getStringExtra(EXTRA_KEY_URL_STRING);
		// isEmpty also covers null, so equals is never called on a missing URL; only an exact
		// match with forum_url yields Join Us, and the HTML mode always reports User Guide.
		return  (!TextUtils.isEmpty(url) &&  url.equals(getString(R.string.forum_url))) ? "Join Us" : "User Guide";
	}
	
}
