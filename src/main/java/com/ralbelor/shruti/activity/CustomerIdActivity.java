/*
 * Screen where the user enters a customer id. The Enter key or the button trims the entry: an
 * empty entry shows a toast, an unchanged id closes the screen, and a new id starts a lookup task
 * handed to AsyncActivity. When the lookup succeeds, the task clears stored auth, saves the id
 * with its URL base, closes its dialog and finishes the screen. On failure it shows a popup if
 * still attached. The task's dialog is also cancelled on pause and on destroy.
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

public class CustomerIdActivity extends AsyncActivity {

    /**
     * Null until the first lookup; each new lookup replaces the reference.
     */
    private CustomerLookupAdvanceTask mLookupAdvanceTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_id);

        final EditText customerEditText = (EditText) findViewById(R.id.customer_id_edittext);
        final Button devKeyButton = (Button) findViewById(R.id.dev_key_button);

        customerEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Short-circuit evaluation means performClick runs only for an Enter key-down. It
                // returns true when the click listener runs, which consumes the key.
                return (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)
                        && devKeyButton.performClick();
            }
        });

        // Pre-fills the current id, so submitting it unchanged just finishes the screen.
        customerEditText.setText(ActivityUtil.getCustomerId(this));

        devKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateKey(customerEditText.getText().toString());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_layout)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title))
                .setText(R.string.device_key_customer_id_label);
        // INVISIBLE rather than GONE keeps the icon's space, so the title stays in the same place.
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_icon).setVisibility(View.INVISIBLE);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLookupAdvanceTask != null) {
            mLookupAdvanceTask.cancelDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the task's dialog when the screen leaves the foreground. The result handler
        // checks isAttached before touching the screen.
        if (mLookupAdvanceTask != null) {
            mLookupAdvanceTask.cancelDialog();
        }
    }

    private String validateKey(String key) {
        // Null passes through unchanged; "  abc " becomes "abc", and "   " becomes null.
        key = (key == null) ? key : key.trim();

        if (key != null && key.length() == 0) {
            key = null;
        }
        return key;
    }

    private void activateKey(String key) {
        key = validateKey(key);
        if (key != null) {
            // Compares the trimmed entry with the saved id, case-sensitively.
            if (!key.equals(ActivityUtil.getCustomerId(CustomerIdActivity.this))) {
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
     * Being static, the class keeps no hidden reference to the activity and reaches the screen
     * only through owner.
     */
    private static class CustomerLookupAdvanceTask extends CustomerLookupTask {

        public CustomerLookupAdvanceTask(Activity owner, String customer) {
            super(owner, customer);
        }

        @Override
        protected void onPostExecute(JSONRequest.Response resp) {
            super.onPostExecute(resp);

            // A response with an error or without JSON counts as failure. The popup appears only
            // while the task is attached to a screen.
            if (!isAttached() || resp.error != null || resp.json == null) {
                if (isAttached()) {
                    ContextUtil.popupMessage(owner, R.string.sync_error, resp.error);
                }
                return;
            }
            // Clears stored auth first, then stores the new id together with the URL base that the
            // lookup set in the parent task.
            ActivityUtil.forgetAuth(owner);
            ActivityUtil.setCustomerId(owner, customer, customerUrlBase);
            cancelDialog();
            owner.finish();
        }
    }
}
