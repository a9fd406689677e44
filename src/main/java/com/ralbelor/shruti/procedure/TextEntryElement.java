/*
 * Collects a text or numeric answer, with an optional exact-length rule and an optional live
 * formula result. The constructor reads the subtype, id, formulaic note and any "chars" validator
 * from the question JSON. createView places an EditText above a TextView, and each edit stores the
 * answer. If a formulaic note exists, each edit also evaluates it as a JavaScript expression on an
 * AsyncTask, with the typed value bound as "q" plus the id, and shows the result below the field.
 * validate runs the base checks first, then the length rule.
 */
package com.ralbelor.shruti.procedure;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.util.Util;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text entry element for questions. It can be configured to validate Answer
 * based on length, and to accept numbers only. The length is
 * specified as an optional "chars" validator in question. Validation error
 * messages are shown once a Next button is pressed and the data doesn't match
 * the specified constraints.
 */
public class TextEntryElement extends ProcedureElement implements TextWatcher {

	protected EditText et;

	protected String errorMessage;
	private String format;
	/**
	 * Stays null unless a "chars" validator gives a positive length; null means any length passes.
	 */
	private Integer chars = null;
	private TextView tv;
	private String formulaicNote;
	private String questionId;
	private CalculateFormulaTask calculateFormulaTask;

    /**
     * Instantiate the question.
     *
     * @param data    the JSONObject with the question data.
     */
    public TextEntryElement(Context context, Procedure mProcedure, JSONObject data) throws JSONException {
        super(context, mProcedure, data);

        // The null fallback keeps format null when there is no subtype; only "numeric" changes the
        // input type.
        this.format = data.optString("subtype", null);
        this.questionId = data.optString("id");
        // optString returns an empty string when the key is absent, which calculateFormula treats
        // as no formula.
        this.formulaicNote = data.optString("formulaic_note");
        // Each validator is itself an array whose "chars" entry is followed by the required
        // length, for example ["chars", 4].
        JSONArray validators = data.optJSONArray("validators");

        if (validators != null) {
            for (int i = 0; i < validators.length(); i++) {
                JSONArray validator = validators.optJSONArray(i);

                if (validator != null) {
                    for (int j = 0; j < validator.length(); j++) {
                        // The length test ensures a value follows the token. ["chars", 4] sets
                        // chars to 4, while ["chars", "x"] reads -1 and ["chars", 0] reads 0, and
                        // both are ignored. The break ends only this validator, so a later
                        // validator can override the length.
                        if (validator.optString(j).equals("chars") && validator.length() > (j + 1)) {
                            int value = validator.optInt((j + 1), -1);
                            if (value > 0) {
                                this.chars = value;
                            }
                            break;
                        }
                    }
                }
            }
        }

    }

    @Override
    protected View createView(ProcedureRunnerActivity activity) {

        LinearLayout layout = new LinearLayout(activity);
        et = new EditText(activity);

        et.setText(answer.getAnswer());
        // The listener is added after the stored answer is filled in, so the initial setText does
        // not count as user input.
        et.addTextChangedListener(this);
        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(params1);
        if (format != null && format.equals("numeric")) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            et.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        layout.addView(et);

        tv = new TextView(activity);
        tv.setTypeface(Application.getTypeface());
        layout.addView(tv);

        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);

        // The layout is passed to the base class's encapsulateQuestion instead of being returned
        // directly.
        return encapsulateQuestion(layout);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable edit) {

        // Capitalise the first character typed
        if (edit != null && edit.length() == 1) {
            // The listener is detached because setText would call afterTextChanged again.
            // setSelection(1) puts the cursor after the single character, since setText moves it
            // back to the start.
            et.removeTextChangedListener(this);
            et.setText(edit.toString().toUpperCase(Locale.ENGLISH));
            et.setSelection(1);
            et.addTextChangedListener(this);
        }
        isUserInput = true;
        calculateFormula();

    }

    @Override
    public void updateView() {
        // The listener is detached so that restoring the stored answer does not set isUserInput or
        // start a formula task.
        et.removeTextChangedListener(this);
        et.setText(answer.getAnswer());
        et.addTextChangedListener(this);
    }

    @Override
    public void releaseWebViews() {
        super.releaseWebViews();
        // Cancels any formula evaluation still pending when the element's web views are released.
        if (calculateFormulaTask != null) {
            calculateFormulaTask.cancel(true);
        }
    }

    private void calculateFormula() {

        // The answer is saved before the early return, so fields without a formula still record
        // every edit.
        answer.setAnswer(et.getText().toString());
        // tv is null until createView has run.
        if (formulaicNote.equals("") || tv == null)
            return;

        // Cancelling the earlier task means only the newest edit's result reaches the label.
        if (calculateFormulaTask != null)
            calculateFormulaTask.cancel(true);

        calculateFormulaTask = new CalculateFormulaTask();
        calculateFormulaTask.execute(et.getText().toString());

    }

    private class CalculateFormulaTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                answer.setAnswer(params[0]);

                // The binding is named from the question id: id "7" exposes the typed text as q7.
                // Any exception is logged to Crashlytics, and the task returns an empty string.
                return Util.evaluateJsExpression((ProcedureRunnerActivity) mContext, formulaicNote, new HashMap<String, Object>() {{
                    put("q" + questionId, params[0]);
                }});

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (isCancelled()) return;
            String text = "";
            // An empty field clears the label rather than showing a result computed for the empty
            // value.
            if (!et.getText().toString().isEmpty())
                text = result;
            tv.setText(text);
        }
    }

    /**
     * Returns null when the field is empty, leaving that case to the base validation. Otherwise it
     * compares the trimmed length to chars: with chars 4, " 12345 " trims to 5 characters and
     * yields "Value must have 4 characters". A chars value of 1 gives the singular wording.
     */
    public String validateRange() {

        String stringValue = et.getText().toString();
        if (TextUtils.isEmpty(stringValue)) {
            return null;
        } else if (chars != null) {
            if (stringValue.trim().length() != chars) {
                String error = (chars <= 1) ? "Value must have %s character" : "Value must have %s characters";
                return String.format(Locale.ENGLISH, error, chars);
            }
        }
        return null;
    }

    @Override
    public boolean validate() {
        // Cleared first so that a message from an earlier failed call is not reported after a
        // later pass.
        errorMessage = null;
        boolean valid = super.validate();
        if (!valid)
            return false;

        errorMessage = validateRange();
        if (errorMessage != null)
            return false;

        return valid;
    }

    @Override
    public String getErrorMessage() {
        // A length error takes priority; otherwise the base class's message is used.
        if (errorMessage != null)
            return errorMessage;
        return super.getErrorMessage();
    }
}
