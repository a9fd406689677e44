package com.ralbelor.shruti.procedure;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An element for unsupported question types. It displays the question as a
 * styled {@link TextView}. It does not support Answer input.
 */
public class UnSupportedElement extends ProcedureElement {

    /**
     * Instantiate the question.
     *
     * @param data    the JSONObject with the question data.
     */
    public UnSupportedElement(Context context, Procedure mProcedure, JSONObject data) throws JSONException {
        super(context,mProcedure, data);
    }

    /**
     * The question is shown as plain text without HTML rendering. There is no answer state, so
     * updateView has nothing to refresh.
     */
    @Override
    protected View createView(ProcedureRunnerActivity activity) {

        TextView textView = new TextView(activity);

        textView.setText(question);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
        textView.setTypeface(Application.getTypeface());
        return textView;

    }

    @Override
    public void updateView() {
    }
}
