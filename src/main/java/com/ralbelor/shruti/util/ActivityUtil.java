/*
 * Static helpers shared across the app's screens and background work. They store and read
 * customer, device, patient, facility and questionnaire values in shared preferences, and build
 * local patient identifiers from the device UUID, the app version and a persisted counter. They
 * also wipe account data and database rows on deactivation, prepare the storage directories, turn
 * content URIs into readable file paths, gzip strings, format and subtract timestamps, size
 * bitmaps and screens, and set or cancel the upload retry alarm. The class keeps no state of its
 * own: everything shared lives in preferences, the content provider, the database and the alarm
 * service. The patient ID builders read the counter without advancing it, so a caller wanting a
 * fresh number must call increasePatientIncrementalId afterwards.
 */
package com.ralbelor.shruti.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.model.QuestionnaireInstance;
import com.ralbelor.shruti.upload.UploadReceiver;
import com.cogini.DeviceUuidFactory;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ActivityUtil {
    public static final String INTENT_ACTION_UPLOAD = "com.ralbelor.shruti.intent.action.UPLOAD";
    public static final String INTENT_ACTION_ALL_UPLOADS_COMPLETED = "com.ralbelor.shruti.intent.action.ALL_UPLOADS_COMPLETED";
    public static final String INTENT_ACTION_DEVICE_DEACTIVATED = "com.ralbelor.shruti.intent.action.DEVICE_DEACTIVATED";
    public static final String INTENT_ACTION_RESOURCE = "com.ralbelor.shruti.intent.action.RESOURCE";
    public static final String INTENT_ACTION_ALL_RESOURCES_COMPLETED = "com.ralbelor.shruti.intent.action.ALL_RESOURCES_COMPLETED";
    public static final String INTENT_ACTION_RESOURCE_URL = "INTENT_ACTION_RESOURCE_URL";
    public static final String INTENT_ACTION_RETRY_UPLOAD = "com.ralbelor.akomapa.intent.action.RETRY_UPLOAD";

    /**
     * Ten minutes in milliseconds (1000 * 60 * 10 = 600,000). resetAlarm uses it as the delay
     * before the retry broadcast fires.
     */
    public static final int TIME_OUT = 1000 * 60 * 10;
    private static final String PREFS_CUSTOMER_ID = "customer_id";
    private static final String PREFS_CUSTOMER_URL = "customer_url";
    /**
     * Prefix only: getDeviceId appends the device type, so each type gets its own key, e.g. type
     * "x" is stored under "deviceId.x".
     */
    private static final String PREFS_DEVICE_ID = "deviceId.";

    private static final String LAST_UPDATED_QUESTIONNAIRE = "last_updated_questionnaire";
    /**
     * Goes through the Application singleton rather than a passed context, so it can be called
     * where no context is at hand.
     */
    public static void setLastUpdatedQuestionnaire(long timeInMillis) {
        ContextUtil.setPrefsLong(Application.getInstance(), Constants.Prefs.PREFS_NAME, LAST_UPDATED_QUESTIONNAIRE, timeInMillis);
    }

    public static long getLastUpdatedQuestionnaire() {
        return ContextUtil.getPrefsLong(Application.getInstance(), Constants.Prefs.PREFS_NAME, LAST_UPDATED_QUESTIONNAIRE);
    }

    /**
     * True only for a task that is PENDING or RUNNING and not cancelled. A null task counts as not
     * running.
     */
    public static boolean isTaskRunning(AsyncTask<?, ?, ?> task) {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
    }

    public static String getCustomerId(Context context) {
        // Falls back to "health" when nothing is stored, so the customer ID is empty only if an
        // empty string was saved explicitly.
        return ContextUtil.getPrefsString(context, Constants.Prefs.PREFS_NAME, PREFS_CUSTOMER_ID, "health");
    }

    public static void setCustomerId(Context context, String customerId, Uri customerUri) {
        ContextUtil.setPrefsString(context, Constants.Prefs.PREFS_NAME, PREFS_CUSTOMER_ID, customerId);
        // customerUri must not be null, because toString is called on it. The two keys are written
        // together so that getCustomerUrl matches the stored ID.
        ContextUtil.setPrefsString(context, Constants.Prefs.PREFS_NAME, PREFS_CUSTOMER_URL, customerUri.toString());
    }

    public static String getCustomerUrl(Context context) {
        return ContextUtil.getPrefsString(context, Constants.Prefs.PREFS_NAME, PREFS_CUSTOMER_URL, "");
    }

    public static String getCustomerUrl(Context context, String path) {
        // Appends path as an already encoded segment to the stored base, e.g. a base ending "/api"
        // with path "forms" gives ".../api/forms".
        return Uri.withAppendedPath(Uri.parse(getCustomerUrl(context)), path).toString();
    }

    public static String getCustomerUrl(Context context, int resId) {
        return getCustomerUrl(context, context.getString(resId));
    }

    public static void saveCustomerID(Context context, String customerId) {
        ContextUtil.setPrefsString(context, Constants.Prefs.PREFS_NAME, PREFS_CUSTOMER_ID, customerId);
    }

    /**
     * Activation needs both a stored device public key and a non-empty customer ID. Because of the
     * "health" default, in practice it depends on the key unless an empty ID was saved. forgetAuth
     * removes both.
     */
    public static boolean isActivated(Context context) {
        String customerId = getCustomerId(context);
        String devicePublicKey = ContextUtil.getPrefsString(context, Constants.Prefs.PREFS_NAME, Constants.Prefs.DEVICE_PUBLIC_KEY, null);
        return !TextUtils.isEmpty(devicePublicKey) && !TextUtils.isEmpty(customerId);
    }

    public static float megabytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        stat.restat(f.getPath());
        // Both factors are cast to long before multiplying so the byte count cannot overflow int.
        // For example, 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes,
        // which divides by 1,048,576 to about 3906.25 MB.
        long bytesAvailable = (long) stat.getBlockSize() *(long)stat.getAvailableBlocks();
        return bytesAvailable / (1024.f * 1024.f);
    }

    public static boolean prepareStorage(Context context) {
        File[] dirs = {
                context.getFilesDir(),
                context.getCacheDir(),
                context.getExternalFilesDir(null),
                context.getExternalCacheDir(),
        };
        // Starts from whether external storage is mounted. The loop can only turn this true into
        // false, never false into true.
        boolean writable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        for (File dir : dirs) {
            if (dir == null) {
                // The external directories are null when external storage is missing or unusable.
                writable = false;
            } else if (!dir.isDirectory()) {
                // A missing directory that cannot be created clears the flag. A successful mkdirs
                // leaves the flag as it was, and directories that already exist do not change it.
                if (!dir.mkdirs() || !writable) {
                    writable = false;
                } else {
                    writable = true;
                }
            }
        }

        try {
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                // A .nomedia file tells the Android media scanner to skip the directory, keeping
                // app images out of the gallery. createNewFile does nothing if the file already
                // exists.
                File file = new File(dir, ".nomedia");
                file.createNewFile();
            }
        } catch (IOException e) {
        }

        return writable;
    }

    public static boolean dismissVirtualKeyboard(View focusedView) {
        InputMethodManager inputMethodManager = (InputMethodManager) focusedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns the input manager's result: true only if the keyboard was shown and is now being
        // hidden.
        return inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    public static void forgetAuth(Context context) {
        ContextUtil.deletePrefs(context, Constants.Prefs.PREFS_NAME, PREFS_CUSTOMER_ID);
        ContextUtil.deletePrefs(context, Constants.Prefs.PREFS_NAME, PREFS_CUSTOMER_URL);
        ContextUtil.deletePrefs(context, Constants.Prefs.PREFS_NAME, Constants.Prefs.DEVICE_PUBLIC_KEY);
        // The deactivation broadcast is sent before the rows are deleted. sendBroadcast returns at
        // once, so receivers may run before or after the deletions below.
        context.sendBroadcast(new Intent(INTENT_ACTION_DEVICE_DEACTIVATED));
        context.getContentResolver().delete(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, null, null);
        context.getContentResolver().delete(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, null, null);
        ClickDBHelper clickDBHelper = ClickDBHelper.getInstance(context);
        // Holding the helper's monitor keeps this block apart from any other code that
        // synchronizes on the same helper instance. The transaction clears all three user tables
        // as one unit.
        synchronized (clickDBHelper) {
            SQLiteDatabase db = clickDBHelper.getWritableDatabase();
            db.beginTransaction();
            db.delete("user", null, null);
            db.delete("user_group", null, null);
            db.delete("user_facility", null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public static void forgetCaseData(Context context) {
        //delete all the image rows
        context.getContentResolver().delete(ClickDBHelper.ImageSQLFormat.CONTENT_URI, null, null);
    }

    /**
     * Creates a random UUID the first time a device type is requested and stores it, so later
     * calls for the same type return the same value. forgetAuth does not clear it.
     */
    public static String getDeviceId(Context context, String deviceType) {
        String deviceId = ContextUtil.getPrefsString(context, Constants.Prefs.PREFS_NAME, PREFS_DEVICE_ID + deviceType, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            ContextUtil.setPrefsString(context, Constants.Prefs.PREFS_NAME, PREFS_DEVICE_ID + deviceType, deviceId);
        }
        return deviceId;
    }

    public static String getUuid(Context context) {
        return new DeviceUuidFactory(context).getDeviceUuid().toString();
    }

    private static String getLocalPatientId(Activity activity) {
        String uuid = getUuid(activity);
        // Last four characters of the device UUID followed by the counter padded to four digits. A
        // UUID ending "a1b2" with counter 7 gives "a1b20007"; counters above 9999 simply add
        // digits.
        return uuid.substring(uuid.length() - 4) + String.format("%04d", getPatientIncrementalId(activity));
    }

    private static String getLocalPatientIdShruti(Activity activity) {
        String uuid = getUuid(activity);
        String version = getVersion(activity);
        // Last five UUID characters, the version name with its dots removed, a dash, then the
        // counter padded to six digits. UUID ending "abcde", version "1.2.3" and counter 42 give
        // "abcde123-000042".
        return uuid.substring(uuid.length() - 5) + version.replace(".","")   + "-"+ String.format("%06d", getPatientIncrementalId(activity));
    }

    public static String getLocalPatientId2(Activity activity) {
        long patientIncrementalId =  getPatientIncrementalId(activity);
        String uuid = getUuid(activity);
        String newuuid = UUID.randomUUID().toString();
        String version = getVersion(activity);
        // The substring offset comes from the device UUID's length. When that is 36 characters,
        // like the random UUID, this takes the random UUID's last three characters. A random end
        // "f9e", device end "a1b2", version "2.0" and counter 15 give "f9ea1b220-000015". The
        // random part makes two calls differ even with the same counter.
        return newuuid.substring(uuid.length() - 3) + uuid.substring(uuid.length() - 4) +version.replace(".","")  +"-"+ String.format("%06d", patientIncrementalId);
    }

    private static long getPatientIncrementalId(Context context) {
        // A stored value of 0 is treated as unset, and the counter is seeded from
        // Constants.PATIENT_INCREMENTAL_ID before it is read back.
        if(ContextUtil.getPrefsLong(context, Constants.Prefs.PATIENT_INCREMENTAL_ID_FILE, Constants.Prefs.PATIENT_INCREMENTAL_ID) == 0) {//Initialize at 1st Time
            ContextUtil.setPrefsLong(context, Constants.Prefs.PATIENT_INCREMENTAL_ID_FILE, Constants.Prefs.PATIENT_INCREMENTAL_ID, Constants.PATIENT_INCREMENTAL_ID);
        }
        return ContextUtil.getPrefsLong(context, Constants.Prefs.PATIENT_INCREMENTAL_ID_FILE, Constants.Prefs.PATIENT_INCREMENTAL_ID);
    }

    public static void increasePatientIncrementalId(Context context) {
        // Reading first through getPatientIncrementalId means the first increment starts from the
        // seeded value, not from 0.
        ContextUtil.setPrefsLong(context, Constants.Prefs.PATIENT_INCREMENTAL_ID_FILE, Constants.Prefs.PATIENT_INCREMENTAL_ID, getPatientIncrementalId(context) + 1);
    }

    public static void savePatientId(Context context, String patientId) {
        ContextUtil.setPrefsString(context, Constants.Prefs.PATIENT_ID_FILE, Constants.Prefs.PATIENT_ID, patientId);
    }

    public static String getPatientId(Context context) {
        return ContextUtil.getPrefsString(context, Constants.Prefs.PATIENT_ID_FILE, Constants.Prefs.PATIENT_ID);
    }

    public static void saveFacilityId(Context context, int facilityId) {
        ContextUtil.setPrefsInt(context, Constants.Prefs.FACILITY_ID_FILE, Constants.Prefs.FACILITY_ID, facilityId);
    }

    public static int getFacilityId(Context context) {
        return ContextUtil.getPrefsInt(context, Constants.Prefs.FACILITY_ID_FILE, Constants.Prefs.FACILITY_ID);
    }

    public static void saveQuestionnaire(Context context, QuestionnaireInstance questionnaireInstance) {

        final SharedPreferences settings = context.getSharedPreferences(Constants.Prefs.QUESTIONNAIRE_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        // Serialized to JSON with Gson. commit writes synchronously and returns a success flag,
        // which is ignored here.
        editor.putString(Constants.Prefs.QUESTIONNAIRE, new Gson().toJson(questionnaireInstance));
        editor.commit();
    }

    public static QuestionnaireInstance getQuestionnaire(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(Constants.Prefs.QUESTIONNAIRE_FILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // With nothing saved, the empty default makes Gson return null, so callers must handle a
        // null questionnaire.
        String questionnaireString = settings.getString(Constants.Prefs.QUESTIONNAIRE, "");
        return gson.fromJson(questionnaireString, QuestionnaireInstance.class);
    }

    public static boolean isDebug(Context context) {
        if (context == null) {
            return false;
        }

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Tests the FLAG_DEBUGGABLE bit of the installed package's application flags. A lookup
            // failure counts as not debuggable.
            return ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getCurrentDateTime() {
        Calendar c = Calendar.getInstance();
        // Uses the same pattern as compareDateTimes, including the zone offset, so strings
        // produced here can be fed back into it.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
        return df.format(c.getTime());
    }

    /**
     * Returns a single space if either string fails to parse with the shared pattern. Zone offsets
     * are parsed, so strings from different zones still subtract correctly.
     */
    public static String compareDateTimes(String startDateTime, String endDateTime) {
        String diff = " ";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
        try {
            Date d1 = simpleDateFormat.parse(startDateTime);
            Date d2 = simpleDateFormat.parse(endDateTime);

            //in milliseconds
            long diffinLong = d2.getTime() - d1.getTime();

            long diffHours = TimeUnit.MILLISECONDS.toHours(diffinLong);
            long remainderAfterHours = diffinLong - TimeUnit.HOURS.toMillis(diffHours);
            long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(remainderAfterHours);
            // Hours are split off first, then minutes, then seconds, and hours are not wrapped at
            // 24. A difference of 3,725,000 ms gives 1 hour, a 125,000 ms remainder, 2 minutes and
            // 5 seconds, which formats as "01:02:05".
            long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(remainderAfterHours - TimeUnit.MINUTES.toMillis(diffMinutes));

            diff = String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Expects outWidth and outHeight already filled in, as a decode with inJustDecodeBounds does.
     * It returns the largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // For a 4000x3000 image and a 500x500 request, the halves are 2000x1500. The factor
            // doubles from 1 to 2 to 4 and stops when 2000/4 = 500 is no longer above 500, so the
            // result is 4 and the decoded image is 1000x750.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    public static List<String> getBodyParts(Context context, int resourceId) {
        String[] bodyParts = context.getResources().getStringArray(resourceId);
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
        // take the insert below.
        List<String> bodyPartsList = new ArrayList<String>(Arrays.asList(bodyParts));
        // The "no location" entry goes at index 0, so each resource entry sits one position later
        // than in the array.
        bodyPartsList.add(0, context.getString(R.string.image_annotation_row_no_location_specified));
        return bodyPartsList;
    }

    public static String getVersion(Activity activity) {
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty result means the generated patient IDs carry no version digits.
        return "";
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getActionBarHeight(Context context)  {
        final TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        // Resolves the theme's actionBarSize attribute and converts that dimension to pixels for
        // the current display metrics.
        return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet) ;
    }

    public static byte[] compress(String string) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
            GZIPOutputStream zipOut = new GZIPOutputStream(os);
            // getBytes uses the platform default charset, and decompress decodes with the same
            // default, so the pair round-trips. If compression fails, the empty array returned
            // makes decompress return "".
            zipOut.write(string.getBytes());
            // The stream must be closed before toByteArray, because closing writes the gzip
            // trailer; reading earlier would give an incomplete archive.
            zipOut.close();
            byte[] compressed = os.toByteArray();
            os.close();
            return compressed;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static String getApplicationName(Context context) {
        // Requires the app label to be a string resource. A literal label leaves labelRes at 0,
        // which getString cannot resolve.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    public static String decompress(byte[] bytesIn) {
        try {
            int size = bytesIn.length;
            ByteArrayInputStream is = new ByteArrayInputStream(bytesIn);
            // The input length is used as the buffer size. An empty array gives size 0, which
            // GZIPInputStream rejects, so the catch below returns "".
            GZIPInputStream zipIn = new GZIPInputStream(is, size);
            // The bytes are decoded once at the end, so a character split between two reads
            // stays whole.
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            byte[] buffer = new byte[size];
            int readSize;
            while((readSize=zipIn.read(buffer)) != -1)
                bytesOut.write(buffer, 0, readSize);

            zipIn.close();
            is.close();
            return bytesOut.toString();
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Returns an empty string if unable to find a real path */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String filePath = null;
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no DATA
            // column. That case is handled by the copy fallback in the catch.
            int column_index = cursor == null ? -1 : cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Some providers return no cursor, no row, or the column left null. These cases also
            // fall back to the copied temp file.
            if(cursor == null || !cursor.moveToFirst() || cursor.getString(column_index) == null) {
                // The copy is a new file in the cache directory. It is not deleted here, so the
                // caller owns it.
                File image =  getFromMediaUriPfd(context, context.getContentResolver(), contentUri);
                if(image != null)
                    filePath =  image.getAbsolutePath();
                else
                    return "";
            } else {
                filePath = cursor.getString(column_index);
            }
        } catch(IllegalArgumentException e) { // unable to extract the path from the URI, copy its data instead
            File image =  getFromMediaUriPfd(context, context.getContentResolver(), contentUri);
            if(image != null)
                filePath =  image.getAbsolutePath();
            else
                return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /** Creates a temporary file to contain the data in the given URI, returning the file pointing to it. */
    private static File getFromMediaUriPfd(Context context, ContentResolver resolver,Uri uri) {
        if ( uri == null ) {
            return null;
        }
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            // Closing this stream also closes the ParcelFileDescriptor.
            input = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(uri, "r"));
            String tempFilename = getTempFilename(context);
            output = new FileOutputStream(tempFilename);
            int read;
            byte[] bytes = new byte[4096];
            while ((read = input.read(bytes)) != -1) {
                output.write(bytes, 0, read);
            }
            return new File(tempFilename);
        } catch (IOException ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        return null;
    }

    /** Returns the path of a new temporary file in the cache directory.*/
    private static String getTempFilename(Context context) throws IOException{
        File outputDir = context.getCacheDir();
        // createTempFile makes a new file with a unique name built from the "image" prefix and the
        // "tmp" suffix, so separate copies do not overwrite each other.
        File outputFile = File.createTempFile("image", "tmp", outputDir);
        return outputFile.getAbsolutePath();
    }

    // using receiver to reset the timeout alarm
    public static void resetAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, UploadReceiver.class);
        i.setAction(INTENT_ACTION_RETRY_UPLOAD);
        // The PendingIntent is identified by request code 0 plus the intent's component and
        // action. cancelAlarm builds an identical one so it can match this alarm; the two must
        // stay in step.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        //cancel any previously set alarm before setting new one
        alarmManager.cancel(pi);
        // RTC does not wake the device: the broadcast is delivered at the first wake after ten
        // minutes have passed.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + TIME_OUT, pi);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, UploadReceiver.class);
        i.setAction(INTENT_ACTION_RETRY_UPLOAD);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        // Cancels any alarm whose intent matches the one set by resetAlarm. Nothing happens when
        // no such alarm is pending.
        alarmManager.cancel(pi);
    }


}
