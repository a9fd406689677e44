/*
 * Question that shows a button for opening the link in its "url" setting. For link type "pdf", the
 * target is first downloaded into a per-procedure cache file, and a progress bar's value drives
 * the button's label and enabled state. Other types open the URI directly. Downloads from the
 * customer's own server go as a POST carrying the username and password from the activity's intent
 * extras, and all others as a plain GET. The activity's downloadForFile performs the transfer.
 */
package com.ralbelor.shruti.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.NetworkUtil;
import com.cogini.AutoIntent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkElement extends ProcedureElement {
	Uri uri;
	String type;
	boolean downloading;
	/**
	 * cachedFile lives inside dirname and is used only when the link type is "pdf".
	 */
	File cachedFile, dirname;
	/**
	 * Null unless the link type is "pdf".
	 */
	ProgressBar downloadBar;

	private boolean needsCachedFile() {
		return type.equals("pdf");
	}

	private boolean needsAuth(Context context) {
		String customerUrl = ActivityUtil.getCustomerUrl(context);
		// The prefix test is case-sensitive, while the scheme and authority comparison below
		// ignores case. Both must pass.
		if (customerUrl == null || !uri.toString().startsWith(customerUrl)) {
			return false;
		}

		Uri base = Uri.parse(customerUrl);
		String baseScheme = base.getScheme();
		String baseAuthority = base.getEncodedAuthority();
		return baseScheme != null && baseScheme.equalsIgnoreCase(uri.getScheme())
				&& baseAuthority != null
				&& baseAuthority.equalsIgnoreCase(uri.getEncodedAuthority());
	}

	@Override
	protected View createView(ProcedureRunnerActivity activity) {
		int spacing = 16;
		// The int *= float truncates, so at density 1.5 the 16 becomes 24 pixels.
		spacing *= activity.getResources().getDisplayMetrics().density;

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		final Button open = new Button(activity);
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The short-circuit avoids touching the cache for non-pdf links. A pdf that is not
				// yet cached starts a download instead of opening.
				if (!needsCachedFile() || cachedFile.exists()) {
					open((ProcedureRunnerActivity) v.getContext());
				} else {
					download((ProcedureRunnerActivity) v.getContext());
				}
			}
		});
		open.setText(R.string.link_question_open_link);

		final LinearLayout.LayoutParams bottomMargin = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomMargin.bottomMargin = spacing;
		layout.addView(open, bottomMargin);

		if (needsCachedFile()) {
			downloadBar = new ProgressBar(activity, null,
					android.R.attr.progressBarStyleHorizontal) {
				@Override
				public void setProgress(int progress) {
					super.setProgress(progress);

					// Progress is the only signal. The maximum means the file is ready to open, 0
					// means it is not downloaded, and any value between disables the button while
					// downloading.
					if (progress == getMax()) {
						open.setText(R.string.link_qQuestion_open_file);
						open.setEnabled(true);
					} else if (progress == 0) {
						open.setText(R.string.link_question_download);
						open.setEnabled(true);
					} else {
						open.setText(R.string.link_question_downloading);
						open.setEnabled(false);
					}
				}
			};

			downloadBar.setIndeterminate(false);
			downloadBar.setProgress(cachedFile.exists() ? downloadBar.getMax()
					: 0);

			layout.addView(downloadBar, bottomMargin);

			// An uncached file still goes to the activity's downloadForFile here, with no request
			// and the flag set to false.
			if (!cachedFile.exists()) {
				activity.downloadForFile(cachedFile, null, downloadBar, false);
			}
		}

		layout.setPadding(0, spacing, 0, 0);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return encapsulateQuestion(layout);
	}

	private void mustBeOnlineDialog(Context context) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.link_question_must_be_online)
				.setNeutralButton(android.R.string.ok, null).create().show();
	}

	private void download(ProcedureRunnerActivity activity) {
		if (!NetworkUtil.hasNetConnectivity(activity)) {
			mustBeOnlineDialog(activity);
			return;
		}

		// Creates the cache directory before downloadForFile writes the file inside it.
		dirname.mkdirs();

		try {
			HttpUriRequest req;

			// Only a URL on the customer server's scheme and host receives the credentials.
			if (needsAuth(activity)) {
				String username = activity.getIntent().getStringExtra(
						Constants.Extras.USERNAME);
				String password = activity.getIntent().getStringExtra(
						Constants.Extras.PASSWORD);

				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("email", username));
				params.add(new BasicNameValuePair("password",
						password));
				HttpEntity entity = new UrlEncodedFormEntity(params);
				HttpPost post = new HttpPost(uri.toString());
				post.addHeader(entity.getContentType());
				post.setEntity(entity);

				req = post;
			} else {
				req = new HttpGet(uri.toString());
			}

			activity.downloadForFile(cachedFile, req, downloadBar, true);
		} catch (UnsupportedEncodingException uee) {
		}
	}

	private void open(Activity activity) {
		Uri toOpen = needsCachedFile() ? Uri.fromFile(cachedFile) : uri;
		// A cached pdf is a file URI and opens offline. Any other scheme needs connectivity first.
		if (!toOpen.getScheme().equals("file")
				&& !NetworkUtil.hasNetConnectivity(activity)) {
			mustBeOnlineDialog(activity);
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, toOpen);
		AutoIntent req = new AutoIntent(activity, null,
				activity.getString(R.string.link_question_app_install_prompt));
		req.run(intent, 0);
	}

	public LinkElement(Context context, Procedure procedure, JSONObject json)
			throws JSONException {
		super(context, procedure, json);

		// getString makes "url" mandatory and throws JSONException when it is absent. link_type
		// defaults to "url".
		uri = Uri.parse(json.getString("url"));
		type = json.optString("link_type", "url");

		// A procedure with id 12 and an element with id 3 of type pdf cache to "12_3.pdf" in this
		// directory.
		dirname = new File(context.getExternalCacheDir(), "Link Question Cache");
		cachedFile = new File(dirname, getProcedure().getId() + "_" + id + "."
				+ type);
	}

	@Override
	public void updateView() {
	}
}
