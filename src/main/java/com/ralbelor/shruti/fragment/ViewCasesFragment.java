/*
 * Shows the customer's case pages in a WebView that signs in by POSTing the username and password
 * from the host activity's intent extras, swapping a loading panel for the web content as pages
 * load or fail. The WebViewClient catches ralbelor links to finish the activity, start a follow-up
 * procedure, open an SMS or launch a QR scan, whose result onActivityResult pushes back into the
 * page through JavaScript. Attachments are cached in the external cache directory: a cached file
 * opens at once, otherwise a background task fetches it and then opens it. The fragment is
 * retained, so one WebView is built once and re-parented into each new view container.
 */
package com.ralbelor.shruti.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.model.Download;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.NetworkUtil;
import com.cogini.AutoIntent;
import com.cogini.DetachableProgressTask;
import com.cogini.SimpleJsChrome;
import com.crashlytics.android.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class ViewCasesFragment extends BaseFragment implements View.OnClickListener, DownloadListener {

	private WebView mWebView;
	private ProgressBar mProgress;
	private TextView mLoadingLabel;
	private LinearLayout mLoadingContainer;
	private LinearLayout mWebViewContainer;
	private SimpleJsChrome mChrome;

	private View mView;
	private boolean mHasError;

	private class RalbeLorUrlHandler extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			
			super.onPageStarted(view, url, favicon);
			// One-shot: loadBaseUrl sets the flag right after postUrl, so only the first page
			// start after it resets the panels, and redirects or later navigation leave them
			// alone.
			if (isStartLoading) {
				isStartLoading = false;
				mWebViewContainer.setVisibility(View.INVISIBLE);
				mLoadingContainer.setVisibility(View.VISIBLE);
				mLoadingLabel.setText(R.string.view_cases_loading_wait);
			}
		}

		// When Page loading ends
		@Override
		public void onPageFinished(WebView view, String url) {
			// mHasError is cleared only in loadBaseUrl, so after a failed load the loading panel
			// stays up until the retry button calls loadBaseUrl again.
			if (!mHasError) {
				mWebViewContainer.setVisibility(View.VISIBLE);
				mLoadingContainer.setVisibility(View.INVISIBLE);
				mProgress.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Hides the web content and progress but leaves the label text as it was when loading
		 * began.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mHasError = true;
			mWebViewContainer.setVisibility(View.GONE);
			mLoadingContainer.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
		}

		// Show progress while resources load
		@Override
		public void onLoadResource(WebView view, String url) {
			mProgress.setVisibility(View.VISIBLE);
		}

		/**
		 * Forgets any stored case data, then starts the procedure screen for a result with
		 * HomeActivity.PROCEDURE_FOLLOWUP. The host intent's extras are copied after the two IDs,
		 * so a PATIENT_ID or CASE_ID already among them would take their place.
		 */
		private void followup(String caseNum, String patientId) {
			ActivityUtil.forgetCaseData(mActivity);
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			newIntent.setType(ClickDBHelper.ProcedureSQLFormat.CONTENT_TYPE);
			newIntent.setData(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI);
			newIntent.putExtra(Constants.Extras.PATIENT_ID, patientId);
			newIntent.putExtra(Constants.Extras.CASE_ID, caseNum);
			newIntent.putExtras(mActivity.getIntent());
			mActivity.startActivityForResult(newIntent, HomeActivity.PROCEDURE_FOLLOWUP);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// Every ralbelor: URL is consumed here, even one with an unknown verb; other schemes
			// load in the WebView.
			if (uri.getScheme().equalsIgnoreCase("ralbelor")) {
				List<String> segments = uri.getPathSegments();
				String verb = segments.get(0);
				if (verb.equals("logout")) {
					mActivity.finish();
				} else if (verb.equals("followup")) {
					try {
						followup(segments.get(1), segments.get(2));
					} catch (IndexOutOfBoundsException e) {
						Crashlytics.logException(e);
						Toast.makeText(mActivity, "This URL is malformed", Toast.LENGTH_SHORT).show();
					}
				} else if (verb.equals("sms")) {
					try {
						// Segment 1 is the phone number, wrapped in an sms: URI for whatever app
						// handles it.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", segments.get(1), null)));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(mActivity, "This feature is not available on your device", Toast.LENGTH_LONG).show();
					}
				} else if (verb.equals("scan_qrcode")) {
					// The scan result comes back under IntentIntegrator.REQUEST_CODE, the only
					// code onActivityResult handles.
					IntentIntegrator integrator = new IntentIntegrator(mActivity);
					integrator.setButtonNoByID(R.string.cancel);
					integrator.setButtonYesByID(R.string.install_zxing_ok);
					integrator.setTitle(null);
					integrator.setMessageByID(R.string.install_zxing_prompt);
					integrator.initiateScan();
				}
				// Returning true tells the WebView not to load the URL itself.
				return true;
			}
			return false;
		}
	}

	/**
	 * Exposed to pages as smsInterface. sendSMS opens the messaging app with the number and the
	 * body prefilled in the sms_body extra, and any failure to start it shows a toast.
	 */
	private class SendSMSJSInterface {
		@JavascriptInterface
		public void sendSMS(String number, String body){
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);        
			sendIntent.setData(Uri.parse("sms:" + number));        
			sendIntent.putExtra("sms_body", body); 	
			try {
			mActivity.startActivity(sendIntent); 
			} catch (Exception e) {
				Toast.makeText(mActivity, "This feature is not available on your device", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The retained fragment is re-attached to each new activity, which replaces this
		// reference, and the WebView handlers and download code use it.
		mActivity = activity;
	}

	private Activity mActivity;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != IntentIntegrator.REQUEST_CODE)
			return;
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			String result = scanResult.getContents();
			if (result != null) {
				// Escape the scanned text so it stays inside the JavaScript string literal
				String escaped = result.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
				// For example, a scan of A'B is sent as updateSearchBox('A\'B').
				mWebView.loadUrl("javascript:mobileInterface.updateSearchBox('" + escaped + "')");
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// A view can have only one parent, so the retained WebView is detached from the old
		// container here, letting onCreateView add it to the next one.
		mWebViewContainer.removeAllViews();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Retention keeps mWebView and the other fields across configuration changes, which is
		// what lets the null check below build the WebView only once.
		setRetainInstance(true);
		mView = inflater.inflate(R.layout.view_cases, null);
		mLoadingContainer = (LinearLayout)mView.findViewById(R.id.view_cases_loading_view);
		mLoadingLabel = (TextView)mView.findViewById(R.id.view_cases_loading_label);
		mProgress = (ProgressBar)mView.findViewById(R.id.view_cases_loading_progress);
		mChrome = new SimpleJsChrome();

		mWebViewContainer = (LinearLayout)mView.findViewById(R.id.view_cases_web_view_container);
		mView.findViewById(R.id.view_cases_retry_button).setOnClickListener(this);

		if (mWebView == null) {
			mWebView = new WebView(mActivity);
			mWebView.clearSslPreferences();

			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.getSettings().setSavePassword(false);
			mWebView.getSettings().setSaveFormData(false);
			// No page cache and no saved passwords or form data. JavaScript is needed for the
			// bridges and the scan callback.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setUserAgentString(ContextUtil.getFullIdentifier(mActivity));
			mWebView.setWebViewClient(new RalbeLorUrlHandler());
			mWebView.addJavascriptInterface(new SendSMSJSInterface() , "smsInterface");
			mWebView.addJavascriptInterface(new Object(), "scanIDInterface");
			mWebView.setDownloadListener(this);
			mWebView.setWebChromeClient(mChrome);

			// Only a newly built WebView loads the login. A reused one already holds its page, so
			// the else branch just shows it.
			loadBaseUrl();
		} else {
			mWebViewContainer.setVisibility(View.VISIBLE);
			mLoadingContainer.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.INVISIBLE);
		}
		// Any exception from re-parenting is ignored here, and onResume repeats the same step.
		try {
			mWebViewContainer.removeAllViews();
			mWebViewContainer.addView(mWebView);
		} catch (Exception e) {
		}
		return mView;
	}

	/**
	 * Set by loadBaseUrl and consumed by the first onPageStarted after it.
	 */
	private boolean isStartLoading = false;
	
	public void onClick(View which) {
		if (which.getId() == R.id.view_cases_retry_button)
			loadBaseUrl();
	}

	/**
	 * Each call clears the error flag. With connectivity and intent extras, it form-encodes the
	 * credentials and POSTs them to the mobileLogin path of the customer URL. For example,
	 * Uri.encode turns a+b@c into a%2Bb%40c. Otherwise it shows the no-connectivity label with
	 * progress hidden.
	 */
	public void loadBaseUrl() {
		mHasError = false;
		Bundle extras = mActivity.getIntent().getExtras();
		if (NetworkUtil.hasNetConnectivity(mActivity) && extras != null) {
			String postData = "email=" + Uri.encode(extras.getString(Constants.Extras.USERNAME)) + "&password=" + Uri.encode(extras.getString(Constants.Extras.PASSWORD));
			mWebViewContainer.setVisibility(View.INVISIBLE);
			mLoadingContainer.setVisibility(View.VISIBLE);
			mLoadingLabel.setText(R.string.view_cases_loading_wait);
			String loginUrl = ActivityUtil.getCustomerUrl(mActivity, "a/home/mobileLogin");
			// The encoded form is plain ASCII, so the default charset used by getBytes does not
			// change the bytes.
			mWebView.postUrl(loginUrl, postData.getBytes());
			
			Log.d(getClass().getSimpleName(), "Loading " + loginUrl);
			isStartLoading = true;
		} else {
			mWebViewContainer.setVisibility(View.INVISIBLE);
			mLoadingContainer.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.INVISIBLE);
			mLoadingLabel.setText(R.string.view_cases_no_connectivity);
			return;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The chrome client is detached while paused. onResume puts it back and re-parents the
		// WebView.
		mChrome.doPause();
		mWebView.setWebChromeClient(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mChrome.doResume();
		mWebView.setWebChromeClient(mChrome);
		try {
			mWebViewContainer.removeAllViews();
			mWebViewContainer.addView(mWebView);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mChrome != null) {
			mChrome.doDestroy();
		}
		if (mWebView != null) {
			mWebView.destroy();
		}
		// Runs only when the activity is finishing, not on a configuration change. It deletes
		// every entry of the download cache except .nomedia.
		if (mActivity.isFinishing()) {
			File dirname =  new File(mActivity.getExternalCacheDir(), DIRNAME);
			if (dirname.isDirectory()) {
				for (String basename : dirname.list()) {
					if (!basename.equals(".nomedia"))
						new File(dirname, basename).delete();
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		if (mWebView != null) {
			// Passing false clears only the in-memory cache, keeping files on disk.
			mWebView.clearCache(false);
			mWebView.freeMemory();
		}
		super.onLowMemory();
	}

	// downloading attachments
	private static final String DIRNAME ="Download Cache";

	private boolean needsAuth(String url) {
		String customerUrl = ActivityUtil.getCustomerUrl(mActivity);
		if (!url.startsWith(customerUrl))
			return false;
		String customerHost = Uri.parse(customerUrl).getHost();
		String host = Uri.parse(url).getHost();
		return customerHost != null && customerHost.equalsIgnoreCase(host);
	}

	/**
	 * Customer URLs get a POST with an email/password form body, as at login, and any other URL
	 * gets a plain GET.
	 */
	private HttpUriRequest getRequest(String url) {
		if (needsAuth(url)) {
			Intent intent = mActivity.getIntent();
			String username = intent.getStringExtra(Constants.Extras.USERNAME);
			String password = intent.getStringExtra(Constants.Extras.PASSWORD);
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("email", username));
			params.add(new BasicNameValuePair("password", password));
			HttpPost post = new HttpPost(url);
			try {
				UrlEncodedFormEntity form = new UrlEncodedFormEntity(params);
				post.addHeader(form.getContentType());
				post.setEntity(form);
			} catch (UnsupportedEncodingException e) {
			}
			return (post);
		} else {
			return (new HttpGet(url));
		}
	}

	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		File dirname =  new File(mActivity.getExternalCacheDir(), DIRNAME);
		dirname.mkdirs();
		File cached=Download.deterministicFilenameFromUri(Uri.parse(url), dirname);
		// If the file derived from the URL already exists, it is opened with the MIME type the
		// WebView reported. Otherwise it is fetched first.
		if (!cached.exists()) {
			HttpUriRequest request = getRequest(url);
			new DownloadOpenFileTask(mActivity, 0, R.string.link_question_downloading).executeInParallel(request);
		} else {
			Intent i=new Intent(android.content.Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(cached), mimetype);
			new AutoIntent(mActivity, 0, R.string.link_question_app_install_prompt).run(i, 0);
		}
	}

	/**
	 * Static, so it holds no reference to the fragment. It returns the failure as its result, or
	 * null on success, for onPostExecute.
	 */
	private static class DownloadOpenFileTask extends DetachableProgressTask<HttpUriRequest, Exception> {
		private HttpClient client = null;
		private Download download = null;
		private File dirname = null;

		public DownloadOpenFileTask(Activity activity, int title, int message) {
			super(activity, title, message);
			this.client = NetworkUtil.httpClient(activity);
			this.dirname =  new File(activity.getExternalCacheDir(), DIRNAME);
		}

		@Override
		protected Exception doInBackground(HttpUriRequest... params) {
			dirname.mkdirs();
			try {
				download = new Download(params[0], dirname);
				download.start(client);
				// The transfer advances by repeated step calls until isFinished reports true. Any
				// exception from construction, start or step ends the task and is returned instead
				// of thrown.
				while (!download.isFinished()) {
					download.step();
				}
			} catch (Exception e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception e) {
			super.onPostExecute(e);
			// Acts only while still attached to an activity. On success it opens the file with the
			// MIME type the download reports, and otherwise it pops up the exception's message.
			if (isAttached()) {
				if (e == null) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(download.getFile()), download.getMimeType());
					new AutoIntent(owner, null, ctx.getString(R.string.link_question_app_install_prompt)).run(i, 0);
				} else {
					ContextUtil.popupMessage(owner, null, e.getLocalizedMessage());
				}
			}
		}
	}
}
