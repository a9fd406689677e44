/*
 * Schedules the questionnaire sync and stores its result. checkToSyncQuestionnaire starts
 * UpdateQuestionnaireService when more than a day has passed since the last recorded update.
 * setAlarm replaces a daily inexact alarm that fires the same service, and cancelAlarm removes it
 * by rebuilding the matching PendingIntent. save, called by that service with the server response,
 * first parses everything: users with their group and facility links, questionnaires, resources
 * and the public key. Only then does it write: users in one database transaction, questionnaires
 * and resources through the content resolver, followed by the key, a cache clear and the
 * last-update time.
 */
package com.ralbelor.shruti.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.auth.SynchronizeTask;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.net.JSONRequest;
import com.ralbelor.shruti.service.UpdateQuestionnaireService;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.IOUtil;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireSyncHelper {

    private static final String TAG = "QuestionnaireSyncHelper";

    /**
     * setAlarm and cancelAlarm must use the same request code, intent and flags. Otherwise the
     * PendingIntent built for cancelling would not match the scheduled one.
     */
    private static final int ALARM_RECEIVER_REQUEST_CODE = 1061;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It serves as both the staleness threshold and
     * the alarm interval.
     */
    private static final long UPDATE_FREQUENCY = 1000L * 60 * 60 * 24;
    private static final int HOUR_TRIGGER_ALARM = 1;

    public static void checkToSyncQuestionnaire() {
        Log.i(TAG, "checkToSyncQuestionnaire");
        long lastUpdate = ActivityUtil.getLastUpdatedQuestionnaire();
        long now = new Date().getTime();
        // The comparison is strict. A last update 25 hours ago gives 90,000,000 > 86,400,000 and
        // starts the service; exactly 24 hours does not.
        if (now - lastUpdate > UPDATE_FREQUENCY) {
            Intent intent = new Intent(Application.getInstance(), UpdateQuestionnaireService.class);
            // From O on, background starts must use startForegroundService. The service meets this
            // by calling startForeground in its onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Application.getInstance().startForegroundService(intent);
            } else {
                Application.getInstance().startService(intent);
            }
            Log.i(TAG, "Start sync service");
        }
    }

    public static void setAlarm() {
        Context context = Application.getInstance();
        // Cancelling first leaves at most one repeating alarm for this PendingIntent, however
        // often setAlarm is called.
        cancelAlarm(context);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            Intent i = new Intent(context, UpdateQuestionnaireService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, ALARM_RECEIVER_REQUEST_CODE, i, 0);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Only the hour is replaced; minutes and seconds keep the current values. At 14:35:12
            // the trigger becomes 01:35:12 today, which has already passed, so the first delivery
            // comes right away. After that it repeats roughly daily, and the system may shift
            // inexact deliveries.
            cal.set(Calendar.HOUR_OF_DAY, HOUR_TRIGGER_ALARM);
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), UPDATE_FREQUENCY, pendingIntent);
            Log.i(TAG, "Set Alarm");
        }
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            Intent i = new Intent(context, UpdateQuestionnaireService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, ALARM_RECEIVER_REQUEST_CODE, i, 0);
            alarm.cancel(pendingIntent);
            Log.i(TAG, "Cancel Alarm");
        }
    }

    /**
     * Requires response.json to be non-null; the service checks this before calling. All parsing
     * happens before any database write. A missing required field therefore aborts with an error
     * Response before any table is touched.
     */
    public static JSONRequest.Response save(JSONRequest.Response response) {
        Context context = Application.getInstance();
        Log.d(TAG, "Updating account database...");

        Log.d(TAG, "Building DB contents...");
        ContentValues[] uvals, pvals, rvals;
        ArrayList<ContentValues> grps = new ArrayList <>();
        ArrayList<ContentValues> fclts = new ArrayList <>();
        String pubKey;

        /* Parse users & groups. */
        try {
            JSONArray links;
            JSONArray users = response.json.optJSONArray("users");
            if (users != null) {
                uvals = new ContentValues[users.length()];
                for (int i = 0; i < users.length(); i++) {
                    JSONObject jUser = users.getJSONObject(i);
                    // getInt and getString throw when a field is missing or the wrong type. One
                    // bad user aborts the whole save.
                    int userId = jUser.getInt("id");
                    ContentValues vUser = new ContentValues();
                    vUser.put("_id",             jUser.getInt("id"));
                    vUser.put("username",        jUser.getString("username"));
                    vUser.put("password",        jUser.getString("password"));
                    vUser.put("name",            jUser.getString("name"));
                    vUser.put("email",           jUser.getString("email"));
                    vUser.put("private_key",     jUser.getString("private_key"));
                    vUser.put("private_key_iv",  jUser.getString("private_key_iv"));
                    uvals[i] = vUser;
                    // A login by e-mail address stored the address as user name: store the user's name
                    if (jUser.getString("email").equals(ContextUtil.getPrefsString(context,
                            "com.ralbelor.shruti.Preferences.username", "prefs_username"))) {
                        ContextUtil.setPrefsString(context, "com.ralbelor.shruti.Preferences.username",
                                "prefs_username", jUser.getString("username"));
                    }

                    /* Parse user-group relations. */
                    JSONObject jGrp = jUser.optJSONObject("groups");
                    // Keys of the groups object are group ids and values are group names:
                    // {"7":"Nurses"} gives group_id 7, group_name "Nurses". A non-numeric key
                    // makes getInt throw and aborts the save.
                    links = jGrp != null ? jGrp.names() : null;
                    if (links != null) {
                        for (int j = 0; j < links.length(); j++) {
                            ContentValues ug = new ContentValues();
                            ug.put("user_id",   userId);
                            ug.put("group_id",  links.getInt(j));
                            ug.put("group_name", jGrp.getString(links.getString(j)));
                            grps.add(ug);
                        }
                    }

                    /* Parse user-facility relations. */
                    JSONObject jFclt = jUser.optJSONObject("facilities");
                    // Same key-to-id, value-to-name layout as groups, for facilities.
                    links = jFclt != null ? jFclt.names() : null;
                    if (links != null) {
                        for (int j = 0; j < links.length(); j++) {
                            ContentValues uf = new ContentValues();
                            uf.put("user_id",       userId);
                            uf.put("facility_id",   links.getInt(j));
                            uf.put("facility_name", jFclt.getString(links.getString(j)));
                            fclts.add(uf);
                        }
                    }
                }
            } else {
                // Without a users array the user tables are left as they are, but questionnaires
                // and resources are still saved.
                Crashlytics.log(response.json + "");
                Crashlytics.logException(new RuntimeException("No users value"));
                uvals = null;
            }

            // Every questionnaire row is tagged with the locally stored username.
            String current_user = ContextUtil.getPrefsString(context,
                    "com.ralbelor.shruti.Preferences.username",
                    "prefs_username");
            JSONArray procs = response.json.optJSONArray("questionnaires");
            if (procs != null) {
                pvals = new ContentValues[procs.length()];
                for (int i = 0; i < procs.length(); i++) {
                    JSONObject jProc = procs.getJSONObject(i);
                    ContentValues vProc = new ContentValues();
                    vProc.put("_id",                jProc.getInt("id"));
                    vProc.put("title",              jProc.getString("title"));
                    vProc.put("author",             jProc.getString("author"));
                    vProc.put("group_id",           jProc.getInt("group_id"));
                    vProc.put("is_followup",        jProc.getBoolean("is_followup"));
                    vProc.put("username",           current_user);
                    vProc.put("icon",               jProc.getString("icon"));
                    // opt fields fall back to defaults ("" or false) instead of failing.
                    // Questions, by contrast, is required.
                    vProc.put("id_place_holder",    jProc.optString("id_helper_text"));
                    vProc.put("upload_only",        jProc.optBoolean("upload_only"));
                    vProc.put("type",               jProc.optString("type"));
                    String passcodeJson             = jProc.optString("passcode");
                    passcodeJson                    = passcodeJson != null ? passcodeJson : "";
                    vProc.put("passcode",           passcodeJson    );
                    // The questions array is stored as the UTF-8 bytes of its JSON text.
                    vProc.put("procedure",          jProc.getJSONArray("questions").toString().getBytes(Charset.forName("UTF-8")));
                    pvals[i] = vProc;
                }
            } else {
                // A null array skips the questionnaire insert and leaves that table unchanged.
                pvals = null;
            }

            /* Parse resource list. */
            JSONObject jres = response.json.getJSONObject("resources");
            // Resource URLs are the key names of the "resources" object; their values are not
            // read. Like public_key it is required: without it the save fails as a JSON error.
            ArrayList<String> keylist = new ArrayList <>();
            Iterator keys = jres.keys();
            while(keys.hasNext()){
                keylist.add((String)keys.next());
            }

            String[] resources = new String[keylist.size()];
            keylist.toArray(resources);

            rvals = new ContentValues[resources.length];
            for (int i = 0; i < resources.length; i++) {
                String link = resources[i];
                String sname = IOUtil.fileNameFromURL(link);
                String fname = IOUtil.createNameFromURL(link);
                String ext = IOUtil.getFileExtension(link);
                ext = assignCategory(ext);
                ContentValues v = new ContentValues();
                // The _id is the 0-based position in keylist. The table is emptied before each
                // insert, so ids are reassigned on every save. DownloadService later updates rows
                // by this _id.
                v.put("_id", i);
                v.put("resource_create_time", System.currentTimeMillis() / 1000);
                v.put("resource_end_time", 0);
                v.put("resource_percentage", 0);
                // "20_ready" is the starting status. DownloadService replaces it with
                // "50_finished" or "40_error_stop".
                v.put("resource_status", "20_ready");
                v.put("size", 0);
                // DownloadService uses name as the file name in its resource folder, while
                // short_name is kept separately.
                v.put("name", fname);
                v.put("short_name", sname);
                v.put("link", link);
                v.put("category", ext);
                rvals[i] = v;
            }

            pubKey = response.json.getString("public_key");

            System.gc();
        } catch (JSONException e) {
            Crashlytics.log("Parsing user data JSON failed.");
            Crashlytics.logException(e);
            // Nothing is written on this path, and the last-update time is not recorded, so
            // checkToSyncQuestionnaire will start another sync.
            return new JSONRequest.Response(context.getString(R.string.sync_invalid_json));
        }

        Log.d(TAG, "Inserting new contents into DB...");
        ClickDBHelper dbHelper = ClickDBHelper.getInstance(context);

        if (uvals != null) {
            // The lock is the helper singleton, so other code locking the same instance cannot
            // interleave. The transaction makes the user writes all-or-nothing.
            synchronized (dbHelper) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // Only user_facility is cleared and rebuilt with plain inserts. User and
                    // user_group rows are replaced per key, and any rows the server no longer
                    // sends stay in place.
                    db.delete("user_facility", null, null);

                    for (ContentValues uval : uvals) {
                        db.insertWithOnConflict("user", null, uval, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    for (ContentValues grp : grps) {
                        db.insertWithOnConflict("user_group", null, grp, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    for (ContentValues fclt : fclts) {
                        db.insert("user_facility", null, fclt);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }

        // The lock is the SynchronizeTask class object, shared with any other code that locks it.
        // Questionnaire and resource writes therefore do not overlap with that code.
        synchronized (SynchronizeTask.class) {
            if (pvals != null) {
                try {
                    // A failed questionnaire insert is only logged, and the resource rewrite still
                    // runs.
                    context.getContentResolver().bulkInsert(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, pvals);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

            try {
                // The delete runs first, so a failing bulkInsert leaves the resources table empty.
                context.getContentResolver().delete(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, null, null);
                context.getContentResolver().bulkInsert(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, rvals);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        // The key and the cache clear run even when the resolver writes above failed. Only a parse
        // failure prevents them.
        ContextUtil.setPrefsString(context, Constants.Prefs.PREFS_NAME, Constants.Prefs.DEVICE_PUBLIC_KEY, pubKey);
        File cacheDir = new File(context.getExternalCacheDir(), "Link Question Cache");
        String[] cFiles = cacheDir.list();
        if (cFiles != null) {
            // Only direct entries are deleted; a subfolder that is not empty stays.
            for (String cFile : cFiles) {
                //noinspection ResultOfMethodCallIgnored
                (new File(cacheDir, cFile)).delete();
            }
        }

        Log.d(TAG, "Database synchronization complete.");
        // This is the time checkToSyncQuestionnaire compares against, so a successful save
        // postpones the next sync by a day.
        ActivityUtil.setLastUpdatedQuestionnaire(System.currentTimeMillis());
        return response;
    }

    /**
     * Lowercases with the default locale, then checks in this order: pdf, image, video, audio
     * lists. The first match wins, and anything else gets index 5. For example "PDF" becomes "pdf"
     * and maps to FILE_CATEGORIES[1]. Index 0 is never returned here.
     */
    private static String assignCategory(String ext) {
        String lower=ext.toLowerCase(Locale.getDefault());
        if(lower.equalsIgnoreCase("pdf"))
            return IOUtil.FILE_CATEGORIES[1];
        else if(Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(lower))
            return IOUtil.FILE_CATEGORIES[2];
        else if(Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(lower))
            return IOUtil.FILE_CATEGORIES[3];
        else if(Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(lower))
            return IOUtil.FILE_CATEGORIES[4];
        else
            return IOUtil.FILE_CATEGORIES[5];
    }
}
