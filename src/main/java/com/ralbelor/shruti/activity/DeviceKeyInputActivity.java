/*
 * Customer id entry screen with its own layout. The Enter key or the button trims the entry: an
 * empty entry shows a toast, an unchanged id finishes, and a new id starts a lookup task handed to
 * AsyncActivity. On success the task clears stored auth, saves the id with its URL base, closes
 * its dialog and finishes the screen. The dialog is cancelled on pause and on destroy.
 */
package com.ralbelor.shruti.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.auth.CustomerLookupTask;
import com.ralbelor.shruti.net.JSONRequest;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.cogini.AsyncActivity;

public class DeviceKeyInputActivity extends AsyncActivity {

	/**
	 * Null until the first lookup; each new lookup replaces it.
	 */
	private CustomerLookupAdvanceTask mLookupAdvanceTask;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_key_input);

		final EditText customerEditText = (EditText) findViewById(R.id.customer_id_edittext);
		final Button devKeyButton = (Button) findViewById(R.id.dev_key_button);

		customerEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// performClick runs only for an Enter key-down, thanks to short-circuit
				// evaluation, and its true result consumes the key.
				return (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)
						&& devKeyButton.performClick();
			}
		});

		// Pre-fills the saved id, so resubmitting it only finishes the screen.
		customerEditText.setText(ActivityUtil.getCustomerId(this));

		devKeyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				activateKey(customerEditText.getText().toString());
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.custom_actionbar);
		getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				finish();
			}
		});
		((TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText(R.string.device_key_customer_id_label);
		// INVISIBLE keeps the icon's space in the bar, so the title does not shift.
		getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_icon).setVisibility(View.INVISIBLE);
		return true;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (mLookupAdvanceTask != null) {
			mLookupAdvanceTask.cancelDialog();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Closes the lookup dialog when the screen leaves the foreground.
		if (mLookupAdvanceTask != null) {
			mLookupAdvanceTask.cancelDialog();
		}
	}

	private String validateKey(String key){
		// "  abc " becomes "abc", "   " becomes null, and null stays null.
		key = (key == null) ? key : key.trim();

		if (key != null && key.length() == 0) {
			key = null;
		}
		return key;
	}

	private void activateKey(String key){
		key = validateKey(key);
		if (key != null) {
			// Case-sensitive comparison of the trimmed entry with the stored id.
			if (!key.equals(ActivityUtil.getCustomerId(DeviceKeyInputActivity.this))) {
				mLookupAdvanceTask = new CustomerLookupAdvanceTask(this, key);
				mLookupAdvanceTask.executeInParallel();
				startAsyncTask(mLookupAdvanceTask);
			} else {
				finish();
			}

		} else {
			Toast.makeText(this, R.string.invalid_key, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Static, so it holds the screen only through owner, with no hidden outer reference.
	 */
	private static class CustomerLookupAdvanceTask extends CustomerLookupTask {

		public CustomerLookupAdvanceTask(Activity owner, String customer){
			super(owner, customer);
		}

		@Override
		protected void onPostExecute(JSONRequest.Response resp){
			super.onPostExecute(resp);

			// An error or missing JSON is a failure. The popup appears only if the task is still
			// attached to a screen.
			if (!isAttached() || resp.error != null || resp.json == null) {
				if (isAttached()) {
					ContextUtil.popupMessage(owner, R.string.sync_error, resp.error);
				}
				return;
			}
			// Auth is cleared before the new id and its looked-up URL base are saved.
			ActivityUtil.forgetAuth(owner);
			ActivityUtil.setCustomerId(owner, customer, customerUrlBase);
			cancelDialog();
			owner.finish();
		}
	}
}
