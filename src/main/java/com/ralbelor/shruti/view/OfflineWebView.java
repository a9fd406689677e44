package com.ralbelor.shruti.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.util.IOUtil;
import com.ralbelor.shruti.util.NetworkUtil;

import java.io.File;

/**
 * WebView which falls back to locally stored resources without internet access.
 * 
 * 
 */
public class OfflineWebView extends WebView {

	private String mFullUrl;

	/**
	 * Class initializer which accepts context.
	 * 
	 * @param context the Context
	 */
	public OfflineWebView(Context context) {
		super(context);

		init();
	}

	/**
	 * Sets the HTML content that is reloaded with local resource paths when offline.
	 * 
	 * @param fullUrl the HTML content
	 */
	public void setFullUrl(String fullUrl) {
		mFullUrl = fullUrl;
	}

	/**
	 * Initializes object with values.
	 */
	@SuppressLint("NewApi")
	private void init() {
		// Rendering is forced into a software layer on API 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		getSettings().setDefaultFontSize(getResources().getInteger(R.integer.webview_font));
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setBuiltInZoomControls(true);
		setWebChromeClient(new WebChromeClient());
		setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				if (url.startsWith("http") && !NetworkUtil.hasNetConnectivity(getContext())) {
					String fileName = IOUtil.createNameFromURL(url);
					File destDir = new File(Environment.getExternalStorageDirectory(), Constants.RESOURCE_DIRECTORY_NAME);
					File f = new File(destDir, fileName);
					if (f.exists()) {
						String newUrl = "file://" + f.getPath();

						mFullUrl = mFullUrl.replace(url, newUrl);
						view.loadDataWithBaseURL("", mFullUrl, "text/html", "utf-8", "");
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				Uri uri = Uri.parse(url);
				// Links with the ralbelor scheme are always consumed and never loaded. Only the
				// hearingtest host inside ProcedureRunnerActivity acts on one, and the view's tag
				// must then hold an Integer. A missing audiogram parameter parses as false.
				if (uri.getScheme().equalsIgnoreCase("ralbelor")) {
					if (uri.getHost().equals("hearingtest") && webView.getContext() instanceof ProcedureRunnerActivity) {
						boolean audiogram = Boolean.parseBoolean(uri.getQueryParameter("audiogram"));
						((ProcedureRunnerActivity) webView.getContext()).openHearingTestApp(audiogram, (Integer) webView.getTag());
					}
					return true;
				}
				return super.shouldOverrideUrlLoading(webView, url);
			}
		});
	}
}
