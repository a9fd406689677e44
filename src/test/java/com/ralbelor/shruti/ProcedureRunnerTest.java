/*
 * Robolectric tests of the procedure runner, opened from Home's Create-case grid or from the
 * follow-up list, built mostly on RunnerSupport's helpers for opening, beginning, walking, typing
 * and finding views on the current page. Most tests begin a case offline for patient NC001 and
 * move between question ids, then check passcode dialogs, validation toasts, branching, formula
 * results, spinners, the review page and the answers logged when a case is queued. intake and
 * intakeAt bring a runner to a known question, and queue submits the case and returns the logged
 * answers as JSON.
 */
package com.ralbelor.shruti;

import static com.ralbelor.shruti.TestSupport.PASSWORD;
import static com.ralbelor.shruti.TestSupport.USER;
import static com.ralbelor.shruti.RunnerSupport.*;
import static com.ralbelor.shruti.TestSupport.app;
import static com.ralbelor.shruti.TestSupport.loggedIn;
import static com.ralbelor.shruti.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.activity.ProceduresListActivity;
import com.ralbelor.shruti.db.ClickDBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: the procedure runner, opened from Home's Create-case grid. */
@RunWith(RobolectricTestRunner.class)
public class ProcedureRunnerTest {

    private static ProcedureRunnerActivity intake() throws Exception {
        // Builds Home with the default user's login extras and opens the runner from its Patient
        // Intake tile.
        return open(home(loggedIn(USER, PASSWORD)), "Patient Intake");
    }

    private static void idle() {
        // Runs tasks posted to the main looper, so that UI changes deferred by a click are in
        // place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String answer(ProcedureRunnerActivity pra, String question) {
        // Reads the stored string answer of the element behind the question with this name.
        return pra.getQuestionByName(question).element.getAnswer().getAnswer();
    }

    /** Taps the radio button or check box with this text on the page shown. */
    private static void choose(ProcedureRunnerActivity pra, String text) {
        // The view is searched by class and visible text on the page shown now only, so the option
        // must be on that page.
        find(current(pra), CompoundButton.class, text).performClick();
        idle();
    }

    /** Patient Intake begun offline for NC001, with the name filled in, on the question with this id. */
    private static ProcedureRunnerActivity intakeAt(int id) throws Exception {
        ProcedureRunnerActivity pra = intake();
        // Turning the network off before begin keeps the runner from filling questions from the
        // patient record, so every answer comes from the test.
        TestSupport.setNetwork(false);
        begin(pra, "NC001");
        // Question 2 is required, so the name must be typed before walking any further.
        walkTo(pra, 2);
        type(pra, "Meera Das");
        walkTo(pra, id);
        return pra;
    }

    /**
     * Jumps to the review page and queues the case with the user's password (storage permission
     * granted); returns the answers put into the case.
     */
    private static JSONObject queue(ProcedureRunnerActivity pra) throws Exception {
        // Storage permission is granted up front so the submit does not stop at a permission
        // request.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The right action-bar icon jumps straight to the review page, where the upload button
        // lives.
        click(pra, R.id.action_bar_right_icon);
        RunnerSupport.submit(pra, R.id.procedure_done_upload, PASSWORD);
        // Queuing finishes the runner, so the test waits for that before reading the log.
        waitFor(pra::isFinishing);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("answers");
        // Parses the newest entry logged under the "answers" tag, so entries left by earlier cases
        // are ignored.
        return new JSONObject(logs.get(logs.size() - 1).msg);
    }

    /** Types into the passcode dialog shown last and taps OK. */
    private static void passcode(String code) {
        // The passcode dialog is expected to be the newest dialog, and idling after OK lets its
        // outcome show.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passcode_field)).setText(code);
        dialog.findViewById(R.id.passcode_ok).performClick();
        idle();
    }

    // Job 1

    @Test
    public void tileWithPasscodeAsksForItAndRetriesOnWrongOne() throws Exception {
        // doctor002 can see Hearing Screening, whose tile asks for a passcode.
        HomeActivity home = home(loggedIn("doctor002", "ravi-pass-2"));
        tap(home, "Hearing Screening");
        // After the wrong code, no view intent may be started; a retry dialog shows
        // passcode_invalid instead.
        passcode("4321");
        Intent next = shadowOf(home).peekNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.passcode_invalid), shadowOf(retry).getMessage().toString());
        // The retry button brings the passcode dialog back, and the right code then opens the
        // runner titled with the procedure.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        passcode("1234");
        assertEquals("Hearing Screening", started(home, ProcedureRunnerActivity.class).getTitle().toString());
    }

    @Test
    public void followUpListChecksPasscodeToo() throws Exception {
        HomeActivity home = home(loggedIn("doctor002", "ravi-pass-2"));
        // Opens the follow-up list for procedures with Home's extras and the follow-up request
        // code. Tapping there must ask for the same passcode.
        home.startActivityForResult(new Intent(Intent.ACTION_VIEW, ClickDBHelper.ProcedureSQLFormat.CONTENT_URI)
                .putExtras(home.getIntent()), HomeActivity.PROCEDURE_FOLLOWUP);
        tap(started(home, ProceduresListActivity.class), "Hearing Screening");
        passcode("1234");
        assertEquals("Hearing Screening", started(home, ProcedureRunnerActivity.class).getTitle().toString());
    }

    @Test
    public void tileWithoutPasscodeOpensRunnerAndQueuedCaseShowsUploads() throws Exception {
        HomeActivity home = home(loggedIn(USER, PASSWORD));
        tap(home, "Follow-up Visit");
        // peek leaves the intent in the queue so that started can still consume it, while the
        // request is kept for receiveResult.
        Intent request = shadowOf(home).peekNextStartedActivity();
        ProcedureRunnerActivity pra = started(home, ProcedureRunnerActivity.class);
        assertEquals("Follow-up Visit", pra.getTitle().toString());
        begin(pra, "NC001");
        // Follow-up Visit begins at question 1.
        assertEquals(1, at(pra));
        queue(pra);
        assertEquals(Activity.RESULT_OK, shadowOf(pra).getResultCode());
        // Handing RESULT_OK back to Home switches it to the second tab, whose badge must show "1".
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        TabHost tabs = home.findViewById(android.R.id.tabhost);
        assertEquals(1, tabs.getCurrentTab());
        TextView badge = tabs.getTabWidget().getChildAt(1).findViewById(R.id.notification);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    // Job 2

    @Test
    public void beginNeedsPatientIdAndFacility() throws Exception {
        ProcedureRunnerActivity pra = intake();
        ((EditText) pra.findViewById(R.id.procedure_id_entry)).setText("");
        // An empty patient ID stops begin with the patient-ID toast.
        click(pra, R.id.procedure_begin);
        assertEquals(app().getString(R.string.procedure_runner_patient_id_toast), ShadowToast.getTextOfLatestToast());
        ((EditText) pra.findViewById(R.id.procedure_id_entry)).setText("NC001");
        ((Spinner) pra.findViewById(R.id.procedure_facility_spinner)).setSelection(0);
        idle();
        // Resetting toasts ensures the next check sees a toast from the second click, not the
        // first one.
        ShadowToast.reset();
        click(pra, R.id.procedure_begin);
        assertEquals(app().getString(R.string.procedure_runner_facility_toast), ShadowToast.getTextOfLatestToast());
        // Both rejected clicks must leave the begin page shown.
        assertNotNull(current(pra).findViewById(R.id.procedure_begin));
    }

    @Test
    public void facilitySpinnerListsUserFacilitiesAndPrefixGeneratesId() throws Exception {
        ProcedureRunnerActivity pra = intake();
        Spinner spinner = pra.findViewById(R.id.procedure_facility_spinner);
        // The placeholder comes first, followed by the user's two facilities from the sync.
        assertEquals("[No facility selected, North Clinic (NC), South Clinic (SC)]", items(spinner));
        spinner.setSelection(2);
        idle();
        click(pra, R.id.procedure_id_prefix);
        String id = ((EditText) pra.findViewById(R.id.procedure_id_entry)).getText().toString();
        // With South Clinic chosen, the prefix button generates an ID matching SC001, then seven
        // hex digits, then 100-000001.
        assertTrue(id, id.matches("SC001[0-9a-f]{7}100-000001"));
    }

    @Test
    public void scanResultFillsPatientId() throws Exception {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // A scanner activity is registered with a SCAN intent filter, so the app finds a handler
        // for its scan request.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(scanner, filter);
        ProcedureRunnerActivity pra = intake();
        click(pra, R.id.procedure_id_scan_id);
        Intent scan = shadowOf(pra).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan result carries two lines; only the ID after "Patient: " on the first line goes
        // into the field.
        shadowOf(pra).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Patient: NC002\nArjun Rao"));
        assertEquals("NC002", ((EditText) pra.findViewById(R.id.procedure_id_entry)).getText().toString());
    }

    @Test
    public void beginWithNetworkFillsPopulateQuestionsFromPatient() throws Exception {
        ProcedureRunnerActivity pra = intake();
        begin(pra, "NC001");
        // With the network on, begin fills the populate questions from the patient record
        // asynchronously, so the test waits for the name.
        waitFor(() -> "Meera Das".equals(answer(pra, "Patient name")));
        assertEquals("1990-04-12", answer(pra, "Date of birth"));
        assertEquals("34", answer(pra, "Age in years"));
        next(pra);
        // The next page's entry must show the populated name.
        assertEquals("Meera Das", find(current(pra), EditText.class, null).getText().toString());
    }

    // Job 3

    @Test
    public void nextValidatesRequiredRangeAndChars() throws Exception {
        ProcedureRunnerActivity pra = intake();
        TestSupport.setNetwork(false);
        begin(pra, "NC001");
        walkTo(pra, 2);
        next(pra);
        // Leaving the required name empty shows the required prompt and keeps the runner on
        // question 2.
        assertEquals(app().getString(R.string.required_question_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals(2, at(pra));
        type(pra, "Meera Das");
        walkTo(pra, 4);
        type(pra, "150");
        next(pra);
        // 150 is outside 0 to 120, so next is refused with the range message.
        assertEquals("Value must be 0 - 120", ShadowToast.getTextOfLatestToast());
        assertEquals(4, at(pra));
        type(pra, "3a");
        next(pra);
        // "3a" is not a number and gives the invalid-value message.
        assertEquals("Value is invalid", ShadowToast.getTextOfLatestToast());
        type(pra, "34");
        walkTo(pra, 16);
        type(pra, "7510");
        next(pra);
        // "7510" has 4 characters where 6 are required, so the runner stays on question 16.
        assertEquals("Value must have 6 characters", ShadowToast.getTextOfLatestToast());
        assertEquals(16, at(pra));
        type(pra, "751001");
        next(pra);
        // From question 16, the next page is question 10, so ids do not follow page order.
        assertEquals(10, at(pra));
    }

    @Test
    public void radioOptionShowsItsSubQuestionsPrevGoesBackAndBarJumps() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(5);
        ProgressBar bar = pra.findViewById(R.id.action_bar_progress);
        // The bar counts 13 steps and stands at 5 on question 5.
        assertEquals(13, bar.getMax());
        assertEquals(5, bar.getProgress());
        choose(pra, "Female");
        next(pra);
        // Female reveals sub-question 6, and the bar stays at 5 because the sub-question adds no
        // step.
        assertEquals(6, at(pra));
        assertEquals(5, bar.getProgress());
        prev(pra);
        assertEquals(5, at(pra));
        choose(pra, "Male");
        next(pra);
        // Male skips 6 and 7 and goes to 8, moving the bar on by one to 6.
        assertEquals(8, at(pra));
        assertEquals(6, bar.getProgress());
        click(pra, R.id.action_bar_right_icon);
        assertNotNull(reviewPage(pra));
    }

    // Job 4

    @Test
    public void entryWithFormulaicNoteDateAndNumeric() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(2);
        type(pra, "Meera");
        EditText name = find(current(pra), EditText.class, null);
        // The formula note is the second child of the entry's parent; "Meera" has 5 letters.
        TextView note = (TextView) ((ViewGroup) name.getParent()).getChildAt(1);
        waitFor(() -> "The name has 5 letters".equals(note.getText().toString()));
        next(pra);
        find(current(pra), Button.class, null).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 3 is April and the answer is stored as 1990-04-12.
        picker.updateDate(1990, 3, 12);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1990-04-12", answer(pra, "Date of birth"));
        next(pra);
        type(pra, "34");
        // The age question's entry accepts numbers only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, find(current(pra), EditText.class, null).getInputType());
        assertEquals("34", answer(pra, "Age in years"));
    }

    @Test
    public void instructionsShowPlainAndRichText() throws Exception {
        ProcedureRunnerActivity pra = intake();
        begin(pra, "NC001");
        // Patient Intake's instruction is plain text in a TextView.
        assertNotNull(find(current(pra), TextView.class, "Welcome. This form records a new patient."));
        HomeActivity home = home(loggedIn("doctor002", "ravi-pass-2"));
        tap(home, "Hearing Screening");
        passcode("1234");
        ProcedureRunnerActivity hearing = started(home, ProcedureRunnerActivity.class);
        begin(hearing, "HC001");
        WebView page = find(current(hearing), WebView.class, null);
        // Hearing Screening's rich instruction is loaded into a WebView as HTML, with a @font-face
        // rule and the paragraph markup.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("@font-face") && html.contains("Seat the patient in a quiet room.</p>"));
    }

    @Test
    public void radioBooleanAndMultiSelectRecordTheirChoices() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(5);
        choose(pra, "Female");
        // A radio answer records the chosen option's id: 51 for Female.
        assertEquals(51, pra.getQuestionByName("Sex").element.getAnswer().getId());
        next(pra);
        assertNotNull(find(current(pra), RadioButton.class, "No"));
        choose(pra, "Yes");
        // The boolean question records id 1 for Yes.
        assertEquals(1, pra.getQuestionByName("Is the patient pregnant?").element.getAnswer().getId());
        walkTo(pra, 8);
        choose(pra, "Fever");
        choose(pra, "Cough");
        // The multi-select review answer lists the ticked options in the order they were tapped,
        // joined by ", ".
        assertEquals("Fever, Cough", pra.getQuestionByName("Symptoms").element.getReviewAnswer());
        // None of the above clears every other box, and a later option in turn replaces it.
        choose(pra, "None of the above");
        assertFalse(find(current(pra), CheckBox.class, "Fever").isChecked());
        assertEquals("None of the above", pra.getQuestionByName("Symptoms").element.getReviewAnswer());
        choose(pra, "Ear pain");
        assertEquals("Ear pain", pra.getQuestionByName("Symptoms").element.getReviewAnswer());
    }

    @Test
    public void formulaResultIsShownAndCopiedToPopulatedIds() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(4);
        type(pra, "34");
        walkTo(pra, 13);
        // With age 34, question 13's formula shows patient ID and facility, and the age group
        // becomes adult.
        waitFor(() -> find(current(pra), TextView.class, "NC001 / North Clinic (NC)") != null
                && "adult".equals(answer(pra, "Age group")));
        next(pra);
        // The formula result is copied into the populated question on the next page.
        assertEquals("NC001 / North Clinic (NC)", find(current(pra), EditText.class, null).getText().toString());
    }

    @Test
    public void seriesSpinnersOfferValuesUnderEarlierChoices() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(9);
        Spinner state = find(current(pra), Spinner.class, null);
        // The district spinner is inside the second child of the state spinner's grandparent.
        Spinner district = find(((ViewGroup) state.getParent().getParent()).getChildAt(1), Spinner.class, null);
        assertEquals("[Select Option, Odisha, Gujarat]", items(state));
        state.setSelection(1);
        idle();
        // Choosing Odisha lists only its districts under the Select Option placeholder.
        assertEquals("[Select Option, Khordha, Cuttack, Other]", items(district));
        district.setSelection(2);
        idle();
        assertEquals("Odisha", answer(pra, "State"));
        assertEquals("Cuttack", answer(pra, "District"));
        state.setSelection(2);
        idle();
        assertEquals("[Select Option, Surat]", items(district));
        // Changing the state to Gujarat replaces the district list and clears the district answer
        // to "".
        assertEquals("", answer(pra, "District"));
    }

    private static String items(Spinner spinner) {
        // Each spinner item is turned into text, giving a string such as "[Select Option, Odisha,
        // Gujarat]".
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return items.toString();
    }

    // Job 5

    @Test
    public void seriesConditionShowsSubQuestionsWhoseAnswersGoIntoTheCase() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(9);
        Spinner state = find(current(pra), Spinner.class, null);
        Spinner district = find(((ViewGroup) state.getParent().getParent()).getChildAt(1), Spinner.class, null);
        state.setSelection(1);
        // Position 3 is Other, which shows the sub-question asking for the district's name.
        district.setSelection(3);
        idle();
        assertNotNull(find(current(pra), TextView.class, "Name of the district"));
        type(pra, "Puri");
        district.setSelection(1);
        idle();
        // Picking another district hides the sub-question, and picking Other again shows the text
        // typed before.
        assertNull(find(current(pra), TextView.class, "Name of the district"));
        district.setSelection(3);
        idle();
        assertEquals("Puri", find(current(pra), EditText.class, null).getText().toString());
        JSONObject answers = queue(pra);
        // The queued case holds both the series answer (id 92) and its sub-question's answer (id
        // 93).
        assertEquals("Other", RunnerSupport.question(answers, 92).getString("answer"));
        assertEquals("Puri", RunnerSupport.question(answers, 93).getString("answer"));
    }

    // Job 6

    @Test
    public void reviewListsVisitedAnswersAndTapGoesBackToQuestion() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(5);
        // Leaves question 5 unanswered, so the review shows it as not answered.
        next(pra);
        click(pra, R.id.action_bar_right_icon);
        View review = reviewPage(pra);
        assertEquals("NC001", ((TextView) review.findViewById(R.id.procedure_done_patient)).getText().toString());
        // The requester is the user's name, and the location is the chosen facility.
        assertEquals("Asha Patel", ((TextView) review.findViewById(R.id.procedure_done_requester)).getText().toString());
        assertEquals("North Clinic (NC)", ((TextView) review.findViewById(R.id.procedure_done_location)).getText().toString());
        List<String> rows = reviewRows(pra);
        assertEquals("Patient name: Meera Das", rows.get(0));
        assertTrue(rows.toString(), rows.contains("Sex: Not answered."));
        // Tapping a review row returns the runner to that question.
        tapReviewRow(pra, rows.indexOf("Sex: Not answered."));
        assertEquals(5, at(pra));
    }

    @Test
    public void aShorterBranchTakenFromTheReviewLeavesNothingOfTheLongerOne() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(5);
        choose(pra, "Female");
        click(pra, R.id.action_bar_right_icon);
        List<String> longer = reviewRows(pra);
        // Female's branch includes the pregnancy question; Male, chosen from the review, drops it.
        tapReviewRow(pra, longer.indexOf("Sex: Female"));
        choose(pra, "Male");
        click(pra, R.id.action_bar_right_icon);
        List<String> shorter = reviewRows(pra);
        assertEquals(longer.size() - 1, shorter.size()); // the pregnancy question is gone, nothing is left over
        JSONArray questions = queue(pra).getJSONArray("questions");
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < questions.length(); i++) {
            // HashSet.add returns false on a repeated id, so the assertion fails if any question
            // appears twice in the case.
            assertTrue(questions.toString(), ids.add(questions.getJSONObject(i).getInt("id")));
        }
    }

    /** The rows of the review page shown now, each as "question: answer". */
    private static List<String> reviewRows(ProcedureRunnerActivity pra) {
        // Builds each row's view through the adapter as the list would, and reads its question and
        // answer texts.
        ListView list = reviewPage(pra).findViewById(R.id.procedure_done_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.review_question)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.review_answer)).getText());
        }
        return rows;
    }

    private static void tapReviewRow(ProcedureRunnerActivity pra, int position) {
        ListView list = reviewPage(pra).findViewById(R.id.procedure_done_list_view);
        // The item click gets the row view, with the position also used as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    // The rules these rest on

    @Test
    public void nextFollowsOnlyTheChosenBranchAndSkipsThePrintQuestion() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(5);
        // Other skips Female's sub-question 6 and goes to 7, then 8.
        choose(pra, "Other");
        next(pra);
        assertEquals(7, at(pra));
        next(pra);
        assertEquals(8, at(pra));
        walkTo(pra, 14);
        // Next from question 14 lands on the review page.
        next(pra);
        assertNotNull(reviewPage(pra));
    }

    @Test
    public void formulaThatGivesNaNLeavesAnEmptyResult() throws Exception {
        ProcedureRunnerActivity pra = intakeAt(4);
        type(pra, "34");
        // 34 years gives 408 months, which is 34 × 12.
        waitFor(() -> "408".equals(answer(pra, "Age in months")));
        // An empty age makes the formula NaN, which must be stored as an empty answer.
        type(pra, "");
        waitFor(() -> "".equals(answer(pra, "Age in months")));
    }
}
