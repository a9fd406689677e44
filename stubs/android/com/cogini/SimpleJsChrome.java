// Stand-in for the outside library's SimpleJsChrome: a WebChromeClient that shows a page's
// JavaScript alert() and confirm() as dialogs.
package com.cogini;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class SimpleJsChrome extends WebChromeClient {
    private AlertDialog dialog;

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        show(view, message, result, false);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        show(view, message, result, true);
        return true;
    }

    /** Hides an open dialog while the page is paused. */
    public void doPause() {
        if (dialog != null) {
            dialog.hide();
        }
    }

    /** Shows again a dialog hidden by doPause. */
    public void doResume() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /** Closes an open dialog; the page's pending alert or confirm gets a cancel. */
    public void doDestroy() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    private void show(WebView view, String message, final JsResult result, boolean withCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        dialog = null;
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        dialog = null;
                        result.cancel();
                    }
                });
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    dialog = null;
                    result.cancel();
                }
            });
        }
        dialog = builder.show();
    }
}
