/*
 * Downloads one resource into the resource directory on external storage and records the outcome
 * in the resources table. doInBackground takes the row id, a file name and a URL, resolves the
 * file inside that directory and downloads into it. onPostExecute then marks the row whose id is
 * held in mId, which is saved from the first parameter, as finished if the file exists and as
 * stopped on error otherwise.
 */
package com.ralbelor.shruti.auth;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Environment;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.util.IOUtil;
import com.cogini.DetachableProgressTask;

import java.io.File;
import java.io.IOException;

public class DownloadTask extends DetachableProgressTask<String, File> {

    private Activity mActivity;
    private String mId;

    public DownloadTask(Activity context) {
        super(context, R.string.sync_popup_title, R.string.sync_initiated);
        mActivity = context;
        detach();
    }

    @Override
    protected File doInBackground(String... params) {
        // Check for valid parameters (need id, file name and url)
        if (params.length < 3) {
            // Too few parameters yields null, which onPostExecute treats as a failed download.
            return null;
        }

        //Read params.
        mId = params[0];
        String fileName = params[1];
        String url = params[2];

        //Create folder in local storage.
        File dir = new File(Environment.getExternalStorageDirectory(), Constants.RESOURCE_DIRECTORY_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        //Download the resource into local storage.
        File file = new File(dir, fileName);
        // Rejects names that resolve outside the directory, such as "../x", so nothing is
        // downloaded for them, and the null result marks the row as errored.
        if (!isInsideDirectory(dir, file)) {
            return null;
        }
        IOUtil.downloadFile(url, file);
        return file;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator keeps a sibling path such as "<dir>2" from passing the prefix
            // test for "<dir>".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(File file) {

        super.onPostExecute(file);

        ContentResolver cr = mActivity.getContentResolver();

        //Update resource db with status 50_finished (once downloaded).
        if (file != null && file.exists()) {
            ContentValues values = new ContentValues();
            values.put("resource_status", "50_finished");
            cr.update(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, values, "_id=?", new String[]{mId});
        }
        //Update resource db with status 40_error_stop (on error).
        else {
            ContentValues values = new ContentValues();
            values.put("resource_status", "40_error_stop");
            cr.update(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, values, "_id=?", new String[]{mId});
        }
    }
}
