/*
 * Asks the server for the latest app version in the background and compares it part by part with
 * the installed one. If the server's version is newer, it shows a dialog whose positive button
 * opens the app's store page. The caller owns the lifecycle: checkVersion starts a request, and
 * onDestroy cancels the most recent one. isChecked reports whether the dialog was shown.
 */
package com.ralbelor.shruti.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.net.ApiTask;
import com.ralbelor.shruti.util.ActivityUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckingUpdateHelper {

	/**
	 * Used to build the dialog, read the installed version and launch the store, so it must be a
	 * live activity when the response arrives.
	 */
	private Activity activity;
	private CheckUpdateTask checkUpdateTask;
	/**
	 * Becomes true only after the dialog has been shown, not when the check finishes.
	 */
	private boolean isChecked;

	public CheckingUpdateHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Each call replaces the stored task, so onDestroy can only cancel the latest request.
	 */
	public void checkVersion() {
		checkUpdateTask = new CheckUpdateTask(activity);
		checkUpdateTask.executeInParallel();
	}
	
	public void onDestroy() {
		if (checkUpdateTask != null) {
			checkUpdateTask.cancel(true);
		}
	}

	/**
	 * Inner class, so its callbacks reach compareVersion and the outer activity directly.
	 */
	private class CheckUpdateTask extends ApiTask {
		public CheckUpdateTask(Activity activity) {
			super(activity);
		}

		@Override
		protected String getApiLink() {
			return Constants.API.GET_VERSION;
		}
		
		@Override
		protected ArrayList<NameValuePair> getParams() {
			// Sends the application name and an "android" agent marker with the version request.
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();			
			params.add(new BasicNameValuePair("app_name", ActivityUtil.getApplicationName(activity)));
			params.add(new BasicNameValuePair("agent", "android"));
			return params;
		}

		@Override
		protected void onSuccess(JSONObject result) {
			// The response must carry success=true and a "data" object holding "latest_version";
			// any other shape is silently ignored.
			if (result != null && result.optBoolean("success")) {
				JSONObject fields = result.optJSONObject("data");
				if (fields != null) {
					String latestVersion = fields.optString("latest_version");
					if (latestVersion != null) {
						compareVersion(latestVersion);
					}
				}
			}
		}

		@Override
		protected void onError(Exception e) {
			super.onError(e);
		}
	}

	private void compareVersion(String latestVersion) { 
		String currentVersion = ActivityUtil.getVersion(activity);
		
		// The dot is escaped because split takes a regex. Example: latest "1.10.0" and current
		// "1.9.5" give parts [1,10,0] and [1,9,5].
		String[] versionLatestArray = latestVersion.split("\\.");
		String[] versionCurrentArray = currentVersion.split("\\.");

		boolean isUpdateRequire = false;
		//Split of (.) and check for each value
		for (int i = 0; i < versionLatestArray.length; i++) {
			// Parts of the latest version beyond the current version's length are never compared.
			if (i < versionCurrentArray.length) {
				int latestPart = Integer.parseInt(versionLatestArray[i]);
				int currentPart = Integer.parseInt(versionCurrentArray[i]);
				// The first differing part decides. With the example, 1 equals 1, then 10 > 9 sets
				// the flag; 1.8.9 against 1.9.0 would stop at 8 < 9 with no update.
				if (latestPart > currentPart) {
					isUpdateRequire = true;
					break;
				}
				if (latestPart < currentPart) {
					break;
				}
			}
		}

		//Update is Available
		if (isUpdateRequire) {
			showUpdateDialog(latestVersion);
		}
	}

	/**
	 * Any failure while building or showing the dialog, such as a closing activity, is printed and
	 * swallowed, and isChecked stays false.
	 */
	private void showUpdateDialog(String latestVersion) {
		try {
			new AlertDialog.Builder(activity)
			.setTitle(R.string.update_available)
			.setMessage(activity.getString(R.string.update_app_message, activity.getString(R.string.app_name), latestVersion))
			.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					goToPlayStore();
				}
			})
			.setNegativeButton(R.string.later, null)
			.show();

			isChecked = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void goToPlayStore() {
		final String appPackageName = activity.getPackageName();
		try {
			// Tries the market scheme first; if no app handles it, it falls back to the store's
			// web page for the same package id.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}

	}
	
	public boolean isChecked() {
		return isChecked;
	}
}
