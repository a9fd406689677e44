/*
 * Shows a web page inside the app: the URL comes from the EXTERNAL_LINK extra of the starting
 * intent and is loaded into a WebView with JavaScript enabled. LoadingWebViewClient shows the
 * progress bar from the start of each page load until it finishes. The custom action bar built in
 * onCreateOptionsMenu offers only a back control, and clicking it closes the activity.
 */
package com.ralbelor.shruti.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralbelor.shruti.R;

public class ExternalLinkActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Intent extra key holding the URL that onCreate loads into the WebView.
	 */
	public static final String EXTERNAL_LINK = "external_link";
	public static final String TITLE = "external_link_title";
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_external_link);

		Intent intent = getIntent();
		String url = intent.getStringExtra(EXTERNAL_LINK);
		
		mProgressBar = (ProgressBar) findViewById(R.id.external_link_progress);
		mWebView = (WebView) findViewById(R.id.external_link_webview);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Setting a WebViewClient keeps link navigation inside this WebView and lets the progress
		// bar follow each load.
		mWebView.setWebViewClient(new LoadingWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.loadUrl(url);
	}
	
	/**
	 * The progress bar is made visible in onPageStarted and gone in onPageFinished, so every
	 * navigation within the page shows it again.
	 */
	class LoadingWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.action_bar_back_layout)
		{
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.custom_actionbar);

		// The back layout is made visible and wired to onClick, which finishes on its id; the
		// right icon is hidden.
		View backLayout = getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_back_layout);
		backLayout.setVisibility(View.VISIBLE);
		backLayout.setOnClickListener(this);

		ImageView rightIcon = (ImageView) getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_right_icon);
		rightIcon.setVisibility(View.GONE);

		return true;
	}

}
