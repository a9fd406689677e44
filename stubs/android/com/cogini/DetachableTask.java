// Stand-in for the outside library's DetachableTask: an AsyncTask that an activity can leave and
// rejoin (for example across a rotation).
package com.cogini;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

public abstract class DetachableTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
    /** The activity the task reports to, null while detached. */
    protected Activity owner;
    /** The application context, valid in the background and while detached. */
    protected Context ctx;

    public DetachableTask(Activity activity) {
        ctx = activity.getApplicationContext();
        owner = activity;
    }

    public void attach(Activity activity) {
        owner = activity;
    }

    public void detach() {
        owner = null;
    }

    public boolean isAttached() {
        return owner != null;
    }

    @SafeVarargs
    public final AsyncTask<P, Pr, R> executeInParallel(P... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    protected String __(int resId) {
        return ctx.getString(resId);
    }
}
