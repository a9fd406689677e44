/*
 * Shows a multiple-choice question, drawing each option from the element JSON as a checkbox
 * followed by a web view of its HTML. The constructor fills choices and createView builds cblist
 * in the same order, so index i of both refers to one option. Every check change goes through
 * onCheckedChanged, which keeps a "None of the above" box exclusive and rebuilds answers from the
 * checked boxes. updateView and isAnswered read that array.
 */
package com.ralbelor.shruti.procedure;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Answer;
import com.ralbelor.shruti.model.HtmlChoice;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.view.OfflineWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSelectElement extends ProcedureElement implements CompoundButton.OnCheckedChangeListener {

	private HtmlChoice[] choices;
	private CheckBox[] cblist;
	private CheckBox noneOfAbove;
	private List<OfflineWebView> mOfflineWebviews = new ArrayList<OfflineWebView>();


	public MultiSelectElement(Context context, Procedure procedure, JSONObject e) throws JSONException {
		super(context, procedure, e);

		JSONArray j_choices = e.getJSONArray("options");

		int len = j_choices.length();

		choices = new HtmlChoice[len];

		for (int i = 0; i < len; i++) {
			JSONObject o = j_choices.getJSONObject(i);

			// Missing or null html becomes empty, while a missing id or text throws JSONException.
			String html="";
			if(!o.isNull("html")){
				html = o.getString("html");
			}

			choices[i] = new HtmlChoice(o.getInt("id"), html, o.getString("text"));
		}

		// An empty array lets updateView and isAnswered skip null checks.
		if (answers == null) answers = new Answer[]{};

	}

	@Override
	protected View createView(ProcedureRunnerActivity a) {
		LinearLayout contentLayout = new LinearLayout(a);

		cblist = new CheckBox[choices.length];

		for (int i=0; i < choices.length; i++) {
			CheckBox cb = new CheckBox(a);
			cblist[i] = cb;
			cb.setText(choices[i].getText());
			cb.setOnCheckedChangeListener(this);
			cb.setTypeface(Application.getTypeface());
			contentLayout.addView(cb);

			String html = choices[i].getHtml();
			OfflineWebView webView = new OfflineWebView(a);
			webView.setFullUrl(html);
		    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			webView.setPadding(50, 0, 0, 0);
			webView.setHorizontalScrollBarEnabled(false);
			contentLayout.addView(webView);
			mOfflineWebviews.add(webView);
			
			// Matched by substring; if several options contain it the last one wins, and with none
			// noneOfAbove stays null.
			if (choices[i].getText().contains("None of the above"))
				noneOfAbove = cb;
		}

		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		return encapsulateQuestion(contentLayout);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each setChecked(false) below fires this listener again; those nested calls take neither
		// branch, and the outer call rebuilds answers last, so the array matches the boxes.
		if (isChecked && buttonView == noneOfAbove) {
			// none of above is checked: disable others
			for (CheckBox cb : cblist)
				if (cb != noneOfAbove)
					cb.setChecked(false);
		} else if (isChecked) {
			if (noneOfAbove != null) {
				// another choice is checked: disable none of the above
				noneOfAbove.setChecked(false);
			}
		}
		ArrayList<Answer> l = new ArrayList<Answer>();
		for (int i=0; i < cblist.length; i++) { 
			if (cblist[i].isChecked()) {
				String ans = cblist[i].getText().toString();
				// Each answer pairs the choice id with the box text, in option order.
				l.add(new Answer(choices[i].getId(), ans, mContext));
			}
		}
		answers = l.toArray(new Answer[l.size()]);
	}

	@Override
	public void updateView() {
		if (answers.length == 0) {

			for (CheckBox cb : cblist)
				cb.setChecked(false);
		} else {
			// Checking a box fires onCheckedChanged, which replaces answers, but the loop keeps
			// walking the array it started with.
			for (Answer a : answers) {
				for (CheckBox cb : cblist)
					if (cb.getText().toString().equals(a.getAnswer()))
						cb.setChecked(true);
			}
		}
	}
	
	@Override
	public void releaseWebViews() {
		// An exception from any view ends the loop and is swallowed.
		try {
			for (OfflineWebView webView : mOfflineWebviews) {
				webView.removeAllViews();
				webView.destroy();
			}
		} catch (Exception ignore) {
		}
	}

	@Override
	public boolean isAnswered() {
		for (Answer a : answers) {
			// Answers equal to the default-answer string do not count, and an empty array gives
			// false.
			if (!a.getAnswer().equals(mContext.getString(R.string.multiselect_element_default_answer))) {
				return true;
			}
		}
		return false;
	}

}
