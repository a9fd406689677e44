/*
 * Login screen that first tries a local login against users already stored in the user table and
 * falls back to a server sync. attemptLogin accepts a username found in that table if
 * LocalAuthentication can build session extras for it, then opens HomeActivity. If the user is not
 * found and the network is up, NoErrorSynchronizeTask signs in remotely, inserts the user into the
 * table and calls attemptLogin again. When offline, a fault code from LocalAuthentication chooses
 * the error message. The screen also offers password reset, a privacy-policy link and a
 * customer-id screen.
 */
package com.ralbelor.shruti.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.auth.LocalAuthentication;
import com.ralbelor.shruti.auth.SynchronizeTask;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.net.JSONRequest;
import com.ralbelor.shruti.sync.QuestionnaireSyncHelper;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.NetworkUtil;
import com.cogini.AsyncActionBarActivity;
import com.cogini.DetachableProgressTask;
import com.crashlytics.android.Crashlytics;

public class LoginActivity extends AsyncActionBarActivity implements View.OnClickListener, View.OnKeyListener {
	private static final String TAG = LoginActivity.class.getSimpleName();
	private LocalAuthentication service;
	private EditText username;
	private EditText pwd;
	private NoErrorSynchronizeTask mSyncTask;

	private static final String INCORRECT_PASSWORD_CASE = "Incorrect Password";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		service = new LocalAuthentication();
		username = (EditText) findViewById(R.id.username);
		pwd = (EditText) findViewById(R.id.password);
		username.setOnKeyListener(this);
		pwd.setOnKeyListener(this);

		TextView version = (TextView) findViewById(R.id.version);
		version.setText(ActivityUtil.getVersion(this));

		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.forgot_password).setOnClickListener(this);

		// Prefills the username that NoErrorSynchronizeTask last saved and puts the cursor at its
		// end.
		String lastUser = ContextUtil.getPrefsString(this, "com.ralbelor.shruti.Preferences.username", "prefs_username");
		username.setText(lastUser);
		username.setSelection(username.getText().toString().length());

		TextView privacypolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
		if (privacypolicy != null) {
			// Make the privacy policy part of the agreement text clickable
			String titleText = getString(R.string.agree_pp);
			SpannableStringBuilder licenseAgreementSpan = new SpannableStringBuilder(titleText);
			String partToReplace = getString(R.string.privacy_policy);
			// start and end assume the agree_pp text contains the privacy_policy text, so only
			// that part becomes clickable.
			int start = titleText.indexOf(partToReplace);
			int end = start + partToReplace.length();
			licenseAgreementSpan.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View v) {
					Intent openLink = new Intent(LoginActivity.this, ExternalLinkActivity.class);
					openLink.putExtra(ExternalLinkActivity.TITLE, getString(R.string.privacy_policy));
					openLink.putExtra(ExternalLinkActivity.EXTERNAL_LINK, "http://www.provider.example/in-en/statements-8/privacy.html");
					startActivity(openLink);
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// LinkMovementMethod is needed for the ClickableSpan to receive touches.
			privacypolicy.setMovementMethod(LinkMovementMethod.getInstance());
			privacypolicy.setText(licenseAgreementSpan, TextView.BufferType.SPANNABLE);
		}

	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		hideBackButton();
		// The key icon's clicks arrive in onClick as action_bar_right_icon and open
		// CustomerIdActivity.
		setRightButton(R.drawable.icon_key, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the sync task's progress dialog so it is not left attached to a destroyed
		// activity.
		if (null != mSyncTask) {
			mSyncTask.cancelDialog();
		}
	}

	// Enter moves to the next field or presses the login button
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Enter on key-down moves from username to password, and from password presses login.
		// Returning the requestFocus or performClick result consumes the key; everything else
		// returns false.
		switch (view.getId()) {
		case R.id.username:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					return findViewById(R.id.password).requestFocus();
				}
			}
			break;
		case R.id.password:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					return findViewById(R.id.login_button).performClick();
				}
			}
			break;
		default:
			return false;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			attemptLoginSync();
			break;
		case R.id.action_bar_right_icon:
			startActivity(new Intent(this, CustomerIdActivity.class));
			break;
		case R.id.forgot_password:
			Intent externalLinkIntent = new Intent(this, ExternalLinkActivity.class);
			externalLinkIntent.putExtra(ExternalLinkActivity.EXTERNAL_LINK, "https://health.example/home/forgotpassword");
			startActivity(externalLinkIntent);
			break;
		default:
			Log.d(TAG, "Unknown view onClick: " + v.getId());
		}
	}

	/**
	 * Cancels any running tasks, then tries a local login. Offline error popups are shown only
	 * when there is no network (offLineOk is !hasNetConn). When online and the local attempt
	 * fails, the remote sync starts instead.
	 */
	private void attemptLoginSync() {
		boolean hasNetConn = NetworkUtil.hasNetConnectivity(this);
		String login = username.getText().toString().trim();
		String pass = pwd.getText().toString();
		// In a debug build, leaving both fields empty substitutes fixed login values.
		if (ActivityUtil.isDebug(this) && TextUtils.isEmpty(login) && TextUtils.isEmpty(pass)) {
			login = "DEBUG_USERNAME";
			pass = "DEBUG_PASSWORD";
		}
		for (AsyncTask<?, ?, ?> task : getAsyncTasks()) {
			task.cancel(true);
		}
		if (!attemptLogin(!hasNetConn, login, pass) && hasNetConn) {
			mSyncTask = new NoErrorSynchronizeTask(this, login, pass);
			mSyncTask.executeInParallel();
			startAsyncTask(mSyncTask);
		}
	}

	/**
	 * Returns true only when the username exactly matches (case-sensitive) a stored user_name and
	 * extrasForUser returns a session. The password is not compared here; it is only passed to
	 * extrasForUser. On success it clears the password field, opens HomeActivity with the session,
	 * closes this screen and sets the questionnaire alarm.
	 */
	public boolean attemptLogin(boolean offLineOk, String username, String password) {
		boolean successful = false;
		// The crash-report user id is set before the lookup, so it is recorded even when login
		// fails.
		Crashlytics.setUserIdentifier(username);
		Cursor cursor = getContentResolver().query(ClickDBHelper.UserSQLFormat.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					if (cursor.getString(cursor.getColumnIndexOrThrow("user_name")).equals(username)) {
						successful = true;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		if (successful) {
			pwd.setText("");
			Intent intent = new Intent(this, HomeActivity.class);
			Bundle session = service.extrasForUser(this, username, password);

			if (session != null) {
				intent.putExtras(session);
				startActivity(intent);
				finish();
				QuestionnaireSyncHelper.setAlarm();
				return true;
			} else {
				// failed for some unknown reason
				return false;
			}
		} else {

			if (offLineOk) {
				// Used only when offline: the fault code picks the message, and the password field
				// is cleared whatever the result.
				int faultCode = service.login(LoginActivity.this, username, password);
				pwd.setText("");
				int msgId;
				switch (faultCode) {
				case LocalAuthentication.WRONG_USER:
					msgId = R.string.login_wrong_user;
					break;
				case LocalAuthentication.WRONG_PASSWORD:
					msgId = R.string.login_wrong_password;
					break;
				default:
					msgId = R.string.login_unknown_error;
					break;
				}
				// Only a wrong password gets the dialog that also offers password reset; other
				// faults get a plain popup.
				if (msgId == R.string.login_wrong_password) {
					popupLoginFail(getString(R.string.login_failure_title), getString(msgId));

				} else {
					ContextUtil.popupMessage(LoginActivity.this, getString(R.string.login_failure_title), getString(msgId));
				}
			}

			return false;
		}
	}

	/**
	 * Retry has no listener, so it only closes the dialog. Forgot password reads the current,
	 * trimmed username field and sends the reset request in the background.
	 */
	public AlertDialog popupLoginFail(String title, String message) {
		AlertDialog theDialog = new AlertDialog.Builder(LoginActivity.this).setTitle(title).setMessage(message).setPositiveButton(R.string.login_retry, null).setNegativeButton(R.string.login_forgot_password, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String username = LoginActivity.this.username.getText().toString().trim();
				new ResetPasswordAsyncTask().executeInParallel(username);
			}
		}).setCancelable(true).create();

		theDialog.show();
		return theDialog;
	}

	private class ResetPasswordAsyncTask extends DetachableProgressTask<String, JSONRequest.Response> {

		protected ResetPasswordAsyncTask() {
			super(LoginActivity.this, R.string.sync_popup_title, R.string.sync_initiated);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONRequest.Response doInBackground(String... params) {

			// Reset URL is the customer base URL, then the forgot-password path, then the
			// URL-encoded username.
			Uri href = Uri.parse(ActivityUtil.getCustomerUrl(LoginActivity.this) + Constants.FORGOT_PASSWORD_URL + Uri.encode(params[0]));
			JSONRequest req = new JSONRequest(href, null);
			return req.go(LoginActivity.this);
		}

		@Override
		protected void onPostExecute(JSONRequest.Response rv) {
			super.onPostExecute(rv);
			// The same title is shown either way; the server's error text replaces the success
			// message when present.
			ContextUtil.popupMessage(LoginActivity.this, getString(R.string.pass_success_title), rv.error != null ? rv.error : getString(R.string.pass_success_content));
		}

	}

	/**
	 * Static so the task holds no implicit reference to the activity. The constructor saves the
	 * login to preferences before the result is known, so a failed attempt still prefills that
	 * username next time.
	 */
	private static class NoErrorSynchronizeTask extends SynchronizeTask {

		private Activity activity;

		public NoErrorSynchronizeTask(Activity act, String login, String pass) {
			super(act, login, pass);
			activity = act;
			ContextUtil.setPrefsString(activity, "com.ralbelor.shruti.Preferences.username", "prefs_username", login);
		}

		@Override
		protected void onPostExecute(JSONRequest.Response result) {
			cancelDialog();
			// Popups are shown only while the task is still attached to an activity. An "Incorrect
			// Password" error, matched case-insensitively, gets the reset-offering dialog.
			if (null != result.error && isAttached()) {
				if (result.error.equalsIgnoreCase(LoginActivity.INCORRECT_PASSWORD_CASE)) {
					((LoginActivity) owner).popupLoginFail(owner.getString(R.string.sync_error), result.error);
				} else {
					ContextUtil.popupMessage(owner, R.string.sync_error, result.error);
				}
			} else if (isAttached()) {
				// On success the user is stored in the local table before attemptLogin runs, so
				// that call finds the user and opens the home screen.
				ContentValues values = new ContentValues();
				values.put("user_name", mUsername);
				activity.getContentResolver().insert(ClickDBHelper.UserSQLFormat.CONTENT_URI, values);

				ActivityUtil.setCustomerId(owner, mCustomer, mCustomerUrlBase);

				((LoginActivity) owner).attemptLogin(true, mUsername, mPassword);

			}
			// Resources are downloaded whenever storage write permission is granted, whatever the
			// sync result or attachment state.
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				downloadResources();
			}
		}
	}

}
