// Stand-in for the outside library's OnActivityResultListener: receives an activity result
// forwarded by the activity that started the request.
package com.cogini;

import android.app.Activity;
import android.content.Intent;

public interface OnActivityResultListener {
    /** Returns true when the result was handled. */
    boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
