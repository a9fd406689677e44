/*
 * Signs in to the customer's server, downloads the synchronization payload, saves it locally and
 * then starts resource downloads. doInBackground resets every resource row to 20_ready, resolves
 * the server base URL from the customer id, and posts the device key and credentials to the auth
 * path. A reply with code 200 is passed to QuestionnaireSyncHelper.save. onPostExecute shows the
 * error or stores the customer id and URL, starts DownloadService when storage write permission is
 * granted, and then calls the optional completion callback. mCustomerUrlBase is shared state:
 * setCustomerUrl replaces it, and both the sync request and the stored customer setting read it
 * afterwards.
 */
package com.ralbelor.shruti.auth;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.net.JSONRequest;
import com.ralbelor.shruti.net.JSONRequest.Response;
import com.ralbelor.shruti.service.DownloadService;
import com.ralbelor.shruti.sync.QuestionnaireSyncHelper;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.IOUtil;
import com.cogini.DetachableProgressTask;
import com.cogini.TaskComplete;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizeTask extends DetachableProgressTask<Void, Response> {

    private static final String TAG = SynchronizeTask.class.getSimpleName();
    /**
     * Customer id, device key and credentials are captured at construction and sent with the sync
     * request.
     */
    protected String mCustomer, mKey, mUsername, mPassword;
    /**
     * Server base URL, seeded from the stored customer URL (null if there is none) and replaced by
     * setCustomerUrl before use.
     */
    protected Uri mCustomerUrlBase;
    protected TaskComplete.OnTaskCompleted mTaskCompleted;
    private Activity mActivity;

    public SynchronizeTask(Activity context, String username, String password) {
        super(context, R.string.sync_popup_title, R.string.sync_initiated);

        mActivity = context;
        mCustomer = ActivityUtil.getCustomerId(context);
        String base = ActivityUtil.getCustomerUrl(context);
        mCustomerUrlBase = base != null ? Uri.parse(base) : null;
        mKey = ActivityUtil.getDeviceId(context, mCustomer);
        mUsername = username;
        mPassword = password;
    }

    public SynchronizeTask(Activity context, String username, String password, TaskComplete.OnTaskCompleted completed) {
        this(context, username, password);
        mTaskCompleted = completed;
    }

    /**
     * Sets mCustomerUrlBase and returns null on success, or a Response describing the failure,
     * which doInBackground returns as is.
     */
    protected Response setCustomerUrl() {
        // A customer id of the form ip:port points directly at a server
        if (mCustomer.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])" +
                "\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])" +
                "\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])" +
                "\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])(:(\\d){2,5})$")) {
            try {
                mCustomerUrlBase =
                        Uri.parse(new Response(new JSONObject(
                                "{" +
                                        "\"success\":true, " +
                                        "\"url\":\"http://" + mCustomer + "/\"" +
                                        "}"
                        )).json.getString("url"));
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return new Response(__(R.string.sync_invalid_json));
            }
        }

        // Otherwise the id is appended to Constants.CUSTOMER_ID_URL, and the JSON reply must carry
        // a url field.
        Uri url = Uri.withAppendedPath(Constants.CUSTOMER_ID_URL, mCustomer);
        Response r = new JSONRequest(url, null).go(ctx);

        // A request exception or a missing JSON body is returned unchanged, so its error reaches
        // onPostExecute.
        if (r.exc != null || r.json == null) {
            return r;
        }

        try {
            mCustomerUrlBase = Uri.parse(r.json.getString("url"));
        } catch (JSONException e) {
            Crashlytics.logException(e);
            return new Response(__(R.string.sync_invalid_json));
        }

        return null;
    }

    @Override
    protected Response doInBackground(Void... params) {
        publishProgress(R.string.sync_connecting);
        // The class-wide lock keeps concurrent instances from resetting statuses at the same time.
        // Any failure of the reset is ignored and the sync continues.
        synchronized (SynchronizeTask.class) {
            //Update all resource statuses to 20_ready before syncing.
            try {
                ContentValues values = new ContentValues();
                values.put("resource_status", "20_ready");
                ctx.getContentResolver().update(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, values, null, null);
            } catch (Exception e) {
            }
        }
        Response r = setCustomerUrl();
        if (r != null) {
            return r;
        }
        Uri syncUrl = Uri.withAppendedPath(mCustomerUrlBase, __(R.string.config_authPath));
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("key", mKey));
        postParams.add(new BasicNameValuePair("username", mUsername));
        postParams.add(new BasicNameValuePair("password", mPassword));
        postParams.add(new BasicNameValuePair("format_version", "2"));
        postParams.add(new BasicNameValuePair("compressed", "true"));

        JSONRequest getSync = new JSONRequest(syncUrl, postParams);
        // Cancellation is checked before the sync request and before saving, and a cancelled task
        // returns null instead of a Response.
        if (isCancelled()) {
            return null;
        }
        Log.d(TAG, "Requesting synchronization JSON...");
        r = getSync.go(ctx);
        if (r.exc != null || r.json == null) {
            Log.d(TAG, "An unexpected error occurred receiving JSON response.");
            return r;
        }
        // A JSON reply can still report failure. Any code other than 200, including a missing code
        // read as 0, puts the server's error text, or a generic message, into r.error.
        if (r.json.optInt("code", 0) != 200) {
            Log.d(TAG, "An expected error occurred receiving JSON response.");
            r.error = r.json.optString("error", __(R.string.sync_unknown_failure));
            return r;
        }

        publishProgress(R.string.sync_updating);
        if (isCancelled()) {
            return null;
        }

        return QuestionnaireSyncHelper.save(r);
    }

    @Override
    protected void onPostExecute(Response r) {
        super.onPostExecute(r);
        // Both the popup and saving the customer happen only while isAttached() is true. A
        // successful sync with a detached task does not store the resolved URL.
        if (r.error != null && isAttached()) {
            ContextUtil.popupMessage(owner, R.string.sync_error, r.error);
        } else if (isAttached()) {
            ActivityUtil.setCustomerId(owner, mCustomer, mCustomerUrlBase);
        }

        // Downloads start after both success and failure, depending only on storage permission.
        // Without the permission they are skipped, and the callback still runs.
        int permission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            downloadResources();
        }

        if (mTaskCompleted != null) {
            mTaskCompleted.onTaskCompleted();
        }
    }

    protected void downloadResources() {
        //Execute DownloadService to download resources onto local storage.
        Intent intent = new Intent(mActivity, DownloadService.class);
        mActivity.startService(intent);
    }

    private String assignCategory(String extension) {
        String category = null;
        String ext = extension.toLowerCase(Locale.getDefault());

        //Check if resource is pdf and update resource category
        if (ext.equalsIgnoreCase("pdf")) {
            category = IOUtil.FILE_CATEGORIES[1];
        }
        //Check if resource is image and update resource category.
        else if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(ext)) {
            category = IOUtil.FILE_CATEGORIES[2];
        }
        //Check if resource is video and update resource category.
        else if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(ext)) {
            category = IOUtil.FILE_CATEGORIES[3];
        }
        //Check if resource is audio and update resource category.
        else if (Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(ext)) {
            category = IOUtil.FILE_CATEGORIES[4];
        } else {
            category = IOUtil.FILE_CATEGORIES[5];
        }

        return category;
    }
}
