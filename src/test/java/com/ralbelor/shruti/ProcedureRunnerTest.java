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
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: the procedure runner, opened from Home's Create-case grid. */
@RunWith(RobolectricTestRunner.class)
public class ProcedureRunnerTest {

    private static ProcedureRunnerActivity intake() throws Exception {
        return RunnerSupport.open(RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD)), "Patient Intake");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the passcode dialog shown last and taps OK. */
    private static void passcode(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passcode_field)).setText(code);
        dialog.findViewById(R.id.passcode_ok).performClick();
        idle();
    }

    // Job 1

    @Test
    public void tileWithoutPasscodeOpensRunnerAtOnce() throws Exception {
        ProcedureRunnerActivity pra = intake();
        assertEquals("Patient Intake", pra.getTitle().toString());
        assertNotNull(RunnerSupport.current(pra).findViewById(R.id.procedure_begin));
        RunnerSupport.begin(pra, "NC001");
        assertEquals("Welcome. This form records a new patient.", RunnerSupport.currentPage(pra).element.question);
        assertNull(RunnerSupport.reviewPage(pra));
    }

    @Test
    public void tileWithPasscodeAsksForItAndRetriesOnWrongOne() throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn("doctor002", "ravi-pass-2"));
        RunnerSupport.tap(home, "Hearing Screening");
        passcode("4321");
        Intent next = shadowOf(home).peekNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.passcode_invalid), shadowOf(retry).getMessage().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        passcode("1234");
        assertEquals("Hearing Screening", RunnerSupport.started(home, ProcedureRunnerActivity.class).getTitle().toString());
    }

    @Test
    public void queuedCaseReturnsOkAndHomeShowsUploads() throws Exception {
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        RunnerSupport.tap(home, "Follow-up Visit");
        Intent request = shadowOf(home).peekNextStartedActivity();
        ProcedureRunnerActivity pra = RunnerSupport.started(home, ProcedureRunnerActivity.class);
        RunnerSupport.begin(pra, "NC001");
        RunnerSupport.click(pra, R.id.action_bar_right_icon);
        RunnerSupport.click(pra, R.id.procedure_done_upload);
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) auth.findViewById(R.id.SubmitAuthentication_password)).setText(PASSWORD);
        auth.findViewById(R.id.SubmitAuthentication_upload).performClick();
        TestSupport.waitFor(pra::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pra).getResultCode());
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    // Job 2

    @Test
    public void beginNeedsPatientIdAndFacility() throws Exception {
        ProcedureRunnerActivity pra = intake();
        ((EditText) pra.findViewById(R.id.procedure_id_entry)).setText("");
        RunnerSupport.click(pra, R.id.procedure_begin);
        assertEquals(app().getString(R.string.procedure_runner_patient_id_toast), ShadowToast.getTextOfLatestToast());
        ((EditText) pra.findViewById(R.id.procedure_id_entry)).setText("NC001");
        ((Spinner) pra.findViewById(R.id.procedure_facility_spinner)).setSelection(0);
        idle();
        ShadowToast.reset();
        RunnerSupport.click(pra, R.id.procedure_begin);
        assertEquals(app().getString(R.string.procedure_runner_facility_toast), ShadowToast.getTextOfLatestToast());
        assertNotNull(RunnerSupport.current(pra).findViewById(R.id.procedure_begin));
    }

    @Test
    public void facilitySpinnerListsUserFacilitiesAndPrefixGeneratesId() throws Exception {
        ProcedureRunnerActivity pra = intake();
        Spinner spinner = pra.findViewById(R.id.procedure_facility_spinner);
        assertEquals(3, spinner.getCount());
        assertEquals(app().getString(R.string.procedure_runner_no_facility_selected), spinner.getItemAtPosition(0).toString());
        assertEquals("North Clinic (NC)", spinner.getItemAtPosition(1).toString());
        assertEquals("South Clinic (SC)", spinner.getItemAtPosition(2).toString());
        spinner.setSelection(2);
        idle();
        RunnerSupport.click(pra, R.id.procedure_id_prefix);
        String id = ((EditText) pra.findViewById(R.id.procedure_id_entry)).getText().toString();
        assertTrue(id, id.matches("SC001[0-9a-f]{7}100-000001"));
    }

    @Test
    public void scanResultFillsPatientId() throws Exception {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(scanner, filter);
        ProcedureRunnerActivity pra = intake();
        RunnerSupport.click(pra, R.id.procedure_id_scan_id);
        Intent scan = shadowOf(pra).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(pra).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Patient: NC002\nArjun Rao"));
        assertEquals("NC002", ((EditText) pra.findViewById(R.id.procedure_id_entry)).getText().toString());
    }

    @Test
    public void beginWithNetworkFillsPopulateQuestionsFromPatient() throws Exception {
        ProcedureRunnerActivity pra = intake();
        RunnerSupport.begin(pra, "NC001");
        TestSupport.waitFor(() -> "Meera Das".equals(pra.getQuestionByName("Patient name").element.getAnswer().getAnswer()));
        assertEquals("1990-04-12", pra.getQuestionByName("Date of birth").element.getAnswer().getAnswer());
        assertEquals("34", pra.getQuestionByName("Age in years").element.getAnswer().getAnswer());
        RunnerSupport.next(pra);
        assertEquals("Meera Das", RunnerSupport.find(RunnerSupport.current(pra), EditText.class, null).getText().toString());
    }
}
