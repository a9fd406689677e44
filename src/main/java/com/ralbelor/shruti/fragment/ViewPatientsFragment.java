/*
 * Shows a remote patient site in one WebView, which it logs into by POSTing the email and password
 * taken from the hosting activity's intent extras. The fragment's instance is retained, so the
 * WebView and its page survive view rebuilds. The WebView is detached and re-added to each new
 * container. The shared flag mHasError is cleared by loadBaseUrl, set by the error callback and
 * read when a page finishes, and so decides whether the page or the loading/error panel is shown.
 * Links with a custom scheme run app actions: logout, case follow-up, SMS and QR scanning, and
 * scanned text is passed back into the page through JavaScript. Downloads are cached under one
 * external-cache subfolder: a cached file is opened directly, otherwise a background task fetches
 * it first, and the folder is emptied when the activity finishes.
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
import android.widget.Button;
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

public class ViewPatientsFragment extends BaseFragment implements View.OnClickListener, DownloadListener {
    /**
     * onDownloadStart, DownloadOpenFileTask and onDestroy each build the cache path from this
     * name, so all three must keep using the same value or cached files will not be found or
     * cleaned up.
     */
    private static final String DIRNAME = "Download Cache";
    private Activity mActivity;
    private View mView;
    private WebView mWebView;
    private LinearLayout mWebViewContainer;
    private LinearLayout mLoadingContainer;
    private TextView mLoadingLabel;
    private ProgressBar mProgress;
    private SimpleJsChrome mChrome;
    /**
     * Set only by onReceivedError and cleared only by loadBaseUrl, so after a failed load the
     * error panel stays up until the user presses retry.
     */
    private boolean mHasError;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used for intents, toasts, the login extras and building the WebView; because the
        // instance is retained, it is reassigned on each attach.
        mActivity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE: {
                final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    String contents = result.getContents();
                    // Contents is null when no code was read, and then nothing is sent to the
                    // page.
                    if (contents != null) {
                        // The scanned text is placed inside a single-quoted JavaScript string,
                        // which is why it is escaped first; the loaded page must define
                        // mobileInterface.updateSearchBox.
                        mWebView.loadUrl("javascript:mobileInterface.updateSearchBox('" + escapeJs(contents) + "')");
                    }
                }
            }
            break;
        }
    }

    /**
     * Escapes every non-alphanumeric character as a JavaScript unicode escape so the
     * text can be placed safely inside a quoted string of a javascript: URL.
     */
    private static String escapeJs(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                escaped.append(c);
            } else {
                escaped.append(String.format("\\u%04x", (int) c));
            }
        }
        return escaped.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The retained WebView outlives this view hierarchy, so it is removed from the old
        // container here; onCreateView and onResume add it to the current one again.
        mWebViewContainer.removeAllViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retention keeps mWebView and its loaded page across configuration changes, which is why
        // the WebView is only built when mWebView is still null.
        setRetainInstance(true);
        mView = inflater.inflate(R.layout.view_cases, null);

        mLoadingContainer = (LinearLayout) mView.findViewById(R.id.view_cases_loading_view);
        mLoadingLabel = (TextView) mView.findViewById(R.id.view_cases_loading_label);
        mProgress = (ProgressBar) mView.findViewById(R.id.view_cases_loading_progress);
        mChrome = new SimpleJsChrome();
        mWebViewContainer = (LinearLayout) mView.findViewById(R.id.view_cases_web_view_container);
        Button retryButton = (Button) mView.findViewById(R.id.view_cases_retry_button);
        retryButton.setOnClickListener(this);
        // First creation: configure the WebView and start the login load. Otherwise the retained
        // WebView already holds a page, so it is shown at once with the loading panel hidden.
        if (mWebView == null) {
            mWebView = new WebView(mActivity);
            mWebView.clearSslPreferences();
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.getSettings().setSavePassword(false);
            mWebView.getSettings().setSaveFormData(false);
            // Pages are always fetched from the network, and the WebView keeps no saved passwords
            // or form data.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setUserAgentString(ContextUtil.getFullIdentifier(mActivity));
            mWebView.setWebViewClient(new RalbeLorUrlHandler());
            // The page can call smsInterface.sendSMS(number, text) to open the device's messaging
            // app.
            mWebView.addJavascriptInterface(new SendSMSJSInterface(), "smsInterface");
            mWebView.addJavascriptInterface(new Object(), "scanIDInterface");
            mWebView.setDownloadListener(this);
            mWebView.setWebChromeClient(mChrome);

            loadBaseUrl();
        } else {
            mWebViewContainer.setVisibility(View.VISIBLE);
            mLoadingContainer.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
        }
        try {
            // Clearing the container first keeps a repeated attach from adding the WebView twice.
            mWebViewContainer.removeAllViews();
            mWebViewContainer.addView(mWebView);
        } catch (Exception e) {
        }
        return mView;
    }

    private class SendSMSJSInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void sendSMS(String phoneNumber, String text) {
            // The sms: URI carries the number and the sms_body extra carries the prefilled text;
            // if no app can open it, a toast tells the user instead.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("sms:" + phoneNumber));
            smsIntent.putExtra("sms_body", text);
            try {
                mActivity.startActivity(smsIntent);
            } catch (Exception e) {
                Toast.makeText(mActivity, "This feature is not available on your device", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_cases_retry_button:
                // The retry button sits in the loading panel, so it is reachable after a failed
                // load or a missing connection.
                loadBaseUrl();
                break;

            default:
                break;
        }
    }

    public void loadBaseUrl() {
        // Cleared before loading so that onPageFinished may show the page again after an earlier
        // error.
        mHasError = false;
        
        Intent parentIntent = mActivity.getIntent();
        Bundle extras = parentIntent.getExtras();
        if (NetworkUtil.hasNetConnectivity(mActivity) && extras != null) {
            String qs = extras.getString(Constants.Extras.USERNAME);
            qs = "email=" + Uri.encode(qs);
            String password = extras.getString(Constants.Extras.PASSWORD);
            qs += "&password=" + Uri.encode(password);
            mWebViewContainer.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
            mLoadingLabel.setText(R.string.view_cases_loading_wait);
            String customerUrl = ActivityUtil.getCustomerUrl(mActivity, "a/home/mobileLogin");
            // The body is already percent-encoded ASCII, so the default charset of getBytes does
            // not change it.
            mWebView.postUrl(customerUrl, qs.getBytes());
            Log.d(getClass().getSimpleName(), "Loading " + customerUrl);
        } else {
            mWebViewContainer.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
            // The spinner is hidden and the label explains the missing connection; the retry
            // button calls this method again.
            mProgress.setVisibility(View.INVISIBLE);
            mLoadingLabel.setText(R.string.view_cases_no_connectivity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mChrome.doPause();
        // The chrome client is detached while paused and reattached in onResume, matching the
        // doPause/doResume pair.
        mWebView.setWebChromeClient(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mChrome.doResume();
        mWebView.setWebChromeClient(mChrome);
        try {
            // Reattaches the retained WebView to the current container, as onCreateView does.
            mWebViewContainer.removeAllViews();
            mWebViewContainer.addView(mWebView);
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mChrome != null) mChrome.doDestroy();
        // After destroy the WebView cannot be used again; a retained fragment is destroyed only
        // when it is really removed, not on a configuration change.
        if (mWebView != null) mWebView.destroy();

        // Cached downloads are deleted only when the activity itself is finishing; the .nomedia
        // file is kept.
        if (mActivity.isFinishing()) {
            File cacheDir = new File(mActivity.getExternalCacheDir(), DIRNAME);
            if (cacheDir.isDirectory())
                for (String f : cacheDir.list()) {
                    if (!f.equals(".nomedia"))
                        new File(cacheDir, f).delete();
                }
        }
    }

    @Override
    public void onLowMemory() {
        if (mWebView != null) {
            mWebView.clearCache(false); // don't wipe disk cache
            mWebView.freeMemory();
        }
        super.onLowMemory();
    }
    
    private class RalbeLorUrlHandler extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // After an error the error panel must stay visible, so a finished page is shown only
            // when no error was recorded since the last loadBaseUrl.
            if (!mHasError) {
                mWebViewContainer.setVisibility(View.VISIBLE);
                mLoadingContainer.setVisibility(View.INVISIBLE);
                mProgress.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the page and the spinner but keeps the panel with the retry button visible.
            mHasError = true;
            mWebViewContainer.setVisibility(View.GONE);
            mLoadingContainer.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Every resource load shows the spinner again; onPageFinished hides it.
            mProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Clears stored case data and starts the procedure screen for the given case and patient.
         * The activity starts it with PROCEDURE_FOLLOWUP, so the result reaches the activity.
         */
        private void followup(String caseId, String patientId) {
            ActivityUtil.forgetCaseData(mActivity);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(ClickDBHelper.ProcedureSQLFormat.CONTENT_TYPE);
            intent.setData(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI);
            intent.putExtra(Constants.Extras.PATIENT_ID, patientId);
            intent.putExtra(Constants.Extras.CASE_ID, caseId);
            // Parent extras, including the login, are merged after the ids, so a PATIENT_ID or
            // CASE_ID already in the parent intent would replace the values set above.
            intent.putExtras(mActivity.getIntent());
            mActivity.startActivityForResult(intent, HomeActivity.PROCEDURE_FOLLOWUP);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Links with the ralbelor scheme are app commands. Returning true stops the WebView
            // from loading them, even for an unknown action. Any other scheme is left to the
            // WebView.
            if (uri.getScheme().equalsIgnoreCase("ralbelor")) {
                List<String> pathSegments = uri.getPathSegments();
                // The first path segment names the action; for path /followup/C12/P34 the segments
                // are followup, C12, P34, giving case C12 and patient P34.
                String action = pathSegments.get(0);
                if (action.equals("logout")) {
                    mActivity.finish();
                } else if (action.equals("followup")) {
                    try {
                        String caseId = pathSegments.get(1);
                        String patientId = pathSegments.get(2);
                        followup(caseId, patientId);
                    } catch (IndexOutOfBoundsException e) {
                        Crashlytics.logException(e);
                        Toast.makeText(mActivity, "This URL is malformed", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else if (action.equals("sms")) {
                    // The second path segment is used as the phone number, and no message body is
                    // set.
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", pathSegments.get(1), null));
                    try {
                        startActivity(smsIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mActivity, "This feature is not available on your device", Toast.LENGTH_LONG)
                                .show();
                    }
                } else if (action.equals("scan_qrcode")) {
                    // The integrator uses these strings if it has to ask the user to install a
                    // scanner app; a result with IntentIntegrator.REQUEST_CODE is handled in
                    // onActivityResult, which passes the text to the page.
                    IntentIntegrator integrator = new IntentIntegrator(mActivity);
                    integrator.setButtonNoByID(R.string.cancel);
                    integrator.setButtonYesByID(R.string.install_zxing_ok);
                    integrator.setTitle(null);
                    integrator.setMessageByID(R.string.install_zxing_prompt);
                    integrator.initiateScan();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * True when url is the customer base URL or lies under it at a boundary. For base B, B +
     * "/f.pdf", B + "?x" and B itself match, while B + "le" does not because the next char is 'l';
     * a base ending in '/' needs only the prefix match.
     */
    private boolean needsAuth(String url) {
        String base = ActivityUtil.getCustomerUrl(mActivity);
        if (!url.startsWith(base)) {
            return false;
        }
        if (base.endsWith("/") || url.length() == base.length()) {
            return true;
        }
        char next = url.charAt(base.length());
        return next == '/' || next == '?' || next == '#';
    }

    private HttpUriRequest getRequest(String url) {
        HttpUriRequest request;
        // URLs under the customer site get a POST with the same email/password form as
        // loadBaseUrl, and any other URL gets a plain GET.
        if (needsAuth(url)) {
            Intent i = mActivity.getIntent();
            String username = i.getStringExtra(Constants.Extras.USERNAME);
            String password = i.getStringExtra(Constants.Extras.PASSWORD);
            List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
            postData.add(new BasicNameValuePair("email", username));
            postData.add(new BasicNameValuePair("password", password));
            HttpPost post = new HttpPost(url);
            try {
                UrlEncodedFormEntity form = new UrlEncodedFormEntity(postData);
                // The form's Content-Type header is added to the request explicitly.
                post.addHeader(form.getContentType());
                post.setEntity(form);
            } catch (UnsupportedEncodingException e) {
            }
            request = post;
        } else {
            request = new HttpGet(url);
        }
        return request;
    }

    @Override
    public void onDownloadStart(String url,
                                String userAgent,
                                String contentDisposition,
                                String mimetype,
                                long contentLength) {

        File cacheDir = new File(mActivity.getExternalCacheDir(), DIRNAME);
        cacheDir.mkdirs();

        Uri uri = Uri.parse(url);

        // The file name is derived from the URI, so the same URL maps to the same cached file and
        // a second download can open the existing file instead.
        File f = Download.deterministicFilenameFromUri(uri, cacheDir);
        if (!f.exists()) {
            HttpUriRequest request = getRequest(url);
            // The task shows a progress dialog with the downloading message and runs in parallel
            // with other tasks; 0 is passed as the title.
            new DownloadOpenFileTask(mActivity,
                    0,
                    R.string.link_question_downloading).executeInParallel(request);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(f), mimetype);
            new AutoIntent(mActivity,
                    0,
                    R.string.link_question_app_install_prompt).run(intent, 0);
        }
    }

    /**
     * Fetches a request into the download folder on a worker thread and then opens the file.
     * Failures are returned as the result instead of thrown, so they are reported on the UI
     * thread.
     */
    private static class DownloadOpenFileTask extends DetachableProgressTask<HttpUriRequest, Exception> {
        private HttpClient client;
        private File dirname;
        private Download download;

        public DownloadOpenFileTask(Activity activity, int title, int message) {
            super(activity, title, message);
            client = NetworkUtil.httpClient(activity);
            dirname = new File(activity.getExternalCacheDir(), DIRNAME);
        }

        @Override
        protected Exception doInBackground(HttpUriRequest... params) {
            Exception error = null;
            dirname.mkdirs();
            try {
                download = new Download(params[0], dirname);
                download.start(client);
                // Steps until the download reports finished; any exception from start or step ends
                // the loop and becomes the task's result.
                while (!download.isFinished()) {
                    download.step();
                }
            } catch (Exception e) {
                error = e;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception error) {
            super.onPostExecute(error);
            // The UI is touched only while the task is still attached to an activity; otherwise
            // the result is dropped.
            if (isAttached()) {
                if (error == null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(download.getFile()), download.getMimeType());
                    // The file is opened with an app chosen by the MIME type the download
                    // reported; on failure the exception's message is shown in a popup.
                    new AutoIntent(owner, null, ctx.getString(R.string.link_question_app_install_prompt)).run(i, 0);
                } else {
                    ContextUtil.popupMessage(owner, null, error.getLocalizedMessage());
                }
            }
        }
    }
}
