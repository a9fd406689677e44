// Stand-in for the outside library's AutoIntent: starts an intent for a result, or tells the user
// (a dialog with the prompt) when no installed app handles it.
package com.cogini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class AutoIntent {
    private final Activity activity;
    private final String title;
    private final String prompt;

    public AutoIntent(Activity activity, int titleRes, int promptRes) {
        this(activity, titleRes != 0 ? activity.getString(titleRes) : null, activity.getString(promptRes));
    }

    /** title may be null. */
    public AutoIntent(Activity activity, String title, String prompt) {
        this.activity = activity;
        this.title = title;
        this.prompt = prompt;
    }

    public void run(Intent intent, int requestCode) {
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivityForResult(intent, requestCode);
                return;
            } catch (ActivityNotFoundException e) {
                // Shown below like an intent that resolves to nothing.
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
