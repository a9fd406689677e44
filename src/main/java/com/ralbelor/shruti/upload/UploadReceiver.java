package com.ralbelor.shruti.upload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ralbelor.shruti.sync.QuestionnaireSyncHelper;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.NetworkUtil;

/**
 * Receives upload events and starts the upload service, or cancels the upload
 * alarm when the device is deactivated or all uploads are done.
 *
 * On boot the alarm is set again through {@link QuestionnaireSyncHelper#setAlarm()}.
 */
public class UploadReceiver extends BroadcastReceiver {
	private static final String TAG = "UploadReceiver";

	/**
	 * AlarmManager.cancel only removes an alarm whose PendingIntent matches this one: the same
	 * component, action and request code 0: those of ActivityUtil.resetAlarm.
	 */
	private PendingIntent getPendingIntent(Context context) {
		Intent alarmIntent = new Intent(context, UploadReceiver.class);
		alarmIntent.setAction(ActivityUtil.INTENT_ACTION_RETRY_UPLOAD);

		return PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
	}

	/*
	 * check for network activity. if network not available, sets new alarm.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		Log.d(TAG, "Received action = " + action);

		// Alarms do not survive a reboot, so boot registers the alarm again and then falls through
		// to try an upload at once.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			QuestionnaireSyncHelper.setAlarm();
		}

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)
				|| ActivityUtil.INTENT_ACTION_RETRY_UPLOAD.equals(action)
				|| ActivityUtil.INTENT_ACTION_UPLOAD.equals(action)) {

			if (NetworkUtil.hasNetConnectivity(context)) {
				Intent uploadIntent = new Intent(context, UploadService.class);
				// From Android O a background start must be a foreground service; UploadService
				// calls startForeground in onCreate to meet that.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(uploadIntent);
				} else {
					context.startService(uploadIntent);
				}
			} else {
				// With no network the service is not started; the alarm is rescheduled instead.
				ActivityUtil.resetAlarm(context);
			}
		} else if (ActivityUtil.INTENT_ACTION_DEVICE_DEACTIVATED.equals(action)
				|| ActivityUtil.INTENT_ACTION_ALL_UPLOADS_COMPLETED.equals(action)) {
			// Deactivation and completion both stop the periodic upload alarm.
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(getPendingIntent(context));
		}
	}
}
