/*
 * Sets up process-wide services when the app starts: it stores itself in a static field, starts
 * crash reporting with the saved username attached, and initializes the image loader. It also
 * offers a recursive file-tree copy, which the backup routine uses to mirror the app's data folder
 * and its external folder into a versioned folder on external storage. A shared typeface is loaded
 * lazily from assets through the stored instance. For that reason getInstance and getTypeface only
 * work after onCreate has run.
 */
package com.ralbelor.shruti;

import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Application extends android.app.Application {
    /**
     * Set in onCreate and null until then. Anything reading it, getTypeface included, must run
     * after the application object was created.
     */
    private static Application instance;
    /**
     * Created on the first getTypeface call and then reused for every later call.
     */
    private static Typeface typeface;

    /**
     * Starts empty. Because it lives on the single application object, every screen that reaches
     * it through getInstance sees the same value.
     */
    public String printerAddress = "";

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that code running later in this method, and components created after
        // it, can reach the instance.
        instance = this;

        // Set up Crashlytics, always enabled
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        Fabric.with(this, crashlyticsKit);

        // Reads the stored username with an empty default. An empty or missing name leaves crash
        // reports without a user name.
        String userName = ContextUtil.getPrefsString(this, "com.ralbelor.shruti.Preferences.username",
                Constants.Prefs.PREFS_USERNAME, "");
        if (!TextUtils.isEmpty(userName)) {
            Crashlytics.setUserName(userName);
        }

        // initialize Universal Image Loader with default configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .build();
        // The loader singleton must be initialized before any image is displayed through it.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Copies the parent of the files folder (the app's data folder) into a folder on external
     * storage named with the version code; version 12 gives "Shruti-Backup-V12". The external app
     * folder, if present, goes into an "External-Backup" subfolder. Any IOException prints its
     * trace and skips recording the version.
     */
    private void backupFiles() {
        File filesDir = getFilesDir();
        // The parent can be null, and then nothing is copied at all.
        File dataDir = filesDir.getParentFile();

        if (dataDir != null) {
            File backupFolder = new File(Environment.getExternalStorageDirectory(), "Shruti-Backup-V"
                    + ActivityUtil.getVersionCode(this));
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }
            try {
                copyDirectoryOneLocationToAnotherLocation(dataDir, backupFolder);
                File androidFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/com.ralbelor.shruti");
                if (androidFolder.exists()) {
                    File androidBackupFolder = new File(backupFolder, "External-Backup");
                    if (!androidBackupFolder.exists()) {
                        androidBackupFolder.mkdirs();
                    }
                    copyDirectoryOneLocationToAnotherLocation(androidFolder, androidBackupFolder);
                }
                Log.i("backup", "finished");
                // Reached only after both copies finish without an IOException. It records the
                // version code under "backup_version" in the "backup" preferences.
                ContextUtil.setPrefsInt(this, "backup", "backup_version", ActivityUtil.getVersionCode(this));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recurses through directories, creating each target folder with a single-level mkdir before
     * copying its children. Regular files are copied byte for byte in 1024-byte chunks, and
     * FileOutputStream truncates any existing target file. The mkdir results are ignored, hence
     * the suppression; a folder that could not be made surfaces later as an IOException when a
     * file inside it is opened.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation)
            throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            // Each child name is joined to both the source and the target folder, so the copy
            // keeps the same tree shape.
            String[] children = sourceLocation.list();
            for (int i = 0; i < sourceLocation.listFiles().length; i++) {

                copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]), new File(
                        targetLocation, children[i]));
            }
        } else {

            // Both streams are closed also when opening the target, a read or a write fails.
            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Needs getInstance to be non-null, so call it only after onCreate. The font file is read from
     * assets on the first call only.
     */
    public static Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getInstance().getAssets(), "NotoSansOriyaGujarati.ttf");
        }
        return typeface;

    }
}
