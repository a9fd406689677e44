// Stand-in for the Crashlytics crash-reporting kit: everything it is given goes to android.util.Log
// (tag "Crashlytics"), unless its core was built disabled.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static volatile boolean disabled;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** Called by Fabric.with: the kit's core decides whether reports are written. */
    public void start() {
        disabled = core.isDisabled();
    }

    public static void setUserName(String name) {
        if (!disabled) {
            Log.i(TAG, "user name: " + name);
        }
    }

    public static void setUserIdentifier(String identifier) {
        if (!disabled) {
            Log.i(TAG, "user identifier: " + identifier);
        }
    }

    public static void log(String msg) {
        if (!disabled) {
            Log.i(TAG, msg);
        }
    }

    public static void log(int priority, String tag, String msg) {
        if (!disabled) {
            Log.println(priority, tag, msg);
        }
    }

    public static void logException(Throwable throwable) {
        if (!disabled) {
            Log.e(TAG, "non-fatal exception", throwable);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
