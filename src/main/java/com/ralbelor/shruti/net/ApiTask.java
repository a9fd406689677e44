/*
 * Runs a server API call as a background task. doInBackground joins the customer URL with the
 * subclass's getApiLink path and sends the getParams form fields through JSONRequest.
 * onPostExecute then passes the outcome to onSuccess or onError on the UI thread. The exception
 * field carries a thrown failure from the background step to onPostExecute.
 */
package com.ralbelor.shruti.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.cogini.DetachableProgressTask;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class ApiTask extends
		DetachableProgressTask<String, JSONRequest.Response> {
	/**
	 * Set only when building or sending the request throws. A failure reported inside a returned
	 * Response leaves it null.
	 */
	private Exception exception;
	private ProgressDialog pgbLoading;

	public ApiTask(Activity activity) {
		super(activity, R.string.sync_popup_title, R.string.sync_initiated);
		detach();
	}

	public ApiTask(Activity activity, String msg) {
		this(activity);
		// A null message creates no dialog, so onPreExecute and onPostExecute skip all dialog
		// handling.
		if (msg != null) {
			pgbLoading = new ProgressDialog(activity);
			pgbLoading.setMessage(msg);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (pgbLoading != null) {
			pgbLoading.show();
		}
	}

	@Override
	protected JSONRequest.Response doInBackground(String... params) {
		Uri uri = null;
		JSONRequest.Response response = null;

		try {
			String url = ActivityUtil.getCustomerUrl(ctx);
			uri = Uri.withAppendedPath(Uri.parse(url), getApiLink());
			response = new JSONRequest(uri, getParams()).go(ctx);
		} catch (Exception e) {
			exception = e;
			Crashlytics.logException(e);
			response = null;
		}

		return response;
	}

	protected abstract String getApiLink();

	/**
	 * Sends the stored username under the key "email", along with the password. A subclass that
	 * returns null here makes JSONRequest send a GET with no body instead of a POST.
	 */
	protected ArrayList<NameValuePair> getParams() {
		String username = ContextUtil
				.getPrefsString(
						ctx,
						"com.ralbelor.shruti.Preferences.username",
						"prefs_username",
						"");
		String password = ContextUtil
				.getPrefsString(
						ctx,
						"com.ralbelor.shruti.Preferences.password",
						"prefs_password",
						"");

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("email", username));
		parameters.add(new BasicNameValuePair("password", password));

		return parameters;
	}

	@Override
	protected void onPostExecute(JSONRequest.Response response) {
		super.onPostExecute(response);

		if (null != pgbLoading && pgbLoading.isShowing()) {
			try {
				pgbLoading.dismiss();
			} catch (Exception e) {

			}
		}

		// An error Response from JSONRequest has a null json but no recorded exception, so onError
		// then receives null and the Response's error text is not passed on.
		if (response == null || response.json == null) {
			onError(exception);
		} else {
			onSuccess(response.json);
		}
	}

	protected abstract void onSuccess(JSONObject jsonObject);

	protected void onError(Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
	}
}
