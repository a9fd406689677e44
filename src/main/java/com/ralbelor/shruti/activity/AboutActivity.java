/*
 * Shows the about screen with a custom action bar. Its back area closes the screen, and a feedback
 * entry opens an email chooser with the app version in the subject. Both clicks go through one
 * onClick switch on view ids, with this activity as the listener.
 */
package com.ralbelor.shruti.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.util.ActivityUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.about_contact_feedback).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Installs the same layout that BaseActivity.onCreate already set, then wires the new
        // custom view's back area and title. Returning true lets the menu show.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_layout)
                .setOnClickListener(this);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title))
                .setText(R.string.about_title);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_contact_feedback: {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto
                // links.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                        "feedback@vendor.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about RalbeLor "
                        + ActivityUtil.getVersion(this));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                break;
            }

            // The back area belongs to the custom action bar view that onCreateOptionsMenu wires
            // to this listener.
            case R.id.action_bar_back_layout: {
                finish();
                break;
            }
        }
    }

}
