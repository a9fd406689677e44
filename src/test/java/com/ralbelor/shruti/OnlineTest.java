/*
 * Robolectric tests that drive the app's online features against a stub HTTP server from
 * TestSupport. They cover storing the customer ID and its URL, logging in with the sync into the
 * local database, the password-reset dialogs, Home's update prompt, the daily background
 * questionnaire update with its alarm, and JSONRequest's handling of errors and split UTF-8 text.
 * The private helpers read state back for the assertions: raw SQL rows, the Create-case grid
 * titles, the newest dialogs, started services and notifications. Tests that change the server's
 * latest version or questionnaires put the default back in a finally block, so a failed assertion
 * does not leave the change behind.
 */
package com.ralbelor.shruti;

import static com.ralbelor.shruti.TestSupport.EMAIL;
import static com.ralbelor.shruti.TestSupport.PASSWORD;
import static com.ralbelor.shruti.TestSupport.USER;
import static com.ralbelor.shruti.TestSupport.app;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ralbelor.shruti.activity.CustomerIdActivity;
import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.LoginActivity;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.net.JSONRequest;
import com.ralbelor.shruti.service.UpdateQuestionnaireService;
import com.ralbelor.shruti.sync.QuestionnaireSyncHelper;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CustomerServer;

/** Issue 3: the customer ID, the online login and the procedure sync against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /** The rows of a query on the app's database, each as "col|col|...". */
    private static List<String> rows(String sql) {
        // Each row becomes one string with its columns joined by '|', so a two-column row comes
        // out as "10|North Clinic (NC)". Rows stay in the order the SQL returns them, which is why
        // every caller adds ORDER BY.
        List<String> out = new ArrayList<>();
        // Try-with-resources closes the cursor even if a getString call throws partway through the
        // rows.
        try (Cursor c = ClickDBHelper.getInstance(app()).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // String.valueOf turns a NULL first column into "null" instead of throwing; the
                // appended columns render NULL the same way through StringBuilder.
                StringBuilder b = new StringBuilder(String.valueOf(c.getString(0)));
                for (int i = 1; i < c.getColumnCount(); i++) {
                    b.append('|').append(c.getString(i));
                }
                out.add(b.toString());
            }
        }
        return out;
    }

    /** The titles of the Create-case grid, row by row. */
    private static List<String> grid(HomeActivity home) {
        // Each child of the container is one grid row with up to three title slots, and titles are
        // collected row by row, left to right.
        List<String> titles = new ArrayList<>();
        LinearLayout container = home.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            for (int id : new int[] {R.id.icon_title_1, R.id.icon_title_2, R.id.icon_title_3}) {
                CharSequence t = ((TextView) container.getChildAt(i).findViewById(id)).getText();
                // An empty title marks an unused slot, such as the last cells of a row that is not
                // full, so it is skipped rather than listed as "".
                if (t.length() > 0) {
                    titles.add(t.toString());
                }
            }
        }
        return titles;
    }

    private static LoginActivity login(String name, String password) {
        // setup() takes the activity through create, start and resume before the fields are
        // filled. The method returns right after the click, so callers must wait for finishing or
        // for a dialog themselves.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Waits for a message dialog (no progress dialog) other than the given one. */
    private static AlertDialog popupAfter(AlertDialog before) throws InterruptedException {
        // ProgressDialog extends AlertDialog, so it is excluded here. Otherwise the progress shown
        // during a request would satisfy the wait. Passing null accepts any message dialog;
        // passing the previous one skips it, because getLatestAlertDialog keeps returning it until
        // a newer dialog appears.
        TestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && !(d instanceof ProgressDialog);
        });
        // Reads the latest dialog again after the wait; this is the dialog the condition matched
        // unless yet another one appeared in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog updateDialog() {
        // Scans every shown dialog, not only the latest, and keeps only those still showing whose
        // title equals the update_available string. It returns null when none matches, which the
        // no-update test relies on.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && app().getString(R.string.update_available).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The last start of UpdateQuestionnaireService among the services started since the last call, or null. */
    private static Intent startedUpdateService() {
        Intent found = null;
        // getNextStartedService removes each intent it returns, so this loop drains every service
        // started since the previous call and keeps the last matching one. A second call therefore
        // returns null unless the service was started again in between.
        for (Intent i; (i = shadowOf((Application) app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(UpdateQuestionnaireService.class.getName())) {
                found = i;
            }
        }
        return found;
    }

    /** Waits until UpdateQuestionnaireService has shown that the questionnaires were updated. */
    private static void waitForUpdatedNotification() throws InterruptedException {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until some notification's content text matches. String.valueOf makes a
        // notification without content text compare as "null" instead of throwing.
        TestSupport.waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if ("Questionnaires have been updated".equals(String.valueOf(shadowOf(n).getContentText()))) {
                    return true;
                }
            }
            return false;
        });
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void customerIdFromLoginsKeyIconIsStoredWithItsUrl() throws Exception {
        // Starting the stub server supplies the port that is typed in as the customer ID below.
        CustomerServer server = TestSupport.server();
        ActivityUtil.forgetAuth(app());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The key icon on the login screen must start CustomerIdActivity. That intent is then used
        // to build the screen, as the system would.
        login.findViewById(R.id.action_bar_right_icon).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CustomerIdActivity.class.getName(), next.getComponent().getClassName());
        CustomerIdActivity screen = Robolectric.buildActivity(CustomerIdActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.customer_id_edittext)).setText("127.0.0.1:" + server.getPort());
        screen.findViewById(R.id.dev_key_button).performClick();
        // The ID is accepted asynchronously, so the test waits for the screen to finish before it
        // reads what was stored.
        TestSupport.waitFor(screen::isFinishing);
        assertEquals("127.0.0.1:" + server.getPort(), ActivityUtil.getCustomerId(app()));
        // Besides the typed host:port, the base URL derived from it must be stored and must equal
        // the stub server's own base URL.
        assertEquals(server.getBaseUrl(), ActivityUtil.getCustomerUrl(app()));
    }

    @Test
    public void blankCustomerIdStaysAndUnchangedOneCloses() throws Exception {
        TestSupport.server();
        CustomerIdActivity screen = Robolectric.buildActivity(CustomerIdActivity.class).setup().get();
        EditText id = screen.findViewById(R.id.customer_id_edittext);
        // The field opens holding the stored customer ID, which is kept here to type back in
        // later.
        String stored = id.getText().toString();
        // Whitespace alone counts as blank: the invalid_key toast is shown and the screen stays
        // open.
        id.setText("  ");
        screen.findViewById(R.id.dev_key_button).performClick();
        assertEquals(app().getString(R.string.invalid_key), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Re-entering the stored ID unchanged closes the screen at once, without waiting for any
        // request, and leaves the stored ID as it was.
        id.setText(stored);
        screen.findViewById(R.id.dev_key_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(stored, ActivityUtil.getCustomerId(app()));
    }

    @Test
    public void onlineLoginByEmailSyncsAndOpensHomeWithTheUsersProcedures() throws Exception {
        TestSupport.server();
        // The login uses the e-mail address rather than the user name and waits until the login
        // screen finishes after its sync.
        LoginActivity login = login(EMAIL, PASSWORD);
        TestSupport.waitFor(login::isFinishing);
        // The sync writes every user, group membership and facility the server sends. The facility
        // query checks only user 1's two facilities.
        assertEquals(Arrays.asList("1|nurse001|Asha Patel", "2|doctor002|Ravi Kumar", "3|audio003|Lena Das"),
                rows("SELECT _id, username, name FROM user ORDER BY _id"));
        assertEquals(Arrays.asList("1|1", "2|1", "2|2", "3|2"), rows("SELECT user_id, group_id FROM user_group ORDER BY 1, 2"));
        assertEquals(Arrays.asList("10|North Clinic (NC)", "11|South Clinic (SC)"),
                rows("SELECT facility_id, facility_name FROM user_facility WHERE user_id = 1 ORDER BY 1"));
        // the rows carry the user's name, which the grid reads, not the e-mail address typed in
        assertEquals(Arrays.asList("101|Patient Intake|nurse001", "103|Follow-up Visit|nurse001"),
                rows("SELECT _id, title, username FROM procedures ORDER BY _id"));
        // Resource rows keep the server's order and duplicates: two videos and two audio files
        // appear twice each.
        assertEquals(Arrays.asList("PDF", "Image", "Video", "Video", "Audio", "Audio", "misc."),
                rows("SELECT category FROM resources ORDER BY _id"));
        // The sync also stores a device public key in PEM form in the preferences.
        assertTrue(ContextUtil.getPrefsString(app(), "com.ralbelor.shruti.Preferences", "device_public_key")
                .startsWith("-----BEGIN PUBLIC KEY-----"));
        // The users table records the name exactly as typed at login, here the e-mail address.
        assertEquals(Arrays.asList(EMAIL), rows("SELECT user_name FROM users"));

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Only the procedures stored for this user appear in the grid, in the order shown.
        assertEquals(Arrays.asList("Follow-up Visit", "Patient Intake"), grid(home));
        // settle lets pending background work finish before the test ends.
        TestSupport.settle();
    }

    @Test
    public void wrongPasswordOnlineOffersAResetThatTheServerRecords() throws Exception {
        CustomerServer server = TestSupport.server();
        login(USER, "wrong");
        // The server's message for a wrong password is shown in a dialog whose positive button
        // retries and whose negative button requests a reset.
        AlertDialog dialog = popupAfter(null);
        assertEquals("Incorrect Password", shadowOf(dialog).getMessage().toString());
        assertEquals(app().getString(R.string.login_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The count is taken before the click so that only resets recorded from here on are
        // compared.
        int resets = server.getPasswordResets().size();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog success = popupAfter(dialog);
        // Exactly one reset, for USER, must reach the server, and the app then shows the
        // pass_success_content message.
        assertEquals(Arrays.asList(USER), server.getPasswordResets().subList(resets, server.getPasswordResets().size()));
        assertEquals(app().getString(R.string.pass_success_content), shadowOf(success).getMessage().toString());

        // a reset that cannot reach the server says so
        login(USER, "wrong");
        AlertDialog again = popupAfter(success);
        // The server becomes unreachable only after the wrong-password dialog is up, so the login
        // itself reaches the server while the reset cannot.
        TestSupport.serverUnreachable();
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shadowOf(popupAfter(again)).getMessage().toString().contains("ConnectException"));
    }

    @Test
    public void loginThatCannotReachTheServerFailsAndStoresNoUser() throws Exception {
        // Syncs while the server is still reachable, then cuts it off before the login.
        TestSupport.sync(USER, PASSWORD);
        TestSupport.serverUnreachable();
        LoginActivity login = login(USER, PASSWORD);
        AlertDialog error = popupAfter(null);
        assertEquals(app().getString(R.string.sync_error), shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().contains("ConnectException"));
        assertFalse(login.isFinishing());
        // A failed online login must write no row into users and must leave the login screen open.
        assertEquals(Arrays.asList(), rows("SELECT user_name FROM users"));
    }

    @Test
    public void homeOnOpenSyncsAgainAndOffersANewerVersion() throws Exception {
        CustomerServer server = TestSupport.server();
        Intent intent = new Intent(app(), HomeActivity.class).putExtras(TestSupport.loggedIn(USER, PASSWORD));
        // Deleting all procedures first means a two-tile grid can appear only if Home syncs again
        // when it opens.
        app().getContentResolver().delete(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, null, null);
        // 1.0.1 is set so that Home offers an update; the finally block puts 1.0.0 back.
        server.setLatestVersion("1.0.1");
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
            // The grid refill and the update dialog arrive independently, so the test waits for
            // both conditions together.
            TestSupport.waitFor(() -> grid(home).size() == 2 && updateDialog() != null);
            assertEquals(app().getString(R.string.update_app_message, app().getString(R.string.app_name), "1.0.1"),
                    shadowOf(updateDialog()).getMessage().toString());
            TestSupport.settle();
        } finally {
            server.setLatestVersion("1.0.0");
        }
    }

    @Test
    public void homeOffersNoUpdateWhenTheServersVersionIsNotAbove() throws Exception {
        CustomerServer server = TestSupport.server();
        Intent intent = new Intent(app(), HomeActivity.class).putExtras(TestSupport.loggedIn(USER, PASSWORD));
        // 0.9.9 is below the app's version, so after everything settles no update dialog may be
        // showing.
        server.setLatestVersion("0.9.9");
        try {
            Robolectric.buildActivity(HomeActivity.class, intent).setup();
            TestSupport.settle();
            assertNull(updateDialog());
        } finally {
            server.setLatestVersion("1.0.0");
        }
    }

    @Test
    public void backgroundSyncRenamesAndLogoutStopsIt() throws Exception {
        CustomerServer server = TestSupport.server();
        LoginActivity login = login(USER, PASSWORD);
        TestSupport.waitFor(login::isFinishing);
        // Logging in schedules a repeating alarm with a one-day interval whose PendingIntent
        // starts UpdateQuestionnaireService.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(UpdateQuestionnaireService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        HomeActivity home = controller.get();
        TestSupport.settle();
        // A pause and resume right after the login-time sync must start no update, because the
        // last update is less than a day old.
        controller.pause().resume();
        assertNull(startedUpdateService()); // updated less than a day ago
        // Moving the last update two days back and renaming questionnaire 101 on the server makes
        // the next resume start the service, and the new title shows the result.
        ActivityUtil.setLastUpdatedQuestionnaire(System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY);
        server.setQuestionnaireTitle(101, "Patient Intake (new)");
        try {
            controller.pause().resume();
            Intent started = startedUpdateService();
            assertNotNull(started);
            // Robolectric only records startService, so the service is built from the recorded
            // intent and its start command run here.
            Robolectric.buildService(UpdateQuestionnaireService.class, started).create().startCommand(0, 1);
            waitForUpdatedNotification();
            // The update request must send format_version 3 to the server.
            assertEquals("3", server.getLastSyncParams().get("format_version"));
            TabWidget tabs = home.findViewById(android.R.id.tabs);
            // Switching to the second tab and back makes Home reread the grid, which must now show
            // the new title.
            tabs.getChildTabViewAt(1).performClick();
            tabs.getChildTabViewAt(0).performClick();
            assertEquals(Arrays.asList("Follow-up Visit", "Patient Intake (new)"), grid(home));
        } finally {
            server.setQuestionnaireTitle(101, "Patient Intake");
        }

        // The back control logs out: the stored password becomes "", every alarm is cancelled and
        // the login screen is started.
        home.findViewById(R.id.action_bar_back_layout).performClick();
        assertEquals("", ContextUtil.getPrefsString(app(), "com.ralbelor.shruti.Preferences.password", "prefs_password"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reconnectSyncsWhenTheLastSyncIsOverADayOld() throws Exception {
        CustomerServer server = TestSupport.server();
        LoginActivity login = login(USER, PASSWORD);
        TestSupport.waitFor(login::isFinishing);
        Intent reconnect = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The broadcast is delivered through the main looper, so it is idled before checking for a
        // started service.
        app().sendBroadcast(reconnect);
        shadowOf(Looper.getMainLooper()).idle();
        // No update starts yet, because the sync at login counts as recent.
        assertNull(startedUpdateService()); // synced at the login
        ActivityUtil.setLastUpdatedQuestionnaire(System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY);
        // With the last update two days old but the network off, a reconnect broadcast still
        // starts nothing.
        TestSupport.setNetwork(false);
        app().sendBroadcast(reconnect);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedUpdateService());

        TestSupport.setNetwork(true);
        // Questionnaire 104 is added on the server so the update has something new to store; the
        // finally block removes it again.
        server.addQuestionnaire("{\"id\": 104, \"title\": \"Eye Check\", \"author\": \"Health Team\", \"group_id\": 1,"
                + " \"is_followup\": false, \"icon\": \"\", \"id_helper_text\": \"\", \"upload_only\": false,"
                + " \"type\": \"case\", \"passcode\": \"\", \"questions\": [{\"id\": 1, \"type\": \"entry\", \"question\": \"Left eye\"}]}");
        try {
            app().sendBroadcast(reconnect);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = startedUpdateService();
            assertNotNull(started);
            Robolectric.buildService(UpdateQuestionnaireService.class, started).create().startCommand(0, 1);
            waitForUpdatedNotification();
            // Running the started service must store the new questionnaire's row in procedures.
            assertEquals(Arrays.asList("104|Eye Check"), rows("SELECT _id, title FROM procedures WHERE _id = 104"));
        } finally {
            server.removeQuestionnaire(104);
        }
    }

    @Test
    public void applicationGivesCrashReportsTheStoredUserName() {
        // A stored user name in the username preferences must be logged by the Application's
        // onCreate, which the test calls again directly.
        ContextUtil.setPrefsString(app(), "com.ralbelor.shruti.Preferences.username", "prefs_username", USER);
        ((Application) app()).onCreate();
        boolean named = false;
        // Every item under the log tag is checked, and |= keeps the flag true once any message
        // matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            named |= item.msg.equals("user name: " + USER);
        }
        assertTrue(named);
    }

    @Test
    public void serverErrorsComeBackAsErrors() throws Exception {
        CustomerServer server = TestSupport.server();
        // a body with another status than 200 is the error text
        JSONRequest.Response r = new JSONRequest(Uri.parse(server.getBaseUrl() + "files/none.pdf"), null).go(app());
        assertEquals("Not found", r.error);
        assertNull(r.json);
        // a 200 body that is no JSON
        r = new JSONRequest(Uri.parse(server.getBaseUrl() + "files/readme.txt"), null).go(app());
        assertEquals(app().getString(R.string.sync_invalid_json), r.error);
        // a sync without resources
        assertEquals(app().getString(R.string.sync_invalid_json), QuestionnaireSyncHelper.save(new JSONRequest.Response(
                new JSONObject("{\"code\": 200, \"users\": [], \"questionnaires\": []}"))).error);
        // an online login of an unknown name shows the server's "error" in a plain popup
        login("nobody", "x");
        // The server's error for an unknown name appears in a plain dialog with only an OK button,
        // not in the retry/reset dialog.
        AlertDialog dialog = popupAfter(null);
        assertEquals("Unknown user or e-mail address", shadowOf(dialog).getMessage().toString());
        assertEquals(app().getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void textSplitAcrossTwoReadsStaysWhole() throws Exception {
        byte[] body = "{\"title\": \"ଓଡ଼ିଆ\"}".getBytes(UTF_8);
        HttpServer split = TestSupport.localServer(ex -> {
            // A length of 0 makes the JDK HttpServer send the body chunked, so the two writes
            // below can reach the client as separate reads.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // The first 11 bytes are the ASCII prefix, so byte 12 is the first byte of a
            // multi-byte character. The decoder must carry it over into the next read.
            out.write(body, 0, 12); // a chunk that ends inside the first letter
            out.flush();
            out.write(body, 12, body.length - 12);
            ex.close();
        });
        try {
            JSONRequest.Response r = new JSONRequest(Uri.parse("http://127.0.0.1:" + split.getAddress().getPort() + "/"), null).go(app());
            assertEquals("ଓଡ଼ିଆ", r.json.getString("title"));
        } finally {
            // The local server is stopped even when the assertion fails, so its port is released.
            split.stop(0);
        }
    }

    @Test
    public void usersFileIsMadeWithTheRowAndStaysWhenADeleteMatchesNoRow() throws Exception {
        ContentValues values = new ContentValues();
        values.put("user_name", USER);
        // Inserting a user row through the content provider returns the row's URI.
        Uri row = app().getContentResolver().insert(ClickDBHelper.UserSQLFormat.CONTENT_URI, values);
        // Opening the row's file for reading succeeds only if the file was created along with the
        // row.
        app().getContentResolver().openFileDescriptor(row, "r").close();
        TestSupport.assertFileOutlivesADeleteOfNoRow(row, "user_name");
    }
}
