/*
 * Wraps SharedPreferences, where every call names its preferences file and prefs opens that file
 * in private mode. Each setter writes with commit, so the value is on disk before the call
 * returns. Missing numbers read as 0, and missing strings read as the given default or "". The
 * class also shows OK-only alert dialogs and builds a name/version/device identifier string.
 */
package com.ralbelor.shruti.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralbelor.shruti.R;

/**
 * SharedPreferences by file name, popups, and the app's identifier.
 */
public class ContextUtil {

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /** The stored string, or "" when there is none. */
    public static String getPrefsString(Context context, String file, String key) {
        return getPrefsString(context, file, key, "");
    }

    public static String getPrefsString(Context context, String file, String key, String defValue) {
        return prefs(context, file).getString(key, defValue);
    }

    public static void setPrefsString(Context context, String file, String key, String value) {
        // commit writes synchronously on the calling thread and blocks it until the write
        // finishes.
        prefs(context, file).edit().putString(key, value).commit();
    }

    public static long getPrefsLong(Context context, String file, String key) {
        return prefs(context, file).getLong(key, 0);
    }

    public static void setPrefsLong(Context context, String file, String key, long value) {
        prefs(context, file).edit().putLong(key, value).commit();
    }

    public static int getPrefsInt(Context context, String file, String key) {
        // A missing key and a stored 0 both read as 0, so callers cannot tell them apart.
        return prefs(context, file).getInt(key, 0);
    }

    public static void setPrefsInt(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).commit();
    }

    public static void deletePrefs(Context context, String file, String key) {
        prefs(context, file).edit().remove(key).commit();
    }

    /** An alert with the message and OK; a null title shows none. */
    public static void popupMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
        // A null title skips setTitle, so the dialog shows only the message and the OK button.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static void popupMessage(Context context, int titleResId, String message) {
        popupMessage(context, context.getString(titleResId), message);
    }

    /** The app's name and version and the device, e.g. "Shruti/1.0.0 (Android 6.0; Nexus 5)". */
    public static String getFullIdentifier(Context context) {
        // If the package lookup throws, version stays "" and the result reads like "name/ (Android
        // ...)".
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The device part is the OS release, then the manufacturer and model separated by a space.
        return context.getString(R.string.app_name) + "/" + version + " (Android " + Build.VERSION.RELEASE
                + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }
}
