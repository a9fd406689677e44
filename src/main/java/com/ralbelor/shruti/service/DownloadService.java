/*
 * IntentService worker that reads every row of the resources table through the content resolver.
 * For each row it downloads the row's link into a folder on external storage, using the row's name
 * as the file name. It then writes the row's resource_status back by _id: "50_finished" when the
 * file exists inside the folder, and "40_error_stop" otherwise. A file that already exists is not
 * downloaded again; its row is simply marked finished.
 */
package com.ralbelor.shruti.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.util.IOUtil;

import java.io.File;
import java.io.IOException;

public class DownloadService extends IntentService
{
    public DownloadService() { super("DownloadService"); }

    @Override protected void onHandleIntent(Intent intent)
    {
        Log.d(getClass().getSimpleName(), "Download resources");
        Cursor cursor = getContentResolver().query(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
                                                   new String[]{"_id", "name", "link"},
                                                   null, null, null);
        if (cursor != null) {
            // The do-while reads the current row before moving on, so the count check is needed.
            // Without it, an empty result would be read at an invalid position.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do
                {
                    downloadResource(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        stopSelf();
    }

    private void downloadResource(String id, String name, String link)
    {
        File dir = new File(Environment.getExternalStorageDirectory(), Constants.RESOURCE_DIRECTORY_NAME);
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, name);
        // The name comes from the database, so it may resolve outside the folder, for example
        // "../x". Such a row is never downloaded and always gets the error status.
        boolean inDir = isInsideDir(dir, file);
        if (inDir && !file.exists()) IOUtil.downloadFile(link, file);

        ContentResolver resolver = getContentResolver();
        // This also covers a download that failed without creating the file; that row ends as
        // "40_error_stop".
        if (inDir && file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("resource_status", "50_finished");
            resolver.update(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, contentValues, "_id=?", new String[]{id});
        }
        else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("resource_status", "40_error_stop");
            resolver.update(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, contentValues, "_id=?", new String[]{id});
        }
    }

    /**
     * The separator is appended so that a sibling folder sharing the prefix fails the check. For
     * dir /sdcard/Res, the file /sdcard/Res2/a does not start with "/sdcard/Res/". The folder
     * itself fails too, since its canonical path has no trailing separator. An IOException counts
     * as outside.
     */
    private static boolean isInsideDir(File dir, File file)
    {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
