// Stand-in for the outside library's DetachableProgressTask: a DetachableTask that shows a
// ProgressDialog on its activity while it runs.
package com.cogini;

import android.app.Activity;
import android.app.ProgressDialog;

public abstract class DetachableProgressTask<P, R> extends DetachableTask<P, Object, R> {
    private final int titleRes;
    private CharSequence message;
    private ProgressDialog dialog;

    /** titleRes and messageRes may be 0 for none. */
    public DetachableProgressTask(Activity activity, int titleRes, int messageRes) {
        super(activity);
        this.titleRes = titleRes;
        this.message = messageRes != 0 ? activity.getString(messageRes) : null;
    }

    @Override
    protected void onPreExecute() {
        showDialog();
    }

    @Override
    public void attach(Activity activity) {
        super.attach(activity);
        if (getStatus() == Status.RUNNING) {
            showDialog();
        }
    }

    @Override
    public void detach() {
        cancelDialog();
        super.detach();
    }

    /** Each value is a string resource id (Integer) or a text; it replaces the dialog's message. */
    @Override
    protected void onProgressUpdate(Object... values) {
        Object value = values[0];
        message = value instanceof Integer ? __((Integer) value) : String.valueOf(value);
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    @Override
    protected void onPostExecute(R result) {
        cancelDialog();
    }

    @Override
    protected void onCancelled() {
        cancelDialog();
    }

    public void cancelDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showDialog() {
        if (owner == null) {
            return;
        }
        cancelDialog();
        dialog = new ProgressDialog(owner);
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }
}
