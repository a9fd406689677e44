package com.ralbelor.shruti.model;

import android.app.Activity;

/**
 * Holds the activity that started the current procedure, so that the runner can hand its result
 * back to it.
 */
public class CommonModelClass {
	private static CommonModelClass singletonObject;
	private Activity baseActivity;

	public static synchronized CommonModelClass getSingletonObject() {
		if (singletonObject == null) {
			singletonObject = new CommonModelClass();
		}
		return singletonObject;
	}

	public void setbaseActivity(Activity activity) {
		baseActivity = activity;
	}

	public Activity getbaseActivity() {
		return baseActivity;
	}
}
