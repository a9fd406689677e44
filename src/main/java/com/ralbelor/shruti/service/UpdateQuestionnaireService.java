/*
 * IntentService that requests the account's users, questionnaires and resources from the customer
 * server. It sends the device key and the username and password stored in preferences, then hands
 * a response carrying code 200 to QuestionnaireSyncHelper.save. When save reports no error, it
 * posts a "Questionnaires have been updated" notification. On Android O and later it promotes
 * itself to the foreground in onCreate. QuestionnaireSyncHelper.checkToSyncQuestionnaire starts it
 * with startForegroundService on those versions, and that call expects startForeground soon after
 * start. Every exception in a run is logged to Crashlytics and swallowed.
 */
package com.ralbelor.shruti.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.net.JSONRequest;
import com.ralbelor.shruti.sync.QuestionnaireSyncHelper;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateQuestionnaireService extends IntentService
{

    public UpdateQuestionnaireService() {
        super("UpdateQuestionnaireService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Calling startForeground in onCreate makes it happen before the network work in
        // onHandleIntent. On O and later this meets the deadline that startForegroundService sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    /**
     * The channel id is the package name, so each onCreate re-registers the same channel.
     * Registering an existing channel again leaves it in place rather than adding a second one.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundNotification() {

        // Create a channel.
        String channelId = getPackageName();
        CharSequence channelName = "Upload service";

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_noti)
                .setContentTitle("Uploading...")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE);

        Notification notification = builder.build();
        // startForeground rejects an id of 0, so a fixed non-zero id is used. The notification
        // stays for as long as the service runs in the foreground.
        startForeground(2, notification);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        try {
            // The device key is derived from the customer id, so both must already be available in
            // this context.
            String deviceUUID = ActivityUtil.getDeviceId(this, ActivityUtil.getCustomerId(this));

            // Endpoint = customer base URL with the config_authPath string resource appended as a
            // path segment.
            Uri questionnaireUri = Uri.withAppendedPath(Uri.parse(ActivityUtil.getCustomerUrl(this)),
                    getString(R.string.config_authPath));

            // Missing credentials fall back to empty strings and are still sent. The server's
            // reply then decides the outcome.
            String username = ContextUtil.getPrefsString(this, "com.ralbelor.shruti.Preferences.username",
                    "prefs_username", "");
            String password = ContextUtil.getPrefsString(this, "com.ralbelor.shruti.Preferences.password",
                    "prefs_password", "");

            ArrayList<NameValuePair> reqArray = new ArrayList<>();
            reqArray.add(new BasicNameValuePair("key", deviceUUID));
            reqArray.add(new BasicNameValuePair("username", username));
            reqArray.add(new BasicNameValuePair("password", password));
            reqArray.add(new BasicNameValuePair("org_identifier", ""));
            reqArray.add(new BasicNameValuePair("format_version", "3"));
            reqArray.add(new BasicNameValuePair("compressed", "true"));

            JSONRequest req = new JSONRequest(questionnaireUri, reqArray);
            JSONRequest.Response response = req.go(this);
            // A missing JSON body, or any code other than 200, ends the run without saving or
            // notifying. A missing code counts as 0. A response that save rejects is not notified.
            if (response.json == null || response.json.optInt("code", 0) != 200) return;
            
            // save returns the same response on success. It returns a new Response built from an
            // error message when parsing fails, so only a successful parse leads to the
            // notification.
            if (QuestionnaireSyncHelper.save(response).error == null) showNoti();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void showNoti() {
        try {
            Notification noti = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(
                            "Questionnaires have been updated"
                    ))
                    .setContentText("Questionnaires have been updated")
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.icon_noti)
                    .build();

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The id is built from the low 32 bits of the current time, made positive. Each update
            // therefore posts a separate notification instead of replacing the previous one.
            manager.notify(Math.abs((int) System.currentTimeMillis()), noti);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
