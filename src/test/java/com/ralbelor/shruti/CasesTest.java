/*
 * Robolectric tests for Home's Uploads and View Cases tabs and for following up a case from the
 * portal. The tests seed upload rows through the app's content resolver and read the lists, badges
 * and dialogs the app builds from them. The portal WebView is shadowed so that the app's login
 * post is only recorded. The tests then replay that post against the stub server to get the real
 * page and its links. Those links are fed back to the app's WebViewClient to drive scanning, SMS,
 * logout, follow-ups and file downloads.
 */
package com.ralbelor.shruti;

import static com.ralbelor.shruti.TestSupport.PASSWORD;
import static com.ralbelor.shruti.TestSupport.USER;
import static com.ralbelor.shruti.TestSupport.app;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.activity.ProceduresListActivity;
import com.ralbelor.shruti.db.ClickDBHelper.UploadsSQLFormat;
import com.ralbelor.shruti.fragment.UploadLogFragment;
import com.ralbelor.shruti.fragment.UploadProgressFragment;
import com.ralbelor.shruti.helper.CaseFileHelper;
import com.ralbelor.shruti.model.Download;
import com.ralbelor.shruti.upload.UploadService;
import com.ralbelor.shruti.util.NetworkUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.CustomerServer;

/** Issue 7: Home's Uploads and View Cases tabs, and the follow-up of a case. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CasesTest.PostingWebView.class)
public class CasesTest {

    /** Robolectric's WebView, which also keeps what the app posts (it loads nothing). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * URL of the app's last postUrl call; it stays null until the app posts, which the offline
         * test checks.
         */
        String postedUrl;
        /**
         * Form body sent with postedUrl; portal() replays it to the stub server as the login.
         */
        byte[] postData;

        /**
         * Replaces the shadow's post, so nothing is loaded and only the last URL and body are
         * kept.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postData = data;
        }
    }

    /** Epoch seconds of noon on that day, in the default time zone. */
    private static long day(int year, int month, int date) {
        // Uses the default time zone, so the expected strings built with DateFormat in the tests
        // match what the app shows.
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including seconds and milliseconds, so only the given date
        // and 12:00 remain and the result is reproducible.
        c.clear();
        // Calendar months are zero-based, so a month of 5 becomes 4.
        c.set(year, month - 1, date, 12, 0);
        // The uploads table holds seconds, which is why the tests multiply by 1000 again to build
        // a Date.
        return c.getTimeInMillis() / 1000;
    }

    /** An uploads row as CreateUploadTask writes it (row, case file, ready), then left in the given state. */
    private static Uri row(String user, String questionnaire, String patient, long created, String status, int percent,
            String message) throws Exception {
        ContentValues v = new ContentValues();
        // The submitter shown in each progress row's "created" line, which the progress test
        // builds its expected text from.
        v.put("upload_submitter", "Asha Patel");
        v.put("questionnaire", questionnaire);
        v.put("patient_id", patient);
        v.put("username", user);
        v.put("upload_create_time", created);
        // After the insert alone the row has no case file and whatever status the provider gives a
        // new row; "60_writing" rows are left exactly like that.
        Uri uri = app().getContentResolver().insert(UploadsSQLFormat.CONTENT_URI, v);
        if (!status.equals("60_writing")) {
            // Writes 20000 bytes of case file for the row's Uri. With the row's percentage this
            // gives the size line, e.g. 40 percent shows as "8 / 20 KB".
            try (OutputStream out = CaseFileHelper.getInstance().getOutputStream(uri)) {
                out.write(new byte[20000]);
            }
            set(uri, "upload_status", "20_ready");
            v = new ContentValues();
            v.put("upload_status", status);
            v.put("upload_percentage", percent);
            v.put("message", message);
            // Only finished rows get an end time, one minute after creation. The progress test
            // expects that time after "Uploaded"; every other state gets 0.
            v.put("upload_end_time", status.equals("50_finished") ? created + 60 : 0);
            app().getContentResolver().update(uri, v, null, null);
        }
        return uri;
    }

    private static void set(Uri uri, String column, String value) {
        // Updates one column of whatever the Uri selects. Given the table's CONTENT_URI it changes
        // every row, as the badge test does.
        ContentValues v = new ContentValues();
        v.put(column, value);
        app().getContentResolver().update(uri, v, null, null);
    }

    private static String column(Uri uri, String column) {
        // Reads the one requested column of the row the Uri names, as a string.
        try (Cursor c = app().getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return c.getString(0);
        }
    }

    /** Shows Home's Uploads tab. */
    private static void uploadsTab(HomeActivity home) {
        ((TabWidget) home.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        // Runs the main looper's pending work so the tab's fragments and their views exist before
        // page() looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the shown page of this type of Home's Uploads tab. */
    private static View page(HomeActivity home, Class<? extends Fragment> type) {
        // The Uploads pages are child fragments of Home's fragments, so each top-level fragment's
        // child manager is searched. The result is null when no page of that type is attached.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(c)) {
                    return c.getView();
                }
            }
        }
        return null;
    }

    /** Answers the retry dialog that the tap showed with OK. */
    private static void confirmRetry() {
        // Checks that the latest dialog is the retry dialog before pressing OK, so a tap that
        // showed some other dialog fails here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.uploads_retry_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(HomeActivity home) {
        // The View Cases WebView, looked up inside its container view.
        return RunnerSupport.find(home.findViewById(R.id.view_cases_web_view_container), WebView.class, null);
    }

    private static PostingWebView web(HomeActivity home) {
        // The shadow is always a PostingWebView, because the class-level @Config installs it for
        // WebView.
        return Shadow.extract(webView(home));
    }

    /** The portal page that the app's post gets from the stub. */
    private static String portal(HomeActivity home) throws Exception {
        // The shadow loads nothing, so the test posts the recorded URL and form body itself. The
        // response must be 200, and its body is decoded as UTF-8.
        PostingWebView web = web(home);
        HttpURLConnection c = (HttpURLConnection) new URL(web.postedUrl).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(web.postData);
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /** The page's links that start with prefix. */
    private static List<String> links(String html, String prefix) {
        // Captures each href value quoted with either " or ', up to the next quote, keeping only
        // those that start with prefix, in page order.
        return Pattern.compile("href=[\"']([^\"']*)[\"']").matcher(html).results().map(m -> m.group(1))
                .filter(l -> l.startsWith(prefix)).collect(toList());
    }

    /** Lets the portal's WebView follow this link. */
    private static boolean follow(HomeActivity home, String url) {
        // True means the app's WebViewClient took over the link rather than letting the WebView
        // load it.
        return web(home).getWebViewClient().shouldOverrideUrlLoading(webView(home), url);
    }

    /** A Follow-up Visit for this patient, uploaded from Home's grid. */
    private static CustomerServer.Case uploadVisit(HomeActivity home, String patient) throws Exception {
        // Opens the Follow-up Visit tile from Home's grid, types the patient ID, begins the
        // procedure and uploads with the user's password. It returns the case the stub server
        // stored.
        ProcedureRunnerActivity pra = RunnerSupport.open(home, "Follow-up Visit");
        ((EditText) pra.findViewById(R.id.procedure_id_entry)).setText(patient);
        RunnerSupport.click(pra, R.id.procedure_begin);
        return RunnerSupport.upload(pra, PASSWORD);
    }

    @Test
    public void progressListsTheUsersUploadsAndRetriesAnUnfinishedOne() throws Exception {
        // RunnerSupport.home opens Home for the logged-in USER session.
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        TestSupport.setNetwork(true);
        long created = day(2024, 5, 3);
        // Of the four rows, only this failed row and the next finished row belong to USER and have
        // a case file. The writing row and the other user's row must stay out of the list, which
        // is why the count is 2.
        Uri failed = row(USER, "Follow-up Visit", "NC001", created, "30_error_delay", 40, "java.net.SocketTimeoutException");
        row(USER, "Patient Intake", "NC002", created, "50_finished", 100, null);
        row(USER, "Patient Intake", "NC003", created, "60_writing", 0, null);
        row("doctor002", "Patient Intake", "NC004", created, "30_error_delay", 0, null);
        uploadsTab(home);
        View progress = page(home, UploadProgressFragment.class);
        ListView list = progress.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // The failed row keeps its 40 percent, which also gives the "8 / 20 KB" in its text.
        assertEquals(40, ((ProgressBar) first.findViewById(R.id.upload_status_row_progress)).getProgress());
        // LONG date with SHORT time in the default locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        String made = "Asha Patel - created " + df.format(new Date(created * 1000)) + "\n";
        assertEquals("Follow-up Visit\nPatient ID: NC001\n" + made + "java.net.SocketTimeoutException\n8 / 20 KB",
                text(first, R.id.upload_status_row_time));
        assertEquals("Patient Intake\nPatient ID: NC002\n" + made + "Uploaded " + df.format(new Date((created + 60) * 1000)),
                text(second, R.id.upload_status_row_time));
        TextView network = progress.findViewById(R.id.upload_status_network_status);
        assertEquals(app().getString(R.string.uploads_online), network.getText().toString());

        // The upload start is read once before the taps. After the retry it must be non-null.
        RunnerSupport.uploadStart();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the finished row must show no dialog, so the latest dialog is still the one seen
        // before the tap.
        list.performItemClick(second, 1, 0);
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        list.performItemClick(first, 0, 0);
        confirmRetry();
        // OK puts the failed row back to "20_ready".
        assertEquals("20_ready", column(failed, "upload_status"));
        assertNotNull(RunnerSupport.uploadStart());
        // After the retry the row's text shows the retry message in place of the exception.
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.upload_status_row_time)
                .contains("\n" + app().getString(R.string.uploads_retry_message) + "\n"));

        TestSupport.setNetwork(false);
        // With the network off, the connectivity broadcast must turn the label to offline; idle()
        // delivers it on the main looper.
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.uploads_offline), network.getText().toString());
    }

    @Test
    public void recreatedHomeClosesTheOldUploadsCursorAndItsViewCasesRetryStillLoads() throws Exception {
        // Built with an ActivityController rather than RunnerSupport.home so that the same Home
        // can be recreated.
        Bundle session = TestSupport.loggedIn(USER, PASSWORD);
        TestSupport.setNetwork(true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app(), HomeActivity.class).putExtras(session)).setup();
        uploadsTab(controller.get());
        ListView list = page(controller.get(), UploadProgressFragment.class).findViewById(R.id.list);
        // The cursor behind the first instance's list, kept so the test can check that recreating
        // Home closes it.
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        // recreate() destroys the old Home and returns the new instance.
        HomeActivity home = controller.recreate().get();
        assertTrue(shown.isClosed());

        // Reports a connect error for the page the new Home posted, as a failed load would. The
        // retry button is then clicked to reload.
        web(home).getWebViewClient().onReceivedError(webView(home), WebViewClient.ERROR_CONNECT, "refused", web(home).postedUrl);
        // Cleared so that only the post made by the retry can set it.
        web(home).postedUrl = null;
        home.findViewById(R.id.view_cases_retry_button).performClick();
        // The retry must post the login again to the stub's mobileLogin path.
        assertEquals(TestSupport.server().getBaseUrl() + "a/home/mobileLogin", web(home).postedUrl);
    }

    @Test
    public void logGroupsUploadsByMonthAndDayAndRetriesAPendingOne() throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        TestSupport.setNetwork(true);
        // Five rows over two months. The writing row is never counted, a ready, stopped or delayed
        // row counts as pending, and a finished row counts as uploaded.
        row(USER, "Patient Intake", "NC001", day(2024, 5, 3), "50_finished", 100, null);
        Uri stopped = row(USER, "Follow-up Visit", "NC002", day(2024, 5, 3), "40_error_stop", 60, "Not found");
        row(USER, "Patient Intake", "NC003", day(2024, 5, 20), "50_finished", 100, null);
        row(USER, "Patient Intake", "NC004", day(2024, 6, 1), "20_ready", 0, null);
        row(USER, "Patient Intake", "NC005", day(2024, 6, 1), "60_writing", 0, null);
        uploadsTab(home);
        home.findViewById(R.id.upload_status_log).performClick();
        ExpandableListView log = page(home, UploadLogFragment.class).findViewById(R.id.list);
        ExpandableListAdapter months = log.getExpandableListAdapter();
        // "pending/uploaded" of each month and of each day under it (a nested list per day)
        Map<String, String> shown = new HashMap<>();
        Map<String, ExpandableListView> days = new HashMap<>();
        for (int g = 0; g < months.getGroupCount(); g++) {
            // Headers are read with the list as parent and no view to reuse.
            View header = months.getGroupView(g, false, null, log);
            shown.put(text(header, R.id.upload_list_group_date),
                    text(header, R.id.upload_list_group_pending) + "/" + text(header, R.id.upload_list_group_uploaded));
            for (int c = 0; c < months.getChildrenCount(g); c++) {
                // Each child of a month is itself an ExpandableListView with one group: the day
                // header and its pending uploads.
                ExpandableListView dayList = (ExpandableListView) months.getChildView(g, c, false, null, log);
                View dayHeader = dayList.getExpandableListAdapter().getGroupView(0, false, null, dayList);
                String date = text(dayHeader, R.id.upload_list_sub_group_date);
                shown.put(date, text(dayHeader, R.id.upload_list_sub_group_pending) + "/"
                        + text(dayHeader, R.id.upload_list_sub_group_uploaded));
                days.put(date, dayList);
            }
        }
        // Keys are unpadded year-month and year-month-day strings. The two finished rows of the
        // first day and the ready row of the second month fix the counts.
        assertEquals(Map.of("2024-5", "1/2", "2024-5-3", "1/1", "2024-5-20", "0/1", "2024-6", "1/0", "2024-6-1", "1/0"), shown);

        // under a day only its pending uploads; tapping one offers the retry
        ExpandableListView may3 = days.get("2024-5-3");
        assertEquals(1, may3.getExpandableListAdapter().getChildrenCount(0));
        View pending = may3.getExpandableListAdapter().getChildView(0, 0, true, null, may3);
        // A pending row is labelled by the upload's uuid column.
        assertEquals(column(stopped, "uuid"), text(pending, R.id.upload_status_row_filename));
        // Expanding puts the day header at flat position 0 and the first pending child at 1, which
        // is the position tapped next.
        may3.expandGroup(0);
        RunnerSupport.uploadStart();
        // The tap must open the retry dialog; OK then sets the stopped row back to "20_ready" and
        // starts an upload.
        may3.performItemClick(pending, 1, 0);
        confirmRetry();
        assertEquals("20_ready", column(stopped, "upload_status"));
        assertNotNull(RunnerSupport.uploadStart());
    }

    private static String text(View root, int id) {
        // Reads the text of the TextView with this id under root; the cast fails if the id is not
        // a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadsBadgeFollowsTheServicesUpdateAndTabSwitchRefreshesTheLog() throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        // The badge is the notification view on the Uploads tab's indicator.
        TextView badge = ((TabWidget) home.findViewById(android.R.id.tabs)).getChildTabViewAt(1).findViewById(R.id.notification);
        // Rows are created now, so all four fall in one month, which gives one log group below.
        long now = System.currentTimeMillis() / 1000;
        row(USER, "Patient Intake", "NC001", now, "40_error_stop", 10, "Not found");
        row(USER, "Patient Intake", "NC002", now, "60_writing", 0, null);
        row(USER, "Patient Intake", "NC003", now, "50_finished", 100, null);
        row("doctor002", "Patient Intake", "NC004", now, "40_error_stop", 0, null);
        // Inserting rows alone does not show the badge; it waits for the service's update.
        assertEquals(View.GONE, badge.getVisibility());
        // the upload service, with nothing left to send, tells Home
        Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // With these four rows the badge shows 2.
        assertEquals("2", badge.getText().toString());
        set(UploadsSQLFormat.CONTENT_URI, "upload_status", "50_finished");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(UploadService.UPDATE_HOME));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());

        ExpandableListView log = page(home, UploadLogFragment.class).findViewById(R.id.list);
        // The log is not refreshed by the broadcast: it stays empty until the tab is shown again,
        // and then has the one month.
        assertEquals(0, log.getExpandableListAdapter().getGroupCount());
        uploadsTab(home);
        assertEquals(1, log.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void viewCasesLogsTheUserIntoThePortalThatListsTheirCasesAndRetriesWhenOffline() throws Exception {
        CustomerServer server = TestSupport.server();
        // Offline before Home opens, so View Cases shows no-connectivity and a retry button, and
        // posts nothing.
        TestSupport.setNetwork(false);
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        TextView label = home.findViewById(R.id.view_cases_loading_label);
        assertEquals(app().getString(R.string.view_cases_no_connectivity), label.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_cases_retry_button).getVisibility());
        assertNull(web(home).postedUrl);

        TestSupport.setNetwork(true);
        home.findViewById(R.id.view_cases_retry_button).performClick();
        assertEquals(app().getString(R.string.view_cases_loading_wait), label.getText().toString());
        assertEquals(server.getBaseUrl() + "a/home/mobileLogin", web(home).postedUrl);
        // The login is posted as a form with email and password fields, in that order.
        assertEquals("email=" + USER + "&password=" + PASSWORD, new String(web(home).postData, UTF_8));

        CustomerServer.Case mine = uploadVisit(home, "NC002");
        // The portal is fetched after the upload, so it must list the new case.
        String page = portal(home);
        assertTrue(page.contains("ralbelor:///followup/" + mine.id + "/NC002"));
        // all of the user's cases and no others
        assertEquals(server.getCases().stream().filter(c -> c.username.equals(USER)).map(c -> String.valueOf(c.id)).collect(toSet()),
                links(page, "ralbelor:///followup/").stream().map(l -> l.split("/")[4]).collect(toSet()));
    }

    @Test
    public void followUpLinkOpensTheListWhoseTileRunsTheFollowUpOfThatCase() throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        TestSupport.setNetwork(true);
        CustomerServer.Case first = uploadVisit(home, "NC001");
        String link = "ralbelor:///followup/" + first.id + "/NC001";
        assertTrue(links(portal(home), link).contains(link));
        // Earlier starts are dropped so that started() sees only the activities the link opens.
        shadowOf(home).clearNextStartedActivities();
        assertTrue(follow(home, link));
        ProceduresListActivity list = RunnerSupport.started(home, ProceduresListActivity.class);
        ((View) RunnerSupport.find(list.findViewById(R.id.container), TextView.class, "Follow-up Visit").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProcedureRunnerActivity pra = RunnerSupport.started(home, ProcedureRunnerActivity.class);
        // The patient ID from the link is filled in for the runner.
        assertEquals("NC001", ((EditText) pra.findViewById(R.id.procedure_id_entry)).getText().toString());
        RunnerSupport.click(pra, R.id.procedure_begin);
        JSONObject answers = new JSONObject(RunnerSupport.upload(pra, PASSWORD).answers());
        // The follow-up's answers link to the followed case through main_case.
        assertEquals(String.valueOf(first.id), answers.getString("main_case"));
        assertEquals("NC001", answers.getString("patient_id"));
        // Starting the runner finishes the list opened for the link.
        assertTrue(list.isFinishing());
    }

    /** Installs an outside app whose activity (class name) takes the filter's intents. */
    private static void install(String activity, IntentFilter filter) {
        // The package is the class name up to its last dot.
        ComponentName c = new ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
        // Implicit activity starts resolve only filters with CATEGORY_DEFAULT, so it is added
        // before the filter is registered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** Follows the portal's scan link with a barcode scanner installed, which reads this text. */
    private static void scan(HomeActivity home, String link, String text) {
        install("com.google.zxing.client.android.CaptureActivity", new IntentFilter("com.google.zxing.client.android.SCAN"));
        shadowOf(home).clearNextStartedActivities();
        assertTrue(follow(home, link));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
        // Delivers OK with the scanned text in SCAN_RESULT, as a scanner app returns it.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void portalLinksScanTextAndLogOut() throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        String page = portal(home);
        // The portal page defines the JavaScript object that the app calls with scanned text.
        assertTrue(page.contains("mobileInterface = { updateSearchBox: function(text)"));
        scan(home, links(page, "ralbelor:///scan_qrcode").get(0), "NC'001");
        // The apostrophe in the scanned text is escaped with a backslash, so the JavaScript string
        // literal stays closed.
        assertEquals("javascript:mobileInterface.updateSearchBox('NC\\'001')", web(home).getLastLoadedUrl());

        assertTrue(follow(home, links(page, "ralbelor:///sms/").get(0)));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The data string is encoded, so it is decoded before comparing.
        assertEquals("sms:+15550100", Uri.decode(started.getDataString()));
        Object sms = web(home).getJavascriptInterface("smsInterface");
        // The SMS bridge is added as a JavaScript interface. Its sendSMS must carry
        // @JavascriptInterface, since the WebView exposes only annotated methods to the page.
        Method send = sms.getClass().getDeclaredMethod("sendSMS", String.class, String.class);
        assertTrue(send.isAnnotationPresent(JavascriptInterface.class));
        // setAccessible lets the test call the method even when the bridge class is not public.
        send.setAccessible(true);
        send.invoke(sms, "+15550100", "Case 7 needs a visit");
        started = shadowOf(home).getNextStartedActivity();
        assertEquals("sms:+15550100", Uri.decode(started.getDataString()));
        assertEquals("Case 7 needs a visit", started.getStringExtra("sms_body"));
        // on a device with no messaging app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(home, links(page, "ralbelor:///sms/").get(0)));
        assertEquals("This feature is not available on your device", ShadowToast.getTextOfLatestToast());

        // The logout link finishes Home.
        assertTrue(follow(home, links(page, "ralbelor:///logout").get(0)));
        assertTrue(home.isFinishing());
    }

    @Test
    public void recreatedHomeStillReachesItsShownPages() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app(), HomeActivity.class).putExtras(TestSupport.loggedIn(USER, PASSWORD))).setup();
        // Only the recreated instance is used, so both checks need its newly attached fragments.
        HomeActivity home = controller.recreate().get();
        // a scan result goes to the View Cases page that is shown
        scan(home, "ralbelor:///scan_qrcode", "NC001");
        assertEquals("javascript:mobileInterface.updateSearchBox('NC001')", web(home).getLastLoadedUrl());
        // and a tab switch refreshes the Uploads pages that are shown
        row(USER, "Patient Intake", "NC001", day(2024, 5, 3), "30_error_delay", 0, null);
        // The tab switch refreshes the log, so the one delayed row gives one month group.
        uploadsTab(home);
        assertEquals(1, ((ExpandableListView) page(home, UploadLogFragment.class).findViewById(R.id.list))
                .getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void portalFileIsFetchedWithTheLoginIntoTheCacheAndOpenedFromThereNextTime() throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        TestSupport.setNetwork(true);
        CustomerServer.Case mine = uploadVisit(home, "NC002");
        // The stub serves each stored case entry under the case's id.
        String url = TestSupport.server().getBaseUrl() + "a/cases/" + mine.id + "/answers.json";
        assertTrue(links(portal(home), url).contains(url));
        // A viewer for JSON file Uris, which the app's download must be able to open.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW, "application/json");
        view.addDataScheme("file");
        install("org.example.viewer.ViewerActivity", view);

        shadowOf(home).clearNextStartedActivities();
        // Empty user agent, the response's disposition and type, and content length 0. The file is
        // fetched in the background, hence waitFor.
        web(home).getDownloadListener().onDownloadStart(url, "", "attachment; filename=\"answers.json\"", "application/json", 0);
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("application/json", opened.getType());
        File file = new File(opened.getData().getPath());
        // The file is saved in "Download Cache" under the external cache dir. Its bytes must equal
        // the entry the upload stored.
        assertEquals(new File(home.getExternalCacheDir(), "Download Cache"), file.getParentFile());
        assertArrayEquals(mine.entries.get("answers.json"), Files.readAllBytes(file.toPath()));

        // The same URL again must open the cached file at once, with no wait, at the same Uri.
        web(home).getDownloadListener().onDownloadStart(url, "", "attachment; filename=\"answers.json\"", "application/json", 0);
        assertEquals(opened.getData(), shadowOf(home).getNextStartedActivity().getData()); // at once, from the cache
    }

    @Test
    public void fileSentWithoutALengthIsDownloadedWhole() throws Exception {
        byte[] body = "{\"patient_id\": \"NC002\"}".getBytes(UTF_8);
        HttpServer chunked = TestSupport.localServer(ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // With HttpServer, a length of 0 sends the body chunked.
            ex.sendResponseHeaders(200, 0); // chunked, no Content-Length
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            Download download = new Download(new HttpGet("http://127.0.0.1:" + chunked.getAddress().getPort() + "/answers.json"),
                    app().getExternalCacheDir());
            download.start(NetworkUtil.httpClient(app()));
            // One step returns 100 and finishes the download even though no length was known.
            assertEquals(100, download.step());
            assertTrue(download.isFinished());
            assertArrayEquals(body, Files.readAllBytes(download.getFile().toPath()));
        } finally {
            // Stops the local server at once even when an assertion fails.
            chunked.stop(0);
        }
    }

    @Test
    public void uploadFileStaysWhenADeleteMatchesNoRow() throws Exception {
        // Checks through TestSupport, by the patient_id column, that a delete selecting no row
        // leaves this ready row's case file on disk.
        TestSupport.assertFileOutlivesADeleteOfNoRow(row(USER, "Follow-up Visit", "NC003", day(2026, 3, 1), "20_ready", 0, null),
                "patient_id");
    }

    @Test
    public void downloadGivenNoFileIsSavedInTheCache() throws Exception {
        // Given only a Uri, the download picks its own file in the cache.
        Download download = new Download(Uri.parse(TestSupport.server().getBaseUrl() + "files/readme.txt"));
        download.start(NetworkUtil.httpClient(app()));
        download.step();
        // The result must equal the stub server's data file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/readme.txt").toPath()),
                Files.readAllBytes(download.getFile().toPath()));
        // Deletes the downloaded file once it has been compared.
        download.getFile().delete();
    }
}
