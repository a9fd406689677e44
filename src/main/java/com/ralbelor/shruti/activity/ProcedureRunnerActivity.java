package com.ralbelor.shruti.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.ralbelor.blprinter.PrinterActivity;
import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.auth.LocalAuthentication;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.db.ImageProvider;
import com.ralbelor.shruti.db.UploadStatusProvider;
import com.ralbelor.shruti.encryption.PackedEncryptedOutput;
import com.ralbelor.shruti.helper.CaseFileHelper;
import com.ralbelor.shruti.helper.FormulaHelper;
import com.ralbelor.shruti.model.Answer;
import com.ralbelor.shruti.model.CommonModelClass;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.model.QuestionnaireInstance;
import com.ralbelor.shruti.net.ApiTask;
import com.ralbelor.shruti.procedure.FormulaElement;
import com.ralbelor.shruti.procedure.MultiSelectElement;
import com.ralbelor.shruti.procedure.PictureElement;
import com.ralbelor.shruti.procedure.ProcedureElement;
import com.ralbelor.shruti.procedure.ProcedureElement.BundledResource;
import com.ralbelor.shruti.procedure.ProcedurePage;
import com.ralbelor.shruti.procedure.ProcedureParseException;
import com.ralbelor.shruti.procedure.RadioElement;
import com.ralbelor.shruti.procedure.SeriesElement;
import com.ralbelor.shruti.procedure.TextElement;
import com.ralbelor.shruti.procedure.VideoElement;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.IOUtil;
import com.ralbelor.shruti.util.LogUtil;
import com.ralbelor.shruti.util.NetworkUtil;
import com.ralbelor.shruti.util.Util;
import com.cogini.AsyncActivity;
import com.cogini.DetachableProgressTask;
import com.cogini.DetachableTask;
import com.cogini.DownloadFileTask;
import com.cogini.OnActivityResultListener;
import com.crashlytics.android.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a user interface for walking through a procedure instance.
 */
public class ProcedureRunnerActivity extends AsyncActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    public static final String QUESTION_INTENT_KEY = "questionId";
    public static final String QUESTIONNAIRE_ID = "questionnaire_id";
    private static final String TAG = ProcedureRunnerActivity.class.getSimpleName();
    private static final int DIALOG_EARLY_PROCEDURE_EXIT = 1;
    /**
     * Good enough location precision in meters.
     */
    private static final float GOOD_ENOUGH_PRECISION = 50;
    private static final int REQUEST_CODE_PRINTER = 1283;
    /**
     * Sentinel page ids for the entry screen and the review screen. They also serve as the view
     * ids of those screens, and mCurrentPageId holds one of them when no question page is shown.
     */
    private static final int PAGE_ID_ENTRY = 100000001;
    private static final int PAGE_SUBMISSION = 100000000;
    /**
     * Markers kept in mLocationPrecision next to real accuracies in meters: -2 means no fix was
     * ever seen, so no location goes into the upload; -1 means only a last known fix was used.
     */
    private static final double LOCATION_NEVER_REPORTED = -2;
    private static final double LOCATION_REPORTED_BUT_OUTDATED = -1;
    /**
     * Lazily built flat list of every page and its sub pages, filled by getAllPages and then
     * reused by the formula, populate and lookup helpers.
     */
    private List<ProcedurePage> pages;
    /**
     * Maps a step index on the visited path to the ProcedurePage shown at that step. Slots past
     * count - 1 can keep pages from a longer path the user later backed out of.
     */
    private Map<Integer, Object> mViewTags = new HashMap<Integer, Object>();
    private int mCurrentPageId = PAGE_ID_ENTRY;
    /**
     * Shared between the recursive nextPage calls: it turns true once the walk passes the current
     * page, so the next page it meets is the answer. The one-argument overload resets it before
     * each search.
     */
    private boolean useNext;
    private Procedure mProcedure;
    private ViewAnimator mBaseViews;
    /**
     * Number of steps taken. The entry screen is 0, each forward move adds one (the review screen
     * included) and each back move subtracts one.
     */
    private int count;
    private double mLatitude;
    private double mLongitude;
    /**
     * Starts as "never reported" so that a fresh case sends no coordinates until getLocation sees
     * a fix.
     */
    private double mLocationPrecision = LOCATION_NEVER_REPORTED;
    private EditText mPatientIdEntry;
    private Spinner mFacilitySpinner;
    private int mFacilityId;
    private String mFacilityName;
    private int mPrefixSelected = -1;
    private LocationListener locListener;
    private long mQuestionnaireId;
    /**
     * Maps request codes of pending activity results to question ids.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> mPendingActivityResults = new HashMap<Integer, Integer>();
    private AlertDialog mIdPrefixDialog;
    /**
     * Id of the picture element on the page last wrapped, passed with the camera or gallery intent
     * so the result can be routed back to that element.
     */
    private int mElementId;
    private AlertDialog mCameraDialog;
    private ImageView mRightIcon;
    private ProgressBar mProgressBar;
    private TextView mTitle;
    private View mBackLayout;
    private LoadPatientTask loadPatientTask;
    /**
     * Id of the question whose answer is printed, or -1 when there is none. It is skipped by
     * navigation and shown only through showPrintPage.
     */
    private int printQuestionId = -1;
    /**
     * Page id that the replay loop in onCreate stops at. nextPage overwrites it with the current
     * page when validation fails, which ends the replay there.
     */
    private int goalId;
    private String uploadedBy;
    private String lastUpdated;
    private FormulaHelper formulaHelper;
    /**
     * True while the print page is shown. It blocks the back key and makes the action bar back
     * button discard the case.
     */
    private boolean isPrintPage = false;
    private String mStartTime;
    private String mEndTime;
    private String mDuration;
    /**
     * Cleared when saved answers are restored, so a resumed case does not start a server lookup of
     * patient fields that would overwrite them.
     */
    private boolean isNeedLoadPatient = true;
    private List<FormulaElement> formula_elements;
    private List<Questionnaire> questionnaires;
    /**
     * Kept so that a new validation error cancels the previous toast instead of queuing behind it.
     */
    private Toast errorToast = null;
    /**
     * Entry screen view, kept so going back from the first question can re-add the same view with
     * its typed patient id.
     */
    private View procedureBeginPage;

    /**
     * Depth-first search for the page after current, skipping the print question. It returns null
     * when current is the last page reachable with the present answers, or when current is null
     * and so never matched.
     */
    private ProcedurePage nextPage(ProcedurePage[] procedurePages, ProcedurePage current) {
        if (procedurePages == null)
            return null;

        for (ProcedurePage page : procedurePages) {
            // This check runs before the match test on the same iteration, so current itself is
            // never returned; only a page visited after useNext was set qualifies.
            if (useNext && page.element.id != printQuestionId)
                return page;

            if (page == current)
                useNext = true;

            // Compute the next page based on the branching.
            if (page.branchings == null)
                continue;

            for (Answer answer : page.element.getAnswers()) {
                // Searches only the branch array keyed by each answer that getAnswers returns, so
                // branch pages come right after their page and before its next sibling. Trace:
                // pages [A, B], A branches to [A1, A2]; from A2 the inner walk sets useNext and
                // returns null, and the outer loop then returns B.
                ProcedurePage possible = nextPage(page.branchings.get(answer.getId()), current);
                if (possible != null && possible.element.id != printQuestionId)
                    return possible;
            }
        }
        return null;
    }

    private ProcedurePage nextPage(ProcedurePage current) {
        // Must be reset here, because the recursive overload only ever sets it to true.
        useNext = false;
        return nextPage(mProcedure.pages, current);
    }

    /**
     * Moves forward one step. From the entry screen it checks the patient id and facility; from a
     * question page it validates the answer, then shows the next page or, when none is left, the
     * review screen. On failure it stays put and, through goalId, stops the replay loop in
     * onCreate.
     */
    private void nextPage() {
        final View current = mBaseViews.getCurrentView();
        View joined = null;
        if (mCurrentPageId == PAGE_ID_ENTRY && mProcedure.getPageCount() > 0) {
            // A blank or whitespace-only patient id keeps the user on the entry screen; facility
            // id 0 is the spinner's placeholder entry.
            if (TextUtils.isEmpty(mPatientIdEntry.getText().toString().trim())) {
                Toast.makeText(ProcedureRunnerActivity.this,
                        R.string.procedure_runner_patient_id_toast, Toast.LENGTH_SHORT).show();
            } else if (mFacilityId == 0) {
                Toast.makeText(ProcedureRunnerActivity.this,
                        R.string.procedure_runner_facility_toast, Toast.LENGTH_SHORT).show();
            } else {
                ActivityUtil.savePatientId(this, mPatientIdEntry.getText().toString().trim());
                LogUtil.log(TAG, "start: " + mPatientIdEntry.getText().toString());
                // The server lookup of patient fields starts only for a case without restored
                // answers and with network access. A running lookup for an earlier id is cancelled
                // first.
                if (isNeedLoadPatient && NetworkUtil.hasNetConnectivity(this)) {
                    if (loadPatientTask != null) {
                        loadPatientTask.cancel(true);
                    }
                    loadPatientTask = new LoadPatientTask(this, mPatientIdEntry.getText().toString().trim());
                    loadPatientTask.executeInParallel();
                }

                // Passing true makes wrapViewWithInterface record this page in slot count; count
                // is raised below, once the view is in place.
                mCurrentPageId = mProcedure.getFirstId();
                joined = wrapViewWithInterface(mProcedure.getPage(mCurrentPageId).getView(this), true);
            }
        } else {
            // On the review screen this slot holds no page of the current path, so currPage can be
            // null; the null check below then lets the search run and end on the review screen
            // again.
            ProcedurePage currPage = (ProcedurePage) mViewTags.get(count - 1);
            if (currPage == null || currPage.element.validate()) {
                ProcedurePage newPage = nextPage(currPage);
                if (newPage != null) {
                    mCurrentPageId = newPage.element.id;
                    joined = wrapViewWithInterface(mProcedure.getPage(mCurrentPageId).getView(this), true);
                } else {
                    // No page follows on the present path, so the review screen is built from the
                    // slots recorded so far.
                    mCurrentPageId = PAGE_SUBMISSION;
                    joined = buildProcedureDoneView();
                }
            } else {
                if (errorToast != null) {
                    errorToast.cancel();
                }
                errorToast = Toast.makeText(this, currPage.element.getErrorMessage(),
                        Toast.LENGTH_LONG);
                errorToast.show();
                // Pointing goalId at the current page ends the replay loop in onCreate at the
                // first page that fails validation.
                goalId = mCurrentPageId;
            }
        }

        if (joined != null) {
            // The page being left drops its cached views and web views, so the next visit builds
            // fresh views; errors while releasing are ignored.
            ProcedurePage oldPage = (ProcedurePage) mViewTags.get(count - 1);
            if (oldPage != null) {
                try {
                    oldPage.element.releaseWebViews();
                    oldPage.setCachedView(null);
                    oldPage.element.setCachedView(null);
                } catch (Exception e) {
                }
            }

            try {
                ActivityUtil.dismissVirtualKeyboard(mBaseViews);
                mBaseViews.addView(joined, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mBaseViews.removeView(current);
                // count rises only after the new view is added and the old one removed. An
                // exception there skips the increment, so the path stays as it was.
                count++;
            } catch (Exception e) {
            }
        }
        updateNextPrev();
    }

    /**
     * Moves back one step, or cancels the activity when already on the entry screen. It releases
     * any page left in slot count, the slot past the current page, then decrements count and shows
     * the page in the new slot count - 1, or the entry screen when that slot is empty.
     */
    private void prevPage() {
        if (mCurrentPageId == PAGE_ID_ENTRY) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        } else {
            View current = null;
            ProcedurePage currPage = (ProcedurePage) mViewTags.get(count - 1);
            ProcedurePage prevPage = (ProcedurePage) mViewTags.get(count - 2);
            current = mBaseViews.getCurrentView();
            try {
                mBaseViews.removeView(current);
            } catch (Exception e) {
            }

            // Slot count holds a page only if the path once went further than the current step.
            // Its view is detached and its caches cleared so a later forward visit rebuilds it.
            ProcedurePage nextPage = (ProcedurePage) mViewTags.get(count);
            if (nextPage != null) {

                try {
                    View nextView = nextPage.getView(this);
                    ViewGroup parent = (ViewGroup) nextView.getParent();
                    parent.removeView(nextView);
                    nextPage.setCachedView(null);
                    nextPage.element.setCachedView(null);
                    nextPage.element.releaseWebViews();
                } catch (Exception e) {

                }
            }
            // Trace: path A, B then review gives count 3; back makes it 2 and shows slot 1 (B),
            // again gives 1 and slot 0 (A), and again gives 0 and slot -1, which is empty, so the
            // entry screen returns.
            count--;
            prevPage = (ProcedurePage) mViewTags.get(count - 1);
            if (prevPage == null) {
                mBaseViews.addView(procedureBeginPage);
                mCurrentPageId = PAGE_ID_ENTRY;
            } else {
                // False, because this page already sits in slot count - 1 and must not be recorded
                // again.
                View joined = wrapViewWithInterface(prevPage.getView(ProcedureRunnerActivity.this), false);
                mBaseViews.addView(joined, 0);
                mCurrentPageId = prevPage.element.id;
                ActivityUtil.dismissVirtualKeyboard(mBaseViews);
            }
        }
        updateNextPrev();
    }

    /**
     * One step of the skip-to-review loop: it records the next page in the next slot without
     * building its view or validating anything. When no page is left it shows the review screen,
     * and in both cases it advances count.
     */
    private void jumpToEnd() {
        ProcedurePage currPage = (ProcedurePage) mViewTags.get(count - 1);
        ProcedurePage newPage = nextPage(currPage);
        if (newPage != null) {
            mCurrentPageId = newPage.element.id;
            // The page is only recorded, so the loop in onClick can keep calling this until
            // mCurrentPageId becomes the review screen id.
            mViewTags.put(count, newPage);
        } else {
            View current = null;
            current = mBaseViews.getCurrentView();
            mCurrentPageId = PAGE_SUBMISSION;
            mBaseViews.addView(buildProcedureDoneView());
            try {
                mBaseViews.removeView(current);
            } catch (Exception e) {
            }
            updateNextPrev();
        }
        // Raised in both branches, so the review screen occupies its own slot as it does when
        // reached through nextPage.
        count++;
    }

    /**
     * Shows the page in slot count - 1 after the review list click handler has moved count back to
     * the clicked question. The view is added only when that slot's page has the given id; an
     * empty slot brings back the entry screen.
     */
    private void jumpToQuestion(int id) {

        View current = null;

        current = mBaseViews.getCurrentView();
        try {
            mBaseViews.removeView(current);
        } catch (Exception e) {
        }

        ProcedurePage prevPage = (ProcedurePage) mViewTags.get(count - 1);
        if (prevPage == null) {
            mBaseViews.addView(procedureBeginPage);
            mCurrentPageId = PAGE_ID_ENTRY;
        } else {
            mCurrentPageId = prevPage.element.id;
            if(id == mCurrentPageId) {
                View joined = wrapViewWithInterface(prevPage.getView(ProcedureRunnerActivity.this), false);
                mBaseViews.addView(joined, 0);
            }
            ActivityUtil.dismissVirtualKeyboard(mBaseViews);
        }
    }

    /**
     * Builds the review screen: patient id, requester name and facility, the upload, draft and
     * discard buttons, an optional print button, and one list row per answerable page on the path,
     * with clicks that jump back to that question.
     */
    private View buildProcedureDoneView() {
        View page = getLayoutInflater().inflate(R.layout.procedure_runner_done, null);
        page.setId(PAGE_SUBMISSION);

        TextView patientTxt = (TextView) page.findViewById(R.id.procedure_done_patient);
        patientTxt.setTypeface(Application.getTypeface());
        patientTxt.setText(mPatientIdEntry.getText().toString());
        TextView reqs = (TextView) page.findViewById(R.id.procedure_done_requester);
        reqs.setTypeface(Application.getTypeface());
        reqs.setText(getName());
        TextView facTxt = (TextView) page.findViewById(R.id.procedure_done_location);
        facTxt.setTypeface(Application.getTypeface());
        facTxt.setText(mFacilitySpinner.getSelectedItem().toString());
        page.findViewById(R.id.procedure_done_upload).setOnClickListener(this);
        page.findViewById(R.id.procedure_done_draft).setOnClickListener(this);
        page.findViewById(R.id.procedure_done_discard).setOnClickListener(this);
        // The print button appears only when the procedure has a print question, either from
        // Constants.Print or from the lookup by question text in onCreate.
        if (printQuestionId != -1) {
            View btnPrint = page.findViewById(R.id.procedure_btnPrint);
            btnPrint.setVisibility(View.VISIBLE);
            btnPrint.setOnClickListener(this);
        }

        questionnaires = new ArrayList<>();
        // Reads keys 0 to count - 1, the visits of the path taken (entries past them are left
        // from a longer path before going back). Video and text elements carry no answer and are
        // left out of the review.
        for (int i = 0; i < count; i++) {
            ProcedurePage procedurePage = (ProcedurePage) mViewTags.get(i);
            if (procedurePage != null) {
                ProcedureElement element = procedurePage.element;
                if (!(element instanceof VideoElement) && !(element instanceof TextElement)) {
                    String answer = element.getReviewAnswer();
                    if (answer.isEmpty()) {
                        // Choice elements and free-entry elements get different placeholder texts
                        // when the review answer is empty.
                        if (element instanceof RadioElement || element instanceof MultiSelectElement) {
                            answer = "Not answered.";
                        } else {
                            answer = "No answer.";
                        }
                    }
                    questionnaires.add(new Questionnaire(element.id, element.getQuestion(),
                            answer, element.getCoverPhoto(this)));
                }
            }
        }

        ListView listView = (ListView) page.findViewById(R.id.procedure_done_list_view);
        listView.setAdapter(new QuestionnaireAdapter(ProcedureRunnerActivity.this, questionnaires));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Looks up the question id of the clicked row, then walks count back one slot at a
                // time until slot count - 1 holds that question, so the path is cut back to it.
                int qid = ((Questionnaire) ((QuestionnaireAdapter) parent.getAdapter())
                        .getItem(position)).id;
                boolean searching = true;
                while (searching) {
                    // Trace: path A, B, C on review gives count 4; clicking B tries slot 2 (C) at
                    // count 3, then slot 1 (B) at count 2, which matches, and jumpToQuestion shows
                    // B.
                    count--;
                    ProcedurePage prevPage = (ProcedurePage) mViewTags.get(count - 1);
                    if (prevPage != null) {
                        if(prevPage.element.id == qid) {
                            jumpToQuestion(qid);
                            searching = false;
                        }
                    }
                    // Stops at count 1, where the only slot left is the first question.
                    if (count <= 1) {
                        searching = false;
                    }
                }
            }

        });

        return page;
    }

    /**
     * Returns the display name of the signed-in user, found by matching the stored username
     * preference against either the username or the email column. It falls back to the preference
     * value itself when no row matches.
     */
    private String getName() {
        String useremailid = ContextUtil.getPrefsString(ProcedureRunnerActivity.this,
                "com.ralbelor.shruti.Preferences.username", "prefs_username");
        ClickDBHelper db = ClickDBHelper.getInstance(this);
        // Reads on the shared helper are serialized by locking the helper instance.
        synchronized (db) {
            SQLiteDatabase handle = db.getReadableDatabase();
            Cursor cursor = handle.rawQuery("SELECT name FROM user WHERE username = ? OR email = ?",
                    new String[]{useremailid, useremailid});
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    useremailid = cursor.getString(0);
                }
                cursor.close();
            }

        }
        return useremailid;
    }

    /**
     * Step number for the progress bar, or -1 when no procedure is loaded or the print page is
     * showing; updateNextPrev switches the action bar layout on that -1.
     */
    private int currentProg() {
        if (mProcedure == null || mCurrentPageId == printQuestionId) {
            return -1;
        }
        return mProcedure.topIndexOf(mCurrentPageId);
    }

    @Override
    public void onBackPressed() {
        // The print page has no previous page on the path, so the back key is ignored there.
        if (isPrintPage) {  // Not allow back pressed on print screen
            return;
        }
        prevPage();
    }

    /**
     * Installs the custom action bar: back arrow, title, right icon that skips to the review
     * screen, and progress bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getSupportActionBar().setCustomView(R.layout.custom_actionbar);

        mBackLayout = this.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_layout);
        // On the print page the back button ends the case through discardAndFinish; elsewhere it
        // steps back like the back key.
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPrintPage){
                    discardAndFinish();
                }else{
                    prevPage();
                }
            }
        });
        this.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_text
        ).setVisibility(View.GONE);

        mTitle = (TextView) this.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        if (mProcedure != null) {
            mTitle.setText(mProcedure.title);
        }
        mRightIcon = (ImageView) this.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_icon);
        mRightIcon.setVisibility(View.VISIBLE);
        mRightIcon.setOnClickListener(this);

        mProgressBar = (ProgressBar) this.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progress);

        // updateNextPrev has already run from onCreate while these views were still null, so it
        // runs again now that they exist.
        updateNextPrev();

        if (isPrintPage) {
            mBackLayout.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    /**
     * Confirmation for discarding a case. Yes clears the stored patient id, facility id and saved
     * questionnaire so the next run starts empty, then finishes with RESULT_CANCELED.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_EARLY_PROCEDURE_EXIT:
                dialog = new AlertDialog.Builder(ProcedureRunnerActivity.this)
                        .setIcon(R.drawable.icon2)
                        .setTitle(R.string.discard_case_confirm_title)
                        .setPositiveButton(R.string.discard_case_confirm_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        setResult(RESULT_CANCELED, null);
                                        ActivityUtil.savePatientId(ProcedureRunnerActivity.this, "");
                                        ActivityUtil.saveFacilityId(ProcedureRunnerActivity.this, -1);
                                        ActivityUtil.saveQuestionnaire(ProcedureRunnerActivity.this, null);
                                        finish();
                                    }
                                }).setNegativeButton(R.string.cancel, null).create();
        }
        return dialog;
    }

    /**
     * Central click handler for the navigation, entry screen, review screen, print page and action
     * bar buttons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.procedure_runner_next:
            case R.id.procedure_begin:
                // Saved after the move, so the stored page id is the one the user now sees;
                // saveQuestionnaire skips the save while slot count - 1 is empty, as on the entry
                // screen.
                nextPage();
                saveQuestionnaire();
                break;
            case R.id.procedure_runner_prev:
                prevPage();
                saveQuestionnaire();
                break;
            case R.id.procedure_runner_camera:
                // The camera button offers two sources; index 0 launches the camera and index 1
                // the content picker, matching the order of items.
                CharSequence items[] = new CharSequence[]{"Camera", "Library"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Add image");
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    mCameraDialog.dismiss();
                                } catch (Exception e) {
                                }

                            }
                        });
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mCameraDialog.dismiss();
                        } catch (Exception e) {
                        }
                        Intent intent = null;
                        int code = 0;
                        if (which == 0) {
                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());

                            intent = new Intent();
                            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes its photo to one fixed file in the external cache
                            // dir, so each capture replaces the previous one.
                            File f = new File(getExternalCacheDir(), "camera.jpg");
                            if (f.getParentFile() != null) {
                                f.getParentFile().mkdirs();
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(f));
                            // Size limit of 3 * 1024 * 1024 = 3145728 bytes, cast to long because
                            // the extra is read as a long.
                            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) 3 * 1024 * 1024);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            code = PictureElement.PICK_IMAGE_FROM_CAMERA;
                        } else if (which == 1) {
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            code = PictureElement.PICK_IMAGE_FROM_GALLERY;
                        }
                        if (intent != null) {
                            // The question id rides in the intent only so that the
                            // startActivityForResult override can map the request code to this
                            // element.
                            intent.putExtra(QUESTION_INTENT_KEY, mElementId);
                            startActivityForResult(intent, code);
                        }
                    }
                });
                mCameraDialog = builder.create();
                mCameraDialog.show();
                break;
            case R.id.action_bar_right_icon:
                // Calls jumpToEnd until the review screen is reached. It relies on the path search
                // ending, since this loop performs no validation.
                while (mCurrentPageId != PAGE_SUBMISSION) {
                    jumpToEnd();
                }
                updateNextPrev();
                break;
            case R.id.procedure_id_scan_id:
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setButtonNoByID(R.string.cancel);
                integrator.setButtonYesByID(R.string.install_zxing_ok);
                integrator.setTitle(null);
                integrator.setMessageByID(R.string.install_zxing_prompt);
                integrator.initiateScan();
                break;
            case R.id.procedure_id_prefix:
                generateId();
                break;
            case R.id.procedure_print:
                printInfor();
                break;
            case R.id.procedure_done_upload:
                requestPassword(false);
                break;
            case R.id.procedure_done_draft:
                requestPassword(true);
                break;
            case R.id.procedure_done_discard:
                showDialog(DIALOG_EARLY_PROCEDURE_EXIT);
                break;
            case R.id.procedure_btnPrint:
                // The page id is set before the forced save, so the stored state names the print
                // page and onCreate reopens it through showPrintPage.
                mCurrentPageId = printQuestionId;
                saveQuestionnaire(true);
                showPrintPage();
                break;
        }
    }

    /**
     * Builds a patient id from the last bracketed part of the facility name, the last three
     * characters of the stored username and a local id from ActivityUtil. It then makes the field
     * unfocusable so the generated id cannot be edited.
     */
    private void generateId() {
        String facilityName = "";
        if (mFacilityId > 0 && mFacilityName != null) {
            // get facility name inside of brackets
            Pattern pattern = Pattern.compile("\\((.+?)\\)");
            Matcher matcher = pattern.matcher(mFacilityName);
            // Each match overwrites the previous one, so "Town (A) (B)" gives "B"; no brackets
            // leave an empty prefix.
            while (matcher.find()) {
                facilityName = matcher.group(1);
            }
        }
        String username = ContextUtil.getPrefsString(ProcedureRunnerActivity.this,
                "com.ralbelor.shruti.Preferences.username", "prefs_username");
        username = username.substring(username.length() - 3);
        mPatientIdEntry.setText(facilityName + username + ActivityUtil.getLocalPatientId2(this));
        mPatientIdEntry.setFocusable(false);
    }

    /**
     * Clears the stored patient id, facility id and questionnaire, finishes, and also finishes the
     * recorded base activity unless it is the HomeActivity. Exceptions are swallowed so the exit
     * goes ahead.
     */
    private void discardAndFinish() {
        try {
            ActivityUtil.savePatientId(ProcedureRunnerActivity.this, "");
            ActivityUtil.saveFacilityId(ProcedureRunnerActivity.this, -1);
            ActivityUtil.saveQuestionnaire(ProcedureRunnerActivity.this, null);
            this.finish();
            Activity baseActivity = CommonModelClass.getSingletonObject().getbaseActivity();
            if (baseActivity != null) {
                if (baseActivity instanceof HomeActivity) {
                } else {
                    baseActivity.finish();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Moves the question id extra into mPendingActivityResults under the request code, so
     * onActivityResult can hand the result to that element. The extra is removed before launch;
     * without the extra, or with -1, nothing is mapped.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        int questionId = intent.getIntExtra(QUESTION_INTENT_KEY, -1);
        if (questionId != -1) {
            mPendingActivityResults.put(requestCode, questionId);
            intent.removeExtra(QUESTION_INTENT_KEY);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Allow elements to handle their own activity results.
        try {
            // With no mapping for this code, unboxing the null Integer throws
            // NullPointerException, and an element that is not an OnActivityResultListener throws
            // ClassCastException. Both are caught, so the result falls through to the switch
            // below.
            int id = mPendingActivityResults.get(requestCode);
            ProcedurePage procedurePage = mProcedure.getPage(id);
            OnActivityResultListener listener = (OnActivityResultListener) (procedurePage.element);
            if (listener.onActivityResult(this, requestCode, resultCode, intent))
                return;
        } catch (ClassCastException e) {
        } catch (NullPointerException e) {
        }

        // Only results handled above see cancelled or failed results; the cases below run for
        // RESULT_OK alone.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            // Zxing
            case IntentIntegrator.REQUEST_CODE:
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
                        resultCode, intent);
                if (result != null) {
                    String id = result.getContents();
                    if (id != null) {
                        // Takes the first line of the scanned text and keeps what follows its
                        // first colon, trimmed. For example "ID: 4521\nName" gives "4521"; a first
                        // line with no colon, a leading colon or nothing after it gives "".
                        String[] splits = id.split("\n");
                        if (splits != null && splits.length > 0) {
                            String firstLine = splits[0];
                            int index = firstLine.indexOf(":");
                            if (index > 0 && (index + 1 < firstLine.length()))
                                id = firstLine.substring(index + 1, firstLine.length()).trim();
                            else
                                id = "";
                        }
                        EditText idtxt = (EditText) findViewById(R.id.procedure_id_entry);
                        idtxt.setText(id);
                        idtxt.setSelection(id.length());
                    }
                }
                break;
            // Image to attach.
            case PictureElement.IMAGE_REVIEW:
                // A reviewed image arrives as a content Uri plus its question id and tag, and
                // AttachImageTask copies it into the image table.
                Uri image = intent.getParcelableExtra(PictureElement.EXTRA_BITMAP);
                int questionId = intent.getIntExtra(PictureElement.EXTRA_ID, -1);
                String tag = intent.getStringExtra(PictureElement.EXTRA_TAG);
                if (image != null && questionId != -1) {
                    AttachImageTask task = new AttachImageTask(this, questionId, tag);
                    task.executeInParallel(image);
                    startAsyncTask(task);
                }
                break;
            // The printer result needs no handling, but this case keeps it out of the
            // unexpected-result log.
            case REQUEST_CODE_PRINTER:
                break;
            default:
                Log.d(TAG, "Unexpected activity result " + requestCode);
                break;
        }
    }

    /**
     * Shows a password dialog. On submit, LocalAuthentication turns the password into a private
     * key for the calling user, and a non-null key queues the case as upload or draft; a null key
     * shows a failure toast and keeps the dialog open.
     */
    private void requestPassword(final boolean isSaveAsDraft) {
        final View authView = LayoutInflater.from(this).inflate(R.layout.submit_authentication,
                null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(authView)
                .setCancelable(true).setInverseBackgroundForced(true).create();
        final String caller = getIntent().getStringExtra(Constants.Extras.USERNAME);
        final EditText password = (EditText) authView
                .findViewById(R.id.SubmitAuthentication_password);
        final Button submit = (Button) authView.findViewById(R.id.SubmitAuthentication_upload);
        // The Enter key in the password field acts as a click on the submit button.
        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Perform action on Enter key press
                        return submit.performClick();
                    }
                }
                return false;
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context ctx = v.getContext();
                LocalAuthentication localAuthentication = new LocalAuthentication();
                String passwordHash = password.getText().toString();
                password.setText("");
                if (ActivityUtil.isDebug(ProcedureRunnerActivity.this)) {
                    TextUtils.isEmpty(passwordHash);
                }
                // The field is cleared before this call, so the typed password does not stay in
                // the dialog whether or not it succeeds.
                passwordHash = localAuthentication.getPrivateKey(ctx, caller, passwordHash);
                if (passwordHash != null) {
                    queueProcedure(isSaveAsDraft, passwordHash);
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                    return;
                }
                Toast.makeText(ctx, R.string.submit_authentication_failure, Toast.LENGTH_SHORT)
                        .show();
                password.requestFocus();

            }
        });
        dialog.show();
        password.requestFocus();
    }

    /**
     * Builds the case JSON from the visited path and the hidden pages, creates an upload row and
     * starts CreateUploadTask to write the encrypted package there. It first makes sure the app
     * may write external storage.
     */
    private void queueProcedure(final boolean isLocalSave, final String signingKey) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            TedPermission.with(this)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            // When permission is granted later, the same call runs again with the
                            // same arguments; a denial leaves the case unqueued.
                            queueProcedure(isLocalSave, signingKey);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {

                        }
                    })
                    .setDeniedMessage(R.string.write_file_permission_denied_message)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
            return;
        }

        // Runs only once permission is held, so a denied request does not consume an incremental
        // patient id.
        ActivityUtil.increasePatientIncrementalId(this);
        mEndTime = ActivityUtil.getCurrentDateTime();
        mDuration = ActivityUtil.compareDateTimes(mStartTime, mEndTime);
        JSONObject result;
        ArrayList<BundledResource> resources = new ArrayList<ProcedureElement.BundledResource>();

        final int requester = getIntent().getIntExtra(Constants.Extras.USER_ID, 0);
        try {
            String deviceUniqueNumber;
            final TelephonyManager tm = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The telephony device id is used only when READ_PHONE_STATE is already granted;
            // otherwise a pseudo id from Util takes its place.
            if (tm != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                deviceUniqueNumber = tm.getDeviceId();
            } else {
                deviceUniqueNumber = Util.getUniquePsuedoID();
            }
            result = mProcedure.contentsToJSON(false);
            JSONArray questionsJSON = new JSONArray();
            // Only pages on the visited path are exported, so answers on branches the user did not
            // take are omitted. On the review page count - 1 is its own slot, so the path is keys 0
            // to count - 2. Series elements write their own entries and add no bundled resources.
            for (int i = 0; i < count - 1; i++) {
                try {
                    ProcedurePage procedurePage = (ProcedurePage) mViewTags.get(i);
                    if (procedurePage != null) {
                        if (procedurePage.element instanceof SeriesElement) {
                            ((SeriesElement) procedurePage.element).contentsToJSON(questionsJSON);
                        } else {
                            JSONObject obj = procedurePage.element.contentsToJSON();
                            if (obj != null) {
                                questionsJSON.put(obj);
                            }
                            procedurePage.element.putBundledResources(resources);

                        }
                    }
                } catch (ClassCastException e) {
                }
            }
            // Every hidden page is exported, whether or not it lies on the visited path, after the
            // path questions.
            if (mProcedure.hiddenPages != null) {
                for (ProcedurePage page : mProcedure.hiddenPages) {
                    JSONObject element = page.element.contentsToJSON();
                    if (element != null) {
                        questionsJSON.put(element);
                    }
                }
            }

            result.put("questions", questionsJSON);
            result.put("requester", requester);
            result.put("patient_id", mPatientIdEntry.getText().toString());
            result.put("procedure_id", mProcedure.getId());
            result.put("is_draft", isLocalSave);
            // Coordinates are sent as soon as any fix was used, with precision -1 when only the
            // last known location was available.
            if (mLocationPrecision != LOCATION_NEVER_REPORTED) {
                result.put("latitude", mLatitude);
                result.put("longitude", mLongitude);
                result.put("precision", mLocationPrecision);
            }
            final String mainCase = getIntent().getStringExtra(Constants.Extras.CASE_ID);
            if (mainCase != null) {
                result.put("main_case", mainCase);
            }

            result.put("user_agent", ContextUtil.getFullIdentifier(this));

            // Facility id 0 is the spinner placeholder and is left out of the JSON.
            if (mFacilityId > 0) {
                result.put("facility_id", mFacilityId);
            }
            result.put("device_unique_number", deviceUniqueNumber);
            result.put("start_time", "" + mStartTime);
            result.put("end_time", "" + mEndTime);
            result.put("duration", mDuration);
        } catch (JSONException e) {
            Crashlytics.log("Unable to write procedure to JSON.");
            // A JSONException here means a put failed on values built in this method, so it is
            // turned into a RuntimeException rather than ignored.
            throw new RuntimeException("Internal error handling JSON constructor.");
        }

        String answersData = result.toString();
        Log.i("answers", answersData);
        BundledResource[] bundledResources = resources.toArray(new BundledResource[resources.size()]);

        CreateUploadTask task = new CreateUploadTask(this, bundledResources);
        final String submitter = getIntent().getStringExtra(Constants.Extras.REAL_NAME);
        final String signingId = getIntent()
                .getStringExtra(Constants.Extras.SIGNING_ID);

        final String pubKey = ContextUtil.getPrefsString(ProcedureRunnerActivity.this,
                Constants.Prefs.PREFS_NAME, Constants.Prefs.DEVICE_PUBLIC_KEY, "");

        ContentValues values = new ContentValues();
        values.put("upload_submitter", submitter);
        values.put("questionnaire", mProcedure.title);
        values.put("patient_id", mPatientIdEntry.getText().toString());

        // Inserting the upload row first yields the Uri that the task writes the encrypted package
        // to.
        Uri uploadLocation = getContentResolver().insert(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, values);
        // The argument order (output Uri, answers, signing key, signing id, device public key)
        // must match the params indexes read in CreateUploadTask.doInBackground.
        task.executeInParallel(uploadLocation.toString(), answersData, signingKey, signingId,
                pubKey);
        ActivityUtil.savePatientId(ProcedureRunnerActivity.this, "");
        startAsyncTask(task);
        ActivityUtil.saveQuestionnaire(ProcedureRunnerActivity.this, null);

    }

    /**
     * Switches the action bar between two layouts: without a step number it shows back and title;
     * with one it shows the menu icon and a progress bar at step prog + 1 of the page count. Each
     * view is null-checked because this runs before onCreateOptionsMenu has found them.
     */
    private void updateNextPrev() {
        int prog = currentProg();
        if (prog == -1) {
            if (mRightIcon != null) {
                mRightIcon.setVisibility(View.INVISIBLE);
            }
            if (mBackLayout != null) {
                mBackLayout.setVisibility(View.VISIBLE);
            }
            if (mTitle != null) {
                mTitle.setVisibility(View.VISIBLE);
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        } else {
            if (mRightIcon != null) {
                mRightIcon.setVisibility(View.VISIBLE);
                mRightIcon.setImageResource(R.drawable.icon_menu);
            }
            if (mBackLayout != null) {
                mBackLayout.setVisibility(View.GONE);
            }
            if (mTitle != null) {
                mTitle.setVisibility(View.GONE);
            }
            // prog is zero-based, so the first page shows progress 1 out of getPageCount.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setMax(mProcedure.getPageCount());
                mProgressBar.setProgress(prog + 1);
            }
        }
    }

    /**
     * Builds the variable map for formulas: four fixed "$" entries plus "q" followed by the
     * element id for every page and hidden page. Multiple-answer elements map to a list of answers
     * and others to the first answer's text, so those need at least one answer.
     */
    public Map<String, Object> getInputs() {
        pages = getAllPages();
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("$patient_ID", mPatientIdEntry.getText());
        result.put("$facility", mFacilityName);
        result.put("$uploaded_by", uploadedBy);
        result.put("$last_updated", lastUpdated);
        for (ProcedurePage p : pages) {
            Answer[] actualAnswer = p.element.getAnswers();
            result.put("q" + p.element.id, p.element.isMultiple() ? Arrays
                    .asList(actualAnswer) : actualAnswer[0].toString());
        }

        List<ProcedurePage> hiddenPages = mProcedure.hiddenPages;
        if (hiddenPages != null && !hiddenPages.isEmpty()) {
            for (ProcedurePage p : hiddenPages) {
                Answer[] actualAnswer = p.element.getAnswers();
                String key = "q" + p.element.id;
                // A hidden page never overwrites an entry already set by a visible page with the
                // same id.
                if (!result.containsKey(key)) {
                    result.put(key, p.element.isMultiple() ? Arrays.asList(actualAnswer)
                            : actualAnswer[0].toString());
                }
            }
        }

        return result;
    }

    /**
     * Flattens the procedure into each top-level page followed by its sub pages, skipping null
     * entries. The list is built once and the cached copy is returned afterwards, so later changes
     * to the procedure are not picked up.
     */
    public List<ProcedurePage> getAllPages() {
        if (pages != null) {
            return pages;
        }
        pages = new LinkedList<ProcedurePage>();
        for (int i = 0; i < mProcedure.pages.length; i++) {
            ProcedurePage page = mProcedure.pages[i];
            if (page != null) {
                pages.add(page);
                pages.addAll(page.getSubPages());
            }
        }
        return pages;
    }

    /**
     * Cached list of every formula element among all pages and then hidden pages; it is built on
     * the first call and reused afterwards.
     */
    public List<FormulaElement> getFormulaElements() {
        if (formula_elements != null) {
            return formula_elements;
        } else {
            pages = getAllPages();
            formula_elements = new LinkedList<FormulaElement>();

            for (ProcedurePage p : pages) {
                if (p.element instanceof FormulaElement) {
                    formula_elements.add((FormulaElement) p.element);
                }
            }
            List<ProcedurePage> hiddenPages = mProcedure.hiddenPages;
            if (hiddenPages != null) {
                for (ProcedurePage p : hiddenPages) {
                    if (p.element instanceof FormulaElement) {
                        formula_elements.add((FormulaElement) p.element);
                    }
                }
            }

            return formula_elements;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        // The questionnaire id selects the print question from Constants.Print and decides whether
        // a persisted QuestionnaireInstance belongs to this procedure.
        mQuestionnaireId = getIntent().getLongExtra(QUESTIONNAIRE_ID, -1);
        printQuestionId = Constants.Print.getPrintQuestionId(mQuestionnaireId);
        uploadedBy = getIntent().getStringExtra(Constants.Extras.REAL_NAME);
        lastUpdated = new SimpleDateFormat("yyyy MMM dd HH:mm").format(new Date());
        formulaHelper = new FormulaHelper(ProcedureRunnerActivity.this);
        mBaseViews = new ViewAnimator(this);
        mBaseViews.setBackgroundColor(getResources().getColor(android.R.color.white));
        LayoutInflater inflater = getLayoutInflater();

        procedureBeginPage = inflater.inflate(R.layout.procedure_runner_id_entry, null);
        procedureBeginPage.setId(PAGE_ID_ENTRY);

        mBaseViews.addView(procedureBeginPage);

        // Patient id precedence: the saved instance state, then the intent extra, then the id
        // stored by ActivityUtil; a persisted questionnaire restored below can still replace the
        // field text.
        String savedPatientId = savedInstanceState != null ? savedInstanceState.getString("patientId") : null;
        if (savedPatientId == null) {
            savedPatientId = getIntent().getStringExtra(Constants.Extras.PATIENT_ID);
        }

        String patient_id = ActivityUtil.getPatientId(this);
        if (!TextUtils.isEmpty(savedPatientId)) {
            patient_id = savedPatientId;
        }

        mPatientIdEntry = (EditText) procedureBeginPage.findViewById(R.id.procedure_id_entry);
        mPatientIdEntry.setText(patient_id == null ? "" : patient_id);
        // The keyboard's Done action behaves like the begin button.
        mPatientIdEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    onClick(findViewById(R.id.procedure_begin));
                    return true;
                }
                return false;
            }
        });
        TextView textView = (TextView) procedureBeginPage.findViewById(R.id.start_time);
        mStartTime = ActivityUtil.getCurrentDateTime();
        textView.setText(getString(R.string.start_time, mStartTime));

        try {
            JSONObject answers = null;
            // Restore precedence: a saved instance state with answers wins, and otherwise a
            // persisted questionnaire counts only when its id matches this questionnaire; with
            // neither, the case starts fresh on the entry screen.
            if (savedInstanceState != null && savedInstanceState.getString("answers") != null) {
                String answersString = savedInstanceState.getString("answers");
                answers = new JSONObject(answersString);
                mCurrentPageId = savedInstanceState.getInt("currentPageId");
                mFacilityId = savedInstanceState.getInt("facilityId");
                mLongitude = savedInstanceState.getDouble("longitude");
                mLatitude = savedInstanceState.getDouble("latitude");
                mLocationPrecision = savedInstanceState.getDouble("locationPrecision");
                mPendingActivityResults = (HashMap<Integer, Integer>) savedInstanceState
                        .getSerializable("pendingActivityResults");
            } else {
                QuestionnaireInstance ins = ActivityUtil.getQuestionnaire(this);
                if (ins != null && ins.getId() == mQuestionnaireId) {
                    answers = new JSONObject(ins.getAnswer());
                    mCurrentPageId = ins.getCurrentPageId();
                    mFacilityId = ins.getFacilityId();
                    mLongitude = ins.getLongitude();
                    mLatitude = ins.getLatitude();
                    mLocationPrecision = ins.getLocationPrecision();
                    mPatientIdEntry.setText(ins.getPatientId());
                    mPendingActivityResults = ins.getPendingActivityResults();
                }
            }

            Uri requestedResource = getIntent().getData();

            Cursor lookup = null;
            try {
                // Reads the procedure row behind the intent's data Uri. A failing query leaves the
                // defaults below, and the empty code string then fails JSON parsing, which ends
                // the activity in the catch blocks.
                lookup = getContentResolver().query(
                        requestedResource,
                        new String[]{"title", "author", "group_id", "procedure",
                                "id_place_holder", "type"}, null, null,
                        null);
            } catch (Exception e) {
            }
            String title = "";
            String author = "";
            String codeString = "";
            int groupId = 0;
            String placeHolder = "";
            String type = "";
            if (lookup != null) {
                lookup.moveToFirst();
                if (lookup.getCount() > 0) {
                    title = lookup.getString(0);
                    author = lookup.getString(1);
                    groupId = lookup.getInt(2);
                    // The procedure definition is stored as a UTF-8 blob holding a JSON array of
                    // pages.
                    codeString = new String(lookup.getBlob(3), Charset.forName("UTF-8"));
                    placeHolder = lookup.getString(4);
                    type = lookup.getString(5);
                }
                lookup.close();
            }
            if (!TextUtils.isEmpty(placeHolder)) {
                mPatientIdEntry.setHint(placeHolder);
            }
            // For procedures of type "case" with no patient id yet, an id is generated at once so
            // the entry screen starts filled in.
            if (type.equalsIgnoreCase("case")) {
                if (TextUtils.isEmpty(patient_id)) {
                    generateId();
                }
            }
            mProcedure = new Procedure(this, requestedResource, title,
                    author,
                    groupId, new JSONArray(codeString));
            if (mProcedure != null) {
                if (answers != null) {
                    // Restored answers are applied to the parsed procedure before any page view is
                    // built, and they disable the server lookup of patient fields.
                    isNeedLoadPatient = false;
                    mProcedure.contentsFromJSON(answers);
                }

                // Without a configured print question, a visible question with exactly this text
                // becomes the print question.
                if (printQuestionId == -1) {
                    ProcedurePage page = getQuestionByName("Tap print at bottom of page");
                    if (page != null && !page.element.isHidden) {
                        printQuestionId = page.element.id;
                    }
                }
            }
        } catch (ProcedureParseException e) {
            Crashlytics.log("Unable to re-parse procedures.");
            Toast.makeText(this, "Error in procedure parsing: " + e.toString(), Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        } catch (JSONException e) {
            Crashlytics.log("Unable to re-parse procedures.");
            Toast.makeText(this, "Error in procedure parsing: " + e.toString(), Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        }

        setTitle(mProcedure.title);
        procedureBeginPage.findViewById(R.id.procedure_begin).setOnClickListener(this);

        procedureBeginPage.findViewById(R.id.procedure_id_scan_id)
                .setOnClickListener(this);

        procedureBeginPage.findViewById(R.id.procedure_id_prefix).setOnClickListener(this);

        List<SpinnerFacilityHolder> facilityList = new ArrayList<SpinnerFacilityHolder>();

        int requester = getIntent().getIntExtra(Constants.Extras.USER_ID, 0);
        SQLiteDatabase sqlDatabase = ClickDBHelper.getInstance(this).getReadableDatabase();

        mFacilitySpinner = ((Spinner) procedureBeginPage
                .findViewById(R.id.procedure_facility_spinner));

        // Index 0 is a placeholder with id 0, which nextPage rejects as "no facility".
        facilityList.add(new SpinnerFacilityHolder(0, getString(R.string.procedure_runner_no_facility_selected)));
        int selectedIndex = 0;
        Cursor cursor = sqlDatabase.query("user_facility",
                new String[]{"facility_id", "facility_name"},
                "user_id = ?",
                new String[]{Integer.toString(requester)}, null, null,
                "facility_name ASC");

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                facilityList.add(new SpinnerFacilityHolder(cursor.getInt(0), cursor.getString(1)));
                // Remembers where the restored facility id appears in the user's list, if it does.
                if (cursor.getInt(0) == mFacilityId) {
                    selectedIndex = facilityList.size() - 1;
                }
            }
        } finally {
            cursor.close();
        }
        // Precedence for the initial selection: the facility id stored by ActivityUtil wins.
        // Otherwise the match found in the loop above (a resumed or recreated case's) is kept, and
        // a new case takes the first real facility (index 1).
        if (facilityList.size() > 1) {
            selectedIndex = Math.max(selectedIndex, 1);
            mFacilityId = facilityList.get(selectedIndex).id;
            mFacilityName = facilityList.get(selectedIndex).name;
        }

        // A facility id stored by ActivityUtil overrides both the restored and the default choice
        // and also sets the name shown on the review screen.
        int fid = ActivityUtil.getFacilityId(this);
        if (fid > 0) {
            mFacilityId = fid;
            for (int i = 0; i < facilityList.size(); i++)
                if (facilityList.get(i).id == mFacilityId) {
                    mFacilityName = facilityList.get(i).name;
                    selectedIndex = i;
                }
        }
        // Each row is inflated fresh and shows the holder's toString, which is the facility name.
        ArrayAdapter<SpinnerFacilityHolder> arrayAdapter = new ArrayAdapter<SpinnerFacilityHolder>(
                ProcedureRunnerActivity.this, R.layout.spinner_item, facilityList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getSystemService
                        (LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.spinner_item, null);
                TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
                textView.setText(facilityList.get(position).toString());
                return rowView;
            }
        };
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mFacilitySpinner.setAdapter(arrayAdapter);
        mFacilitySpinner.setSelection(selectedIndex);
        mFacilitySpinner.setOnItemSelectedListener(this);
        // Rebuilds the path of a restored case: it starts at the entry screen and calls nextPage
        // until it reaches the stored page or the review screen. A fresh case stores the entry
        // screen id, so the loop does not run; a page that fails validation sets goalId and ends
        // it there.
        int currentId = mCurrentPageId;
        goalId = mCurrentPageId;
        mCurrentPageId = PAGE_ID_ENTRY;
        while (mCurrentPageId != PAGE_SUBMISSION && mCurrentPageId != goalId) {
            nextPage();
        }
        updateNextPrev();

        // The content view is set only after the replay, so the first frame already shows the
        // restored page.
        setContentView(mBaseViews);
        setProgressBarVisibility(true);
        mBaseViews.setMeasureAllChildren(false);
        // Enter in the patient id field only hides the keyboard; the Done action above starts the
        // procedure.
        mPatientIdEntry.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        return ActivityUtil.dismissVirtualKeyboard(v);
                    }
                }
                return false;
            }
        });
        // nextPage never stops on the print question, so a case saved on the print page replays to
        // the review screen and then switches to the print page here.
        if (currentId == printQuestionId) {
            showPrintPage();
            updateNextPrev();
        }
    }

    /**
     * Needs fine or coarse location permission. On the first call of a case it seeds the
     * coordinates from the last known GPS fix, else the network fix, then listens to both
     * providers until a fix is accurate enough.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only a case with no reported location takes the last known fix; a restored case keeps
        // its stored coordinates.
        if (mLocationPrecision == LOCATION_NEVER_REPORTED) {
            Location last;
            last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (last != null) {
                mLatitude = last.getLatitude();
                mLongitude = last.getLongitude();
                mLocationPrecision = LOCATION_REPORTED_BUT_OUTDATED;
            }
        }
        // Every fix replaces the stored coordinates. Once accuracy is above 0 and under
        // GOOD_ENOUGH_PRECISION (50 m) the listener unregisters itself and clears locListener, so
        // onStop has nothing to remove.
        locListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                mLocationPrecision = location.getAccuracy();
                if (mLocationPrecision > 0 && mLocationPrecision < GOOD_ENOUGH_PRECISION) {
                    final LocationManager lm = (LocationManager) getSystemService
                            (LOCATION_SERVICE);
                    lm.removeUpdates(this);
                    locListener = null;
                }
            }

            @Override
            public void onProviderDisabled(final String provider) {
                // Do nothing.
            }

            @Override
            public void onProviderEnabled(final String provider) {
                // Do nothing.
            }

            @Override
            public void onStatusChanged(final String provider, final int status,
                                        final Bundle extras) {
                // Do nothing.
            }
        };
        try {
            // Updates arrive at most every 5000 ms and after a move of at least 100 m. If the
            // network request throws, the GPS request after it is not made.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * 1000, 100,
                    locListener);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 100, locListener);
        } catch (IllegalArgumentException exception) {
            Log.d(TAG, "Unable to request location updates: " + exception.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location permission is requested on each start; getLocation runs only when it is
        // granted, and a denial leaves the case without coordinates.
        TedPermission.with(ProcedureRunnerActivity.this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        getLocation();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {

                    }
                })

                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION).check();

    }

    /**
     * Stops location updates while the activity is not visible; onStart requests them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (locListener != null) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(locListener);
        }
    }

    /**
     * Stores the chosen facility's id and name. Switching from a real facility to the placeholder
     * shows the facility toast, and a patient id stored by ActivityUtil is copied back into the
     * field.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        boolean hadFacility = mFacilityId != 0;

        mFacilityId = ((SpinnerFacilityHolder) parent.getItemAtPosition(pos)).id;
        mFacilityName = ((SpinnerFacilityHolder) parent.getItemAtPosition(pos)).name;
        if (hadFacility && mFacilityId == 0) {
            Toast.makeText(ProcedureRunnerActivity.this, R.string.procedure_runner_facility_toast,
                    Toast.LENGTH_SHORT).show();
        }
        ActivityUtil.dismissVirtualKeyboard(mPatientIdEntry);

        String useremailid = ContextUtil.getPrefsString(ProcedureRunnerActivity.this,
                "com.ralbelor.shruti.Preferences.username", "prefs_username");
        if (!ActivityUtil.getPatientId(ProcedureRunnerActivity.this).isEmpty()) {
            mPatientIdEntry.setText(ActivityUtil.getPatientId(this));
        } else if (hadFacility) {
            String facilityName = "";   // facility name shown inside of brackets
            // get facility name inside of brackets
            Pattern pattern = Pattern.compile("\\((.+?)\\)");
            Matcher matcher = pattern.matcher(mFacilityName);
            while (matcher.find()) {
                facilityName = matcher.group(1);
            }
        }
        mPatientIdEntry.setSelection(mPatientIdEntry.getText().length());
    }

    /**
     * Clears the facility so nextPage blocks leaving the entry screen until one is chosen.
     */
    public void onNothingSelected(AdapterView<?> parent) {
        if (mFacilityId != 0) {
            Toast.makeText(ProcedureRunnerActivity.this, R.string.procedure_runner_facility_toast,
                    Toast.LENGTH_SHORT).show();
        }
        mFacilityId = 0;
        ActivityUtil.dismissVirtualKeyboard(mPatientIdEntry);
    }

    /**
     * Wraps the view in a container with prev/next buttons and modifies it in
     * all ways necessary for the procedure runner to use it.
     *
     * @param toWrap The view to wrap.
     * @param isNext Whether the wrapped page is recorded as the next visited page.
     * @return A container with the added buttons and modifications.
     */
    public View wrapViewWithInterface(View toWrap, boolean isNext) {
        // A view can have only one parent, so a cached page view still attached to an earlier
        // wrapper is detached before being added here.
        ViewGroup parent = (ViewGroup) toWrap.getParent();
        if (parent != null) {
            parent.removeView(toWrap);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Add the next/prev buttons.
        LayoutInflater inflater = getLayoutInflater();
        View buttons = inflater.inflate(R.layout.procedure_runner_navigation, null);
        buttons.findViewById(R.id.procedure_runner_next).setOnClickListener(this);
        buttons.findViewById(R.id.procedure_runner_prev).setOnClickListener(this);
        ImageButton cameraBtn = (ImageButton) buttons.findViewById(R.id.procedure_runner_camera);
        cameraBtn.setOnClickListener(this);

        // The camera button appears only for picture elements, and mElementId records which
        // element the camera or gallery result belongs to.
        ProcedurePage page = (ProcedurePage) toWrap.getTag();
        if (page != null && page.element instanceof PictureElement) {
            cameraBtn.setVisibility(View.VISIBLE);
            mElementId = page.element.id;
        }
        updateNextPrev();

        // Layout for the interface elements.
        layout.addView(toWrap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.99f));
        // Weights of 0.99 and 0.01 out of a weight sum of 1 give the page almost all of the height
        // and leave the button row at the bottom.
        layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.01f));

        layout.setWeightSum(1f);

        // Recording here uses the current count, so callers must increment count after the wrapped
        // view is added, as nextPage does.
        if (isNext) {
            mViewTags.put(count, toWrap.getTag());
        }
        return layout;
    }


    /**
     * Builds the print page from the print question's view, with print and upload buttons in place
     * of the prev and next navigation.
     */
    private View buildPrintPage() {
        View print = mProcedure.getPage(printQuestionId).getView(this);
        ViewGroup parent = (ViewGroup) print.getParent();
        if (parent != null) {
            parent.removeView(print);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = getLayoutInflater();
        View buttons = inflater.inflate(R.layout.procedure_runner_print, null);
        buttons.findViewById(R.id.procedure_print).setOnClickListener(this);
        buttons.findViewById(R.id.procedure_done_upload).setOnClickListener(this);

        layout.addView(print, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.99f));
        layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.01f));

        layout.setWeightSum(1f);

        return layout;
    }

    /**
     * Replaces whatever page is showing with the print page and marks it as current. That makes
     * currentProg return -1, and isPrintPage blocks the back key.
     */
    private void showPrintPage() {
        View current = mBaseViews.getCurrentView();
        if (current != null) {
            mBaseViews.removeView(current);
        }
        mBaseViews.addView(buildPrintPage(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        isPrintPage = true;
        if (mBackLayout != null) {
            mBackLayout.setVisibility(View.INVISIBLE);
        }
        mCurrentPageId = printQuestionId;
    }

    /**
     * Sends the print question's review text, the patient id and the QR code text to
     * PrinterActivity. No question id extra is set, so the result reaches the REQUEST_CODE_PRINTER
     * case.
     */
    private void printInfor() {
        String printString = getPrintText();
        String qrCode = getQrCode();
        Log.i(TAG, "questionnaire" + printString);
        Intent intent = new Intent(this, PrinterActivity.class);
        intent.putExtra("printed_string_key", printString);
        intent.putExtra("patient_id", mPatientIdEntry.getText().toString());
        intent.putExtra("qrcode", qrCode);

        startActivityForResult(intent, REQUEST_CODE_PRINTER);
    }

    /**
     * The QR text is the answer of the question named by Constants.Print.QRCODE_QUESTION_NAME, or
     * empty when the procedure has none.
     */
    private String getQrCode() {
        ProcedurePage page = getQuestionByName(Constants.Print.QRCODE_QUESTION_NAME);
        if (page != null) {
            return page.element.getAnswer().toString();
        } else {
            return "";
        }
    }

    /**
     * Searches all pages but not hidden ones, and returns "" when the print question is not found.
     */
    private String getPrintText() {
        for (ProcedurePage page : getAllPages()) {
            if (page.element.id == printQuestionId) {
                return page.element.getReviewAnswer();
            }
        }
        return "";
    }

    private void saveQuestionnaire() {
        saveQuestionnaire(false);
    }

    /**
     * Persists the case state, including answers, page id, facility, location and pending result
     * mappings, so a later start of the same questionnaire resumes it. Unless forced, nothing is
     * saved while slot count - 1 is empty, as on the entry screen.
     */
    private void saveQuestionnaire(boolean force) {
        ProcedurePage currPage = (ProcedurePage) mViewTags.get(count - 1);
        if (force || currPage != null) {
            ActivityUtil.saveQuestionnaire(
                    ProcedureRunnerActivity.this,
                    new QuestionnaireInstance(mQuestionnaireId, mPatientIdEntry.getText()
                            .toString(), mFacilityId, mCurrentPageId, mLongitude, mLatitude,
                            mLocationPrecision, mProcedure.contentsToJSON(true).toString(),
                            mPendingActivityResults));
        }
    }

    /**
     * Stores the same state that onCreate reads back under these exact keys; the non-null
     * "answers" entry is what makes onCreate restore from this bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("longitude", mLongitude);
        outState.putDouble("latitude", mLatitude);
        outState.putDouble("locationPrecision", mLocationPrecision);
        outState.putInt("currentPageId", mCurrentPageId);
        outState.putInt("facilityId", mFacilityId);
        outState.putString("patientId", mPatientIdEntry.getText().toString());
        outState.putString("answers", mProcedure.contentsToJSON(true).toString());
        outState.putSerializable("pendingActivityResults", mPendingActivityResults);
    }

    /**
     * Also cancels a running patient lookup so it does not populate pages after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        formulaHelper.onDestroy();
        if (loadPatientTask != null) {
            loadPatientTask.cancel(true);
        }
    }

    /**
     * Returns the running download task for the given file, or starts a new one if requested.
     */
    public DownloadFileTask downloadForFile(File file, HttpUriRequest request, ProgressBar progressBar,
                                            boolean create) {
        // Tasks that are not DownloadFileTask throw ClassCastException on the cast and are
        // skipped. A running download for the same file is reused, with the new progress bar
        // attached.
        for (DetachableTask task : getAsyncTasks()) {
            try {
                DownloadFileTask downloadTask = (DownloadFileTask) task;
                if (downloadTask != null && downloadTask.getFile().equals(file)) {
                    downloadTask.setProgressBar(progressBar);
                    return downloadTask;
                }
            } catch (ClassCastException e) {
            }
        }
        if (create) {
            DownloadFileTask task = new DownloadFileTask(this, file, progressBar);
            task.executeInParallel(request);
            startAsyncTask(task);
            return task;
        }
        return null;
    }


    /**
     * Spinner row for one facility; id 0 marks the placeholder, and toString supplies the text the
     * adapter shows.
     */
    private static class SpinnerFacilityHolder {
        public int id;
        public String name;

        SpinnerFacilityHolder(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Writes the encrypted case package into the upload row created by queueProcedure, then
     * deletes every row of the image table. It returns null on success or the error text on
     * failure.
     */
    class CreateUploadTask extends DetachableProgressTask<String, String> {
        private ProcedureElement.BundledResource[] resources;

        public CreateUploadTask(Activity baseContext, ProcedureElement.BundledResource[] resources) {
            super(baseContext, R.string.procedure_runner_preparing_upload,
                    R.string.procedure_runner_opening);
            this.resources = resources;
        }

        @Override
        public void attach(Activity baseContext) {
            super.attach(baseContext);
            // When this task has already ended by the time an activity attaches, that activity is
            // finished at once with RESULT_OK, together with a base activity that is not the
            // HomeActivity.
            if (!isActive(this) && isAttached()) {
                baseContext.setResult(RESULT_OK);
                baseContext.finish();
                Activity baseActivity = CommonModelClass.getSingletonObject().getbaseActivity();
                if (baseActivity != null) {
                    if (baseActivity instanceof HomeActivity) {
                    } else {
                        baseActivity.finish();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            publishProgress(R.string.procedure_runner_opening);
            // The param indexes follow the argument order in queueProcedure's executeInParallel
            // call.
            Uri output = Uri.parse(params[0]);
            String answers = params[1];
            String signingKey = params[2];
            String signingId = params[3];
            String devicePublicKey = params[4];
            try {
                OutputStream out = CaseFileHelper.getInstance().getOutputStream(output);
                PackedEncryptedOutput encrypted = PackedEncryptedOutput.createFromPems(out,
                        signingId, devicePublicKey, signingKey);
                publishProgress(R.string.procedure_runner_encrypting);
                encrypted.putEntry("answers.json", answers);
                publishProgress(R.string.procedure_runner_encrypting_files);
                ContentResolver resolver = ctx.getContentResolver();
                // The query has no selection, so every image row in the table goes into this
                // package, not only those of one question.
                Cursor images = resolver.query(ClickDBHelper.ImageSQLFormat.CONTENT_URI, new String[]{
                        "_id", "question", "extension"},
                        null, null, null);
                // Progress counts images first, then bundled resources; for example 3 image rows
                // and 2 resources show "(1/5)" through "(5/5)".
                int total = images.getCount() + resources.length;
                for (images.moveToFirst(); !images.isAfterLast(); images.moveToNext()) {
                    // Entry names are the question id, an underscore, the image row id and the
                    // stored extension, so two images of one question get different names.
                    String name = images.getString(1) + "_" + images.getString(0) +
                            images.getString(2);
                    publishProgress(__(R.string.procedure_runner_encrypting_files) + " (" +
                            (images.getPosition() + 1) + "/" + total + ")");
                    Uri input = Uri.withAppendedPath(ClickDBHelper.ImageSQLFormat.CONTENT_URI, images.getString(0
                    ));
                    InputStream inStream = null;
                    try {
                        inStream = resolver.openInputStream(input);
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                        // When the provider cannot open the image, the file is read directly from
                        // the path that ImageProvider derives from the same Uri.
                        inStream = new FileInputStream(ImageProvider.buildFilenameFromUri(input));
                    }
                    encrypted.putEntry(name, inStream);
                    inStream.close();
                }

                int entryNumber = images.getCount();
                for (BundledResource r : resources) {
                    publishProgress(__(R.string.procedure_runner_encrypting_files) + " (" +
                            (++entryNumber) + "/" + total + ")");
                    InputStream in = resolver.openInputStream(r.source);
                    encrypted.putEntry(r.bundledName, in);
                    in.close();
                }
                publishProgress(R.string.procedure_runner_signing);
                images.close();
                // The encrypted package is closed before the underlying stream is flushed and
                // closed, so its final data reaches the stream first.
                encrypted.close();
                out.flush();
                out.close();
                UploadStatusProvider.finishedWriting(ctx, output);
                // Deleting all image rows only after a successful write keeps the images when
                // packaging fails, and leaves the table empty for the next case.
                ctx.getContentResolver().delete(ClickDBHelper.ImageSQLFormat.CONTENT_URI, null, null);
            } catch (FileNotFoundException e) {
                IOUtil.logStorage(TAG);
                Crashlytics.logException(e);
                return e.toString();
            } catch (Exception e) {
                Crashlytics.logException(e);
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result means success. Any other value is the error text from doInBackground.
            // Either is reported only to an attached activity, as there is no owner otherwise
            // (attach finishes an activity that attaches after the task ended).
            if (isAttached() && result != null) {
                ContextUtil
                        .popupMessage(owner, R.string.procedure_runner_error_creating_case,
                                result);
            } else if (isAttached()) {
                ActivityUtil.saveFacilityId(owner, -1);

                owner.setResult(RESULT_OK);
                Toast.makeText(ctx, R.string.case_queued_success_toast, Toast.LENGTH_SHORT)
                        .show();
                owner.finish();
                Activity baseActivity = CommonModelClass.getSingletonObject()
                        .getbaseActivity();
                if (baseActivity != null) {
                    if (baseActivity instanceof HomeActivity) {
                    } else {
                        baseActivity.finish();
                    }
                }
            }
        }
    }

    /**
     * Fetches a patient's stored fields from the server for the facility id and patient id, and
     * fills matching pages through populateAnswer.
     */
    class LoadPatientTask extends ApiTask {
        private String patientId;

        public LoadPatientTask(Activity context, String patientId) {
            super(context, "Loading...");
            this.patientId = patientId;
        }

        @Override
        protected String getApiLink() {
            // Reads mFacilityId when the link is built, so it reflects the facility selected at
            // that moment.
            return String.format(Constants.Patient.GET_PATIENT, mFacilityId, patientId);
        }

        /**
         * A response without "data" or "patient_fields" changes nothing.
         */
        @Override
        protected void onSuccess(JSONObject success) {
            JSONObject data = success.optJSONObject("data");
            if (data != null) {
                JSONObject patient_fields = data.optJSONObject("patient_fields");
                if (patient_fields != null) {
                    populateAnswer(patient_fields);
                }
            }
        }
    }

    public void calculateFormula() {
        formulaHelper.calculateFormula();
    }

    /**
     * Fills every page whose element id matches; an empty value is ignored so it never clears an
     * existing answer.
     */
    public void populateAnswer(int elementId, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        pages = getAllPages();
        for (ProcedurePage page : pages) {
            if (page.element.id == elementId) {
                page.element.populateAnswer(value);
            }
        }
    }

    /**
     * Returns the first page whose question text equals the name exactly, searching all pages
     * before hidden ones, or null when none matches.
     */
    public ProcedurePage getQuestionByName(String questionName) {
        pages = getAllPages();
        for (ProcedurePage pagenode : pages) {
            if (pagenode.element.question.equals(questionName)) {
                return pagenode;
            }
        }
        if (mProcedure != null && mProcedure.hiddenPages != null) {
            for (ProcedurePage pagenode : mProcedure.hiddenPages) {
                if (pagenode.element.question.equals(questionName)) {
                    return pagenode;
                }
            }
        }
        return null;
    }

    /**
     * For each page marked to populate, the value comes from the key named by field, or by
     * populateField when field is empty; missing keys are skipped, and hidden pages are not
     * filled.
     */
    public void populateAnswer(JSONObject data) {
        pages = getAllPages();
        for (ProcedurePage pagenode : pages) {
            if (pagenode.element.populate
                    && (!TextUtils.isEmpty(pagenode.element.field) || !TextUtils.isEmpty(pagenode.element.populateField))) {
                String field = null;
                if (!TextUtils.isEmpty(pagenode.element.field)) {
                    field = pagenode.element.field;
                } else {
                    field = pagenode.element.populateField;
                }
                if (data.has(field)) {
                    try {
                        pagenode.element.forcePopulateAnswer(data.getString(field));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * List adapter for the review rows, reusing row views through a ViewHolder stored as the view
     * tag.
     */
    class QuestionnaireAdapter extends ArrayAdapter<Questionnaire> {

        List<Questionnaire> objects;

        public QuestionnaireAdapter(Context context, List<Questionnaire> objects) {
            super(context, 0, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.review_list_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.review_image);
                viewHolder.txtQuestion = (TextView) convertView.findViewById(R.id.review_question);
                viewHolder.txtAnswer = (TextView) convertView.findViewById(R.id.review_answer);
                viewHolder.txtAnswer.setTypeface(Application.getTypeface());
                viewHolder.txtQuestion.setTypeface(Application.getTypeface(), Typeface.BOLD);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows may still show an image from an earlier row, so the image is hidden
            // explicitly when this row has no bitmap.
            if (objects.get(position).bitmap != null) {
                viewHolder.image.setVisibility(View.VISIBLE);
                viewHolder.image.setImageBitmap(objects.get(position).bitmap);
            } else {
                viewHolder.image.setVisibility(View.GONE);
            }

            // Question text may hold HTML markup and is rendered through Html.fromHtml; answers
            // are set as plain text.
            viewHolder.txtQuestion.setText(Html.fromHtml(objects.get(position).question));
            viewHolder.txtAnswer.setText(objects.get(position).answer);
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView txtQuestion;
            TextView txtAnswer;
        }
    }

    /**
     * One review row: the question id used to jump back, the question text, the review answer and
     * an optional cover photo.
     */
    class Questionnaire {
        int id;
        String question;
        String answer;
        Bitmap bitmap;

        public Questionnaire(int id, String question, String answer, Bitmap bitmap) {
            this.id = id;
            this.question = question;
            this.answer = answer;
            this.bitmap = bitmap;
        }
    }

    /**
     * Opens the hearing test app, optionally passing sample audiograms and tunings.
     */
    public void openHearingTestApp(boolean hasAudiograms, int questionId) {
        // The component name addresses one fixed activity of another installed app, so the launch
        // fails when that app is missing.
        ComponentName cn = new ComponentName("com.soundworldsolutions.wiredhearingtest",
                "com.soundworldsolutions.wiredhearingtest.activities.MainActivity");
        Intent intent = new Intent();
        // The fixed arrays are sent only when hasAudiograms is true.
        if (hasAudiograms) {
            intent.putExtra(Constants.MedtronicAppCommunication.LEFT_AUDIOGRAPH, new short[]{4, 3,
                    15, 25, 12, 12});
            intent.putExtra(Constants.MedtronicAppCommunication.RIGHT_AUDIOGRAPH, new short[]{45, 63,
                    50, 48, 65, 67});
            intent.putExtra(Constants.MedtronicAppCommunication.LEFT_TUNING, new short[]{5, 3, -1,
                    2});
            intent.putExtra(Constants.MedtronicAppCommunication.RIGHT_TUNING, new short[]{-6, 4, 3,
                    -7});
        }
        intent.setComponent(cn);
        try {
            // The question id extra lets the startActivityForResult override route the result to
            // this question's element; a failed launch shows a toast instead.
            intent.putExtra(QUESTION_INTENT_KEY, questionId);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            Toast.makeText(ProcedureRunnerActivity.this, "Application not found", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Copies a reviewed image into the image table in the background. It is static, so it holds no
     * hidden reference to an activity.
     */
    public static class AttachImageTask extends DetachableProgressTask<Uri, String> {
        Uri image;
        int elementId;
        String tag;

        public AttachImageTask(Activity context, int elementId, String tag) {
            super(context, R.string.procedure_runner_attaching_image, 0);
            this.elementId = elementId;
            this.tag = tag;
        }

        @Override
        protected String doInBackground(Uri... params) {
            ContentResolver resolver = ctx.getContentResolver();

            publishProgress(R.string.procedure_runner_reading_image);

            // Add the entry to the database to get a unique ID.
            publishProgress(R.string.procedure_runner_add_image_to_database);

            ContentValues values = new ContentValues();
            values.put("question", elementId);
            values.put("tags", tag == null ? "" : tag);
            // The row is inserted before the copy so its Uri can serve as the copy target; a
            // failed copy deletes the row again.
            image = resolver.insert(ClickDBHelper.ImageSQLFormat.CONTENT_URI, values);

            publishProgress(R.string.procedure_runner_copying_image);
            InputStream input;
            OutputStream output;
            try {
                input = resolver.openInputStream(params[0]);
                output = resolver.openOutputStream(image);
                IOUtil.copyAll(input, output);
                input.close();
                output.close();
            } catch (Exception e) {
                resolver.delete(image, null, null);
                LogUtil.log(TAG, "Attach image, open input: " + params[0]);
                LogUtil.log(TAG, "Attach image, open ouput: " + image);
                IOUtil.logStorage(TAG);
                Crashlytics.logException(e);
                return e.toString();
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError is not an Exception, so it needs its own catch to delete the
                // row and report the out-of-memory text.
                resolver.delete(image, null, null);
                Crashlytics.logException(e);
                return __(R.string.procedure_runner_out_of_memory);
            }

            // Image has been copied.
            ContentValues vals = new ContentValues();
            // The row is marked valid only after the copy completed.
            vals.put("file_valid", true);
            resolver.update(image, vals, null, null);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isAttached()) {
                if (result != null) {
                    // A FileNotFound error with under 10 MB free in the app's files dir is
                    // reported as low storage; any other error shows the raw error text.
                    if (result.contains("FileNotFound") &&
                            ActivityUtil.megabytesAvailable(Application.getInstance()
                                    .getFilesDir()) < 10) {
                        ContextUtil.popupMessage(owner, owner
                                        .getString(R.string.main_storage_space_low_title),
                                owner.getString(R.string.main_storage_space_low_suggestion));
                    } else {
                        ContextUtil.popupMessage(owner, R.string.procedure_runner_unable_to_attach_image,
                                result);
                    }
                } else if (image != null) {
                    // On success the new image Uri is opened with ACTION_EDIT.
                    Intent intent = new Intent(Intent.ACTION_EDIT, image);
                    owner.startActivity(intent);
                }
            }
        }

    }

}
