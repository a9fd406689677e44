package com.ralbelor.shruti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.procedure.ProcedurePage;
import com.ralbelor.shruti.upload.UploadService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CustomerServer;

/** Drives ProcedureRunnerActivity (PRA) as the app opens it: from Home's Create-case grid. */
final class RunnerSupport {

    private RunnerSupport() {
    }

    /** HomeActivity started with the session extras (TestSupport.loggedIn); its grid shows the synced procedures. */
    static HomeActivity home(Bundle session) {
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(TestSupport.app(), HomeActivity.class).putExtras(session)).setup().get();
    }

    /**
     * Taps the tile with this title on the Create-case grid (or ProceduresListActivity's); the passcode
     * check may then show its dialog.
     */
    static void tap(Activity grid, String title) {
        View label = find(grid.findViewById(R.id.container), TextView.class, title);
        assertNotNull(title, label);
        ((View) label.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity that the manifest routes the intent started last to, built from a copy of it (so that
     * shadowOf(from).receiveResult still finds the intent that was started).
     */
    static <T extends Activity> T started(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        Intent typed = new Intent(intent).setDataAndType(intent.getData(),
                intent.resolveType(TestSupport.app().getContentResolver()));
        ResolveInfo info = TestSupport.app().getPackageManager().resolveActivity(typed, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(expected.getName(), info.activityInfo.name);
        T activity = Robolectric.buildActivity(expected, new Intent(intent)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps a passcode-less questionnaire's tile and opens the runner that it starts. */
    static ProcedureRunnerActivity open(HomeActivity home, String title) {
        tap(home, title);
        return started(home, ProcedureRunnerActivity.class);
    }

    /** Fills the patient id on the entry page (a facility is chosen by default) and taps Begin. */
    static void begin(ProcedureRunnerActivity pra, String patientId) {
        ((EditText) pra.findViewById(R.id.procedure_id_entry)).setText(patientId);
        assertTrue("no facility chosen",
                ((Spinner) pra.findViewById(R.id.procedure_facility_spinner)).getSelectedItemPosition() > 0);
        click(pra, R.id.procedure_begin);
    }

    static void next(ProcedureRunnerActivity pra) {
        click(pra, R.id.procedure_runner_next);
    }

    static void prev(ProcedureRunnerActivity pra) {
        click(pra, R.id.procedure_runner_prev);
    }

    /** Taps Next until the question with this id is shown. */
    static void walkTo(ProcedureRunnerActivity pra, int id) {
        for (int i = 0; i < 20 && currentPage(pra) != null && at(pra) != id; i++) {
            next(pra);
        }
        assertEquals(id, at(pra));
    }

    /** The id of the question shown now. */
    static int at(ProcedureRunnerActivity pra) {
        return currentPage(pra).element.id;
    }

    /** Types into the first text field of the page shown. */
    static void type(ProcedureRunnerActivity pra, String text) {
        find(current(pra), EditText.class, null).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view that PRA shows now: the entry page, a question page with its buttons, or the review page. */
    static View current(ProcedureRunnerActivity pra) {
        ViewGroup content = pra.findViewById(android.R.id.content);
        return ((ViewAnimator) content.getChildAt(0)).getCurrentView();
    }

    /** The question page shown now (its view carries the page as tag), or null on the entry and review pages. */
    static ProcedurePage currentPage(ProcedureRunnerActivity pra) {
        View page = current(pra) instanceof ViewGroup ? ((ViewGroup) current(pra)).getChildAt(0) : null;
        return page != null && page.getTag() instanceof ProcedurePage ? (ProcedurePage) page.getTag() : null;
    }

    /** The review page if it is shown now, else null. */
    static View reviewPage(ProcedureRunnerActivity pra) {
        View view = current(pra);
        return view.findViewById(R.id.procedure_done_list_view) != null ? view : null;
    }

    /** The first view of this type under root (depth first) whose text, when given (T a TextView), is exactly that. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps Upload or Draft and types the password into the dialog that it opens. */
    static void submit(ProcedureRunnerActivity pra, int button, String password) {
        submitUnsettled(pra, button, password);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As submit, but leaves what the submit posted to the main looper unrun. */
    static void submitUnsettled(ProcedureRunnerActivity pra, int button, String password) {
        click(pra, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.SubmitAuthentication_password)).setText(password);
        dialog.findViewById(R.id.SubmitAuthentication_upload).performClick();
    }

    /** The last start of UploadService since the last call, or null. */
    static Intent uploadStart() {
        Intent found = null;
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            found = UploadService.class.getName().equals(s.getComponent().getClassName()) ? s : found;
        }
        return found;
    }

    /** Runs the UploadService that the app started last until it stops itself. */
    static void runUploadService() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = uploadStart();
        assertNotNull("UploadService not started", start);
        UploadService service = Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Goes on to the review page, uploads with the password and runs the upload service: the case the stub got. */
    static CustomerServer.Case upload(ProcedureRunnerActivity pra, String password) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 30 && reviewPage(pra) == null; i++) {
            next(pra);
        }
        List<CustomerServer.Case> cases = TestSupport.server().getCases();
        int before = cases.size();
        submit(pra, R.id.procedure_done_upload, password);
        TestSupport.waitFor(pra::isFinishing);
        runUploadService();
        assertEquals(before + 1, cases.size());
        return cases.get(before);
    }

    /** The question with this id among the answers of a case. */
    static JSONObject question(JSONObject answers, int id) throws JSONException {
        JSONArray questions = answers.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getInt("id") == id) {
                return questions.getJSONObject(i);
            }
        }
        throw new AssertionError("no question " + id + " in " + questions);
    }
}
