/*
 * These Robolectric tests drive ProcedureRunnerActivity through RunnerSupport against the stub
 * CustomerServer. They check what a finished case leaves in the uploads table, what the server
 * finally receives, and how UploadReceiver, its retry alarm and the boot broadcast behave. Each
 * case is followed by its patient id: uploadRow reads the local row and serverCase finds the
 * server's copy. Rows read as status and percentage, from "20_ready 0" after queuing to
 * "50_finished 100" once sent.
 */
package com.ralbelor.shruti;

import static com.ralbelor.shruti.TestSupport.PASSWORD;
import static com.ralbelor.shruti.TestSupport.USER;
import static com.ralbelor.shruti.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.ralbelor.blprinter.PrinterActivity;
import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.service.UpdateQuestionnaireService;
import com.ralbelor.shruti.upload.UploadReceiver;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CustomerServer;

/** Issue 5: finishing a case (upload, draft, discard, resume, print, location) and the upload service. */
@RunWith(RobolectricTestRunner.class)
public class CaseUploadTest {

    @Before
    public void setUp() {
        // Every test starts online, and tests that need the network off switch it themselves.
        TestSupport.setNetwork(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens Follow-up Visit for the patient, answers "Better" and goes on to the review page. */
    private static ProcedureRunnerActivity followUpToReview(String patientId) throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        ProcedureRunnerActivity pra = RunnerSupport.open(home, "Follow-up Visit");
        RunnerSupport.begin(pra, patientId);
        RunnerSupport.next(pra);
        // The answer goes on the first page after the patient page, which is the one reached by a
        // single next.
        RunnerSupport.find(RunnerSupport.current(pra), RadioButton.class, "Better").performClick();
        // Advancing until the review page appears keeps this helper independent of how many pages
        // follow the answer.
        while (RunnerSupport.reviewPage(pra) == null) {
            RunnerSupport.next(pra);
        }
        return pra;
    }

    /** Submits with the right password and waits until the case is written and the runner closes. */
    private static void queue(ProcedureRunnerActivity pra, int button) throws Exception {
        RunnerSupport.submit(pra, button, PASSWORD);
        // submit alone does not finish the runner, so the test polls until isFinishing turns true.
        TestSupport.waitFor(pra::isFinishing);
    }

    /** The upload row of this patient: status and percentage, or null. */
    private static String uploadRow(String patientId) {
        try (Cursor c = app().getContentResolver().query(ClickDBHelper.UploadsSQLFormat.CONTENT_URI,
                new String[]{"upload_status", "upload_percentage"}, "patient_id = ?", new String[]{patientId}, null)) {
            // Only the first matching row is read; status and percentage are joined by a space.
            return c.moveToFirst() ? c.getString(0) + " " + c.getInt(1) : null;
        }
    }

    /** Runs UploadService as UploadReceiver starts it, until the row of this patient is sent. */
    private static void runUploadService(String patientId) throws Exception {
        RunnerSupport.runUploadService();
        // Asserting completion here lets callers read the server's case right away.
        assertEquals("50_finished 100", uploadRow(patientId));
    }

    /** The case that the stub server holds for this patient, or null. */
    private static CustomerServer.Case serverCase(String patientId) throws Exception {
        for (CustomerServer.Case c : TestSupport.server().getCases()) {
            // Cases are matched on patient_id inside the answers JSON. optString gives "" for a
            // case without one, which never equals these ids.
            if (patientId.equals(new JSONObject(c.answers()).optString("patient_id"))) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void uploadAsksPasswordQueuesSignedCaseAndServiceSendsItToServer() throws Exception {
        ProcedureRunnerActivity pra = followUpToReview("UP-501");
        // A wrong password shows the authentication failure toast and writes no upload row.
        RunnerSupport.submit(pra, R.id.procedure_done_upload, "wrong");
        assertEquals(app().getString(R.string.submit_authentication_failure), ShadowToast.getTextOfLatestToast());
        assertNull(uploadRow("UP-501"));

        queue(pra, R.id.procedure_done_upload);
        assertEquals(Activity.RESULT_OK, shadowOf(pra).getResultCode());
        assertEquals(app().getString(R.string.case_queued_success_toast), ShadowToast.getTextOfLatestToast());
        // The case is queued but not yet sent, so the row is ready at 0 percent.
        assertEquals("20_ready 0", uploadRow("UP-501"));

        int chunk = CustomerServer.CHUNK;
        // CHUNK is static, so it is lowered to force several chunk requests and restored in
        // finally, keeping other tests unaffected.
        CustomerServer.CHUNK = 256; // several chunks
        try {
            runUploadService("UP-501");
        } finally {
            CustomerServer.CHUNK = chunk;
        }
        CustomerServer.Case sent = serverCase("UP-501");
        assertEquals(USER, sent.username); // its signature checked with nurse001's key
        JSONObject answers = new JSONObject(sent.answers());
        assertEquals("Follow-up Visit", answers.getString("title"));
        assertEquals(103, answers.getInt("procedure_id"));
        assertEquals(10, answers.getInt("facility_id"));
        assertEquals("Better", RunnerSupport.question(answers, 2).getString("answer"));
        assertFalse(answers.getBoolean("is_draft"));
        // start_time must be a yyyy/MM/dd HH:mm:ss date-time followed by a signed four-digit zone
        // offset.
        assertTrue(answers.getString("start_time").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
        // Strings of this fixed-width format in one zone compare in time order, so end_time is not
        // before start_time.
        assertTrue(answers.getString("end_time").compareTo(answers.getString("start_time")) >= 0);
        // The run lasts well under a minute, so the hours and minutes of the duration are zero.
        assertTrue(answers.getString("duration").matches("00:00:\\d\\d"));
    }

    @Test
    public void caseWrittenAfterItsRunnerClosedIsQueuedOnlyWhenItsFileIsWritten() throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        // The stored key is saved so the second patient can put it back after the first one blanks
        // it.
        String key = ContextUtil.getPrefsString(app(), "com.ralbelor.shruti.Preferences", "device_public_key");
        // The two patients run in the same way, so the only difference between the outcomes is
        // whether the key was present.
        for (String patient : new String[] {"NK-509", "NK-510"}) {
            // for NK-509 no server key is stored: its case file cannot be written
            ContextUtil.setPrefsString(app(), "com.ralbelor.shruti.Preferences", "device_public_key",
                    patient.equals("NK-509") ? "" : key);
            RunnerSupport.tap(home, "Follow-up Visit");
            ActivityController<ProcedureRunnerActivity> runner = Robolectric.buildActivity(ProcedureRunnerActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup();
            RunnerSupport.begin(runner.get(), patient);
            RunnerSupport.click(runner.get(), R.id.action_bar_right_icon);
            RunnerSupport.submitUnsettled(runner.get(), R.id.procedure_done_upload, PASSWORD);
            // The runner is destroyed before the write can finish, and settle then lets the
            // pending work complete.
            runner.destroy(); // while the file is written
            TestSupport.settle();
        }
        // A case whose file could not be written stays at 60_writing and is never made ready,
        // while the other still reaches 20_ready after its runner closed.
        assertEquals("60_writing 0", uploadRow("NK-509"));
        assertEquals("20_ready 0", uploadRow("NK-510"));
    }

    @Test
    public void durationIsTheTimeBetweenStartAndEnd() {
        // The two times are twenty minutes apart in the same zone, across an hour boundary, which
        // gives 00:20:00.
        assertEquals("00:20:00", ActivityUtil.compareDateTimes("2026/03/01 11:50:00 +0530", "2026/03/01 12:10:00 +0530"));
    }

    @Test
    public void draftUploadsAsDraft() throws Exception {
        queue(followUpToReview("DR-502"), R.id.procedure_done_draft);
        runUploadService("DR-502");
        // The draft button queues the case in the same way, but with is_draft set to true.
        assertTrue(new JSONObject(serverCase("DR-502").answers()).getBoolean("is_draft"));
    }

    @Test
    public void discardAfterConfirmationClosesRunnerAndClearsSavedCase() throws Exception {
        ProcedureRunnerActivity pra = followUpToReview("DI-503");
        assertNotNull(ActivityUtil.getQuestionnaire(app()));
        RunnerSupport.click(pra, R.id.procedure_done_discard);
        // Discard first asks for confirmation, so the runner stays open until the positive button
        // is pressed.
        assertFalse(pra.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the dialog click posted, including finishing the runner.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pra.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pra).getResultCode());
        // Confirming clears the saved questionnaire and patient id and queues nothing.
        assertNull(ActivityUtil.getQuestionnaire(app()));
        assertEquals("", ActivityUtil.getPatientId(app()));
        assertNull(uploadRow("DI-503"));
    }

    @Test
    public void homeReopensCaseLeftPartWayAtItsPage() throws Exception {
        Bundle session = TestSupport.loggedIn(USER, PASSWORD);
        ProcedureRunnerActivity pra = RunnerSupport.open(RunnerSupport.home(session), "Follow-up Visit");
        RunnerSupport.begin(pra, "RS-504");
        RunnerSupport.next(pra);
        RunnerSupport.find(RunnerSupport.current(pra), RadioButton.class, "Worse").performClick();
        RunnerSupport.next(pra);
        // Page id 3 is reached after the patient page and the answer page.
        assertEquals(3, RunnerSupport.currentPage(pra).element.id);

        HomeActivity home = RunnerSupport.home(session);
        // the view intent carries the session's password, so it is kept to this app
        assertEquals(app().getPackageName(), shadowOf(home).peekNextStartedActivity().getPackage());
        // Opening home with an unfinished case starts the runner again by itself, at the page
        // where the case was left.
        ProcedureRunnerActivity again = RunnerSupport.started(home, ProcedureRunnerActivity.class);
        assertEquals("Follow-up Visit", again.getTitle().toString());
        assertEquals(3, RunnerSupport.currentPage(again).element.id);
        RunnerSupport.prev(again);
        // Going back shows the earlier answer still selected, and two more steps back reach the
        // patient entry holding the id.
        assertTrue(RunnerSupport.find(RunnerSupport.current(again), RadioButton.class, "Worse").isChecked());
        RunnerSupport.prev(again);
        RunnerSupport.prev(again);
        assertEquals("RS-504", ((EditText) again.findViewById(R.id.procedure_id_entry)).getText().toString());
    }

    @Test
    public void resumedCaseKeepsItsFacilityAndANewCaseTakesTheFirst() throws Exception {
        Bundle session = TestSupport.loggedIn(USER, PASSWORD);
        ProcedureRunnerActivity pra = RunnerSupport.open(RunnerSupport.home(session), "Follow-up Visit");
        Spinner facility = pra.findViewById(R.id.procedure_facility_spinner);
        // A new case preselects the first facility.
        assertEquals("North Clinic (NC)", facility.getSelectedItem().toString());
        // Index 2 selects South Clinic, as the resumed runner shows below.
        facility.setSelection(2);
        RunnerSupport.begin(pra, "FA-508");
        RunnerSupport.next(pra);
        RunnerSupport.find(RunnerSupport.current(pra), RadioButton.class, "Better").performClick();
        RunnerSupport.next(pra);

        ProcedureRunnerActivity again = RunnerSupport.started(RunnerSupport.home(session), ProcedureRunnerActivity.class);
        // Backing up until currentPage returns null reaches the patient and facility entry, where
        // the resumed choice is shown.
        while (RunnerSupport.currentPage(again) != null) {
            RunnerSupport.prev(again);
        }
        Spinner resumed = again.findViewById(R.id.procedure_facility_spinner);
        assertEquals("South Clinic (SC)", resumed.getSelectedItem().toString());
        RunnerSupport.begin(again, "FA-508");
        // The uploaded facility_id follows the resumed choice: 11, where the first facility gave
        // 10 in the first upload test.
        assertEquals(11, new JSONObject(RunnerSupport.upload(again, PASSWORD).answers()).getInt("facility_id"));
    }

    @Test
    public void printPagePrintsFormulaPatientAndQrCodeThenUploads() throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        ProcedureRunnerActivity pra = RunnerSupport.open(home, "Patient Intake");
        RunnerSupport.begin(pra, "PR-505");
        RunnerSupport.next(pra);
        // The free-text field on the answer page is found without a label, since null is passed.
        RunnerSupport.find(RunnerSupport.current(pra), EditText.class, null).setText("Mira");
        RunnerSupport.click(pra, R.id.action_bar_right_icon); // on to the review page
        assertNotNull(RunnerSupport.reviewPage(pra));
        // The print question's review text is built from the answer and the patient after the
        // review page opens, so the test waits for it.
        TestSupport.waitFor(() -> "Patient PR-505: Mira".equals(
                pra.getQuestionByName("Tap print at bottom of page").element.getReviewAnswer()));
        RunnerSupport.click(pra, R.id.procedure_btnPrint);
        assertNotNull(pra.findViewById(R.id.procedure_print));
        RunnerSupport.click(pra, R.id.procedure_print);
        Intent print = RunnerSupport.started(pra, PrinterActivity.class).getIntent();
        assertEquals("Patient PR-505: Mira", print.getStringExtra("printed_string_key"));
        assertEquals("PR-505", print.getStringExtra("patient_id"));
        // The QR code joins the patient id and the facility's label with " / ".
        assertEquals("PR-505 / North Clinic (NC)", print.getStringExtra("qrcode"));
        // The printer's result is fed back by hand, as Robolectric does not run the started
        // activity.
        shadowOf(pra).receiveResult(print, Activity.RESULT_OK, null);

        queue(pra, R.id.procedure_done_upload);
        assertEquals(Activity.RESULT_OK, shadowOf(pra).getResultCode());
        assertEquals("20_ready 0", uploadRow("PR-505"));
    }

    @Test
    public void printBeforeAnyFormulaOrLookupRanPrints() throws Exception {
        Bundle session = TestSupport.loggedIn(USER, PASSWORD);
        ContentValues row = new ContentValues();
        row.put("_id", 1949); // Constants.Print maps its print question: 193
        row.put("title", "Label");
        row.put("author", "");
        row.put("group_id", 1);
        row.put("is_followup", 0);
        row.put("username", USER);
        row.put("passcode", "");
        row.put("icon", "");
        row.put("type", "");
        // The procedure column is written as the bytes of the JSON text of the pages.
        row.put("procedure", ("[{\"id\": 1, \"type\": \"instruction\", \"question\": \"Check the label\"},"
                + " {\"id\": 193, \"type\": \"radio\", \"question\": \"Label size\","
                + " \"options\": [{\"id\": 1, \"text\": \"Small\"}]}]").getBytes());
        // The provider's insert replaces any row with the same key, so this procedure is added for
        // this user before home lists it.
        app().getContentResolver().insert(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, row);
        ProcedureRunnerActivity pra = RunnerSupport.open(RunnerSupport.home(session), "Label");
        TestSupport.setNetwork(false); // no patient lookup, and no answer given: no formula runs
        RunnerSupport.begin(pra, "PL-508");
        RunnerSupport.next(pra);
        assertNotNull(RunnerSupport.reviewPage(pra)); // the print question is not a page on the way
        RunnerSupport.click(pra, R.id.procedure_btnPrint);
        RunnerSupport.click(pra, R.id.procedure_print);
        Intent print = RunnerSupport.started(pra, PrinterActivity.class).getIntent();
        // With nothing computed, the printed text is empty, while the patient id still comes from
        // the entry.
        assertEquals("", print.getStringExtra("printed_string_key"));
        assertEquals("PL-508", print.getStringExtra("patient_id"));
    }

    @Test
    public void locationFixIsUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ProcedureRunnerActivity pra = followUpToReview("LO-506");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(20.2961);
        fix.setLongitude(85.8245);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated before submitting so the runner can include it in the case.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        queue(pra, R.id.procedure_done_upload);
        runUploadService("LO-506");
        JSONObject answers = new JSONObject(serverCase("LO-506").answers());
        assertEquals(20.2961, answers.getDouble("latitude"), 1e-9);
        assertEquals(85.8245, answers.getDouble("longitude"), 1e-9);
        // The fix's accuracy is sent under the name precision.
        assertEquals(12, answers.getDouble("precision"), 1e-6);
    }

    /** The alarms that would broadcast RETRY_UPLOAD to UploadReceiver. */
    private static List<ShadowAlarmManager.ScheduledAlarm> retryAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> retry = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped, and the rest are kept only if their
            // saved intent carries the retry action.
            if (a.operation != null && ActivityUtil.INTENT_ACTION_RETRY_UPLOAD.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                retry.add(a);
            }
        }
        return retry;
    }

    @Test
    public void withoutNetworkReceiverRetriesInTenMinutesAndAllUploadedCancelsRetry() throws Exception {
        TestSupport.setNetwork(false);
        app().sendBroadcast(new Intent(app(), UploadReceiver.class).setAction(ActivityUtil.INTENT_ACTION_UPLOAD));
        shadowOf(Looper.getMainLooper()).idle();
        // When offline, the receiver starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm alarm = retryAlarms().get(0);
        long in = alarm.triggerAtTime - System.currentTimeMillis();
        // The retry is due about ten minutes ahead; the nine-minute lower bound allows for time
        // passing during the test.
        assertTrue(in > 9 * 60 * 1000 && in <= 10 * 60 * 1000);

        TestSupport.setNetwork(true);
        // Firing the retry alarm while online starts the upload service.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        RunnerSupport.runUploadService(); // nothing to upload: it stops
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing left to upload, the service cancels any pending retry alarm.
        assertTrue(retryAlarms().isEmpty());
    }

    @Test
    public void bootSetsQuestionnaireAlarmAndStartsUploads() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean questionnaireAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // The alarm counts as the questionnaire alarm only if its intent targets
            // UpdateQuestionnaireService by component.
            questionnaireAlarm |= i.getComponent() != null && UpdateQuestionnaireService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(questionnaireAlarm);
        // The boot broadcast must also start an upload run.
        assertNotNull(RunnerSupport.uploadStart());
    }

    /** Queues a case of this patient as if an earlier run had begun its upload. */
    private static void queueBegun(String patientId) throws Exception {
        queue(followUpToReview(patientId), R.id.procedure_done_upload);
        ContentValues inProgress = new ContentValues();
        // The row is marked 10_inprogress after queuing, so the service treats it as a resumed
        // upload rather than a new one.
        inProgress.put("upload_status", "10_inprogress");
        app().getContentResolver().update(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, inProgress,
                "patient_id = ?", new String[]{patientId});
    }

    @Test
    public void uploadThatServerCallsCorruptStartsOver() throws Exception {
        queueBegun("CO-507"); // the server knows nothing of it and answers "corrupt"
        runUploadService("CO-507");
        assertNotNull(serverCase("CO-507"));
    }

    @Test
    public void uploadFailingOnEveryRunStopsAfterTenErrors() throws Exception {
        queueBegun("ER-509");
        // the server no longer answers
        TestSupport.serverUnreachable();
        // Four runs allow up to twelve errors, more than the ten after which the row must move to
        // 40_error_stop.
        for (int run = 0; run < 4; run++) { // three passes a run, one error each
            app().sendBroadcast(new Intent(app(), UploadReceiver.class).setAction(ActivityUtil.INTENT_ACTION_UPLOAD));
            RunnerSupport.runUploadService();
        }
        assertEquals("40_error_stop 0", uploadRow("ER-509"));
    }
}
