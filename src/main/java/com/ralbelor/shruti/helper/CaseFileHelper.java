/*
 * Keeps upload files in an "Uploads" folder under the app's external files directory, created once
 * through a lazily built shared instance. Each file is named after the last path segment of its
 * URI, so URIs sharing that segment share one file. Stream openers try that external file first
 * and, on FileNotFoundException, log the URI details from getInfo to Crashlytics and retry with
 * the same name in internal storage. getFileSize follows the same order, external first, then
 * internal.
 */
package com.ralbelor.shruti.helper;

import android.content.Context;
import android.net.Uri;

import com.ralbelor.shruti.Application;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CaseFileHelper {
		
	/**
	 * Set once in the constructor and read by every path builder and by getInfo.
	 */
	private File root;
	private static CaseFileHelper instance;
	/**
	 * Lazy creation without synchronization, so the first call builds the folder and its marker
	 * file.
	 */
	public static CaseFileHelper getInstance() {
		if (instance==null) {
			instance = new CaseFileHelper();
		}
		
		return instance;
	}
	private CaseFileHelper() {
		File extDir = Application.getInstance().getExternalFilesDir(null);
		root = new File(extDir, "Uploads");
		root.mkdirs();
		
		try {
			// An empty ".nomedia" marker keeps media scanners out of the folder; failing to create
			// it is ignored.
			new File(root,".nomedia").createNewFile();
		} catch (IOException e) {}

	}
	
	private File buildFilenameFromId(String id) {
		return new File(root, id);
	}
	
	private File buildFilenameFromUri(Uri uri) {
		return buildFilenameFromId(uri.getLastPathSegment());
	}
	
	public File getFileFromUri(Uri uri) {
		File f = buildFilenameFromUri(uri);
		// Makes sure the parent directory exists before the caller opens the file.
		f.getParentFile().mkdirs();
		return f;
	}

	public OutputStream getOutputStream(Uri uri) throws FileNotFoundException {
		try {
			File f = getFileFromUri(uri);
		
			return new FileOutputStream(f);
		}
		catch (FileNotFoundException e) {
			//fall back to internal storage
			Crashlytics.logException(new RuntimeException("FileNotFoundException: " + getInstance().getInfo(uri)));
			// Internal files opened with MODE_PRIVATE overwrite any earlier content under the same
			// name.
			return Application.getInstance().openFileOutput(uri.getLastPathSegment(), Context.MODE_PRIVATE);
		}
	}
	
	public InputStream getInputStream(Uri uri) throws FileNotFoundException {
		try {
			File f = getFileFromUri(uri);
			return new FileInputStream(f);
		}
		catch (FileNotFoundException e) {
			//fall back to internal storage
			Crashlytics.logException(new RuntimeException("FileNotFoundException: " + getInstance().getInfo(uri)));
			return Application.getInstance().openFileInput(uri.getLastPathSegment());
		}
	}
	
	public File getInternalFileFromUri(Uri uri) {
		return new File(Application.getInstance().getFilesDir(), uri.getLastPathSegment());
	}
	
	/**
	 * Builds a diagnostic string; any exception is logged and whatever was built so far is
	 * returned.
	 */
	public String getInfo(Uri uri) {
		String info = "";
		try {
			if(uri != null) {
				info += "uri: " + uri.toString() + ", ";
				info += "file: " + getFileFromUri(uri).getPath() + ", ";
			} else {
				info += "uri: null, ";
			}
	
			info += "root: " + root.getAbsolutePath() + ", ";
			info += "externalDir: " + Application.getInstance().getExternalFilesDir(null);
		}
		catch(Exception e){
			Crashlytics.logException(e);
		}
		return info;
	}
	
	public long getFileSize(Uri uri) {
		File f = getFileFromUri(uri); 
		// If neither copy exists, File.length returns 0.
		if(f.exists()) {
			return f.length();
		} else {
			//fall back to internal storage
			return getInternalFileFromUri(uri).length();
		}
	}
}
