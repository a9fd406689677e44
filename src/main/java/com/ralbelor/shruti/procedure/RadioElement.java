/*
 * Single-choice question: each option from the JSON becomes a radio button, followed by a web view
 * showing that option's HTML. Checking a button stores that option's id and label as the answer.
 * updateView checks whichever button's label equals the stored answer text, so matching is by
 * text, not id. booleanElementFromJSON reuses the class for yes/no questions.
 */
package com.ralbelor.shruti.procedure;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.ralbelor.shruti.Application;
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

public class RadioElement extends ProcedureElement implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Filled by createView; onCheckedChanged and updateView rely on it being set.
	 */
	private RadioButton[] rblist;
	private HtmlChoice[] choices;
	private List<OfflineWebView> mOfflineWebviews = new ArrayList<OfflineWebView>();

	public RadioElement(Context context, Procedure parent, JSONObject dict) throws JSONException {
		super(context, parent, dict);

		// options is required. Each entry needs an integer id and a text; html is optional, and a
		// missing or null value becomes an empty string.
		JSONArray opt = dict.getJSONArray("options");
		choices = new HtmlChoice[opt.length()];
		for (int i = 0; i < opt.length(); i++) {
			JSONObject obj = opt.getJSONObject(i);

			String html = "";
			if (!obj.isNull("html"))
				html = obj.getString("html");
			choices[i] = new HtmlChoice(obj.getInt("id"), html, obj.getString("text"));

		}
	}

	public static RadioElement booleanElementFromJSON(Context context, Procedure parent, JSONObject dict)
			throws JSONException {
		// These could either be "Yes"/"No" or "True"/"False", assuming "Yes"/"No" here.
		if (!dict.has("options")) { // Sometimes boolean elements actually do specify options, which overrides the default!
			// The default options are objects with "id" and "text", as the constructor reads them.
			dict.accumulate("options", new JSONObject().put("id", 1).put("text", "Yes"));
			// accumulate turns the value into an array when the key already exists, so after this
			// call options is a two-item array.
			dict.accumulate("options", new JSONObject().put("id", 0).put("text", "No"));
		}

		// When defaults are added, the caller's JSON object is changed in place.
		return new RadioElement(context, parent, dict);
	}

	@Override
	protected View createView(ProcedureRunnerActivity activity) {
		// The output view
		ScrollView scroll = new ScrollView(activity);

		RadioGroup rg = new RadioGroup(activity);
		rg.setOrientation(RadioGroup.VERTICAL);

		rblist = new RadioButton[choices.length];
		for (int i = 0; i < choices.length; i++) {
			rblist[i] = new RadioButton(activity);
			rblist[i].setText(choices[i].getText());
			rblist[i].setTypeface(Application.getTypeface());
			rg.addView(rblist[i]);
			rblist[i].setOnCheckedChangeListener(this);
			String html = choices[i].getHtml().trim();

			// The html goes below the text
			LinearLayout subLayout = new LinearLayout(activity);
			OfflineWebView webview = new OfflineWebView(activity);
			webview.setFullUrl(html);			
			// The HTML is loaded with a null base URL; an empty string still produces an empty web
			// view under the button.
			webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			webview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			webview.setHorizontalScrollBarEnabled(false);
			webview.setPadding(50, 0, 0, 0);
			subLayout.addView(webview);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			subLayout.setLayoutParams(lp);
			// The web view's layout is added to the group as a sibling right after its button.
			rg.addView(subLayout);
			// Kept so releaseWebViews can destroy every web view this element made.
			mOfflineWebviews.add(webview);
		}

		scroll.addView(rg, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return encapsulateQuestion(scroll);
	}

	@Override
	public void onCheckedChanged(CompoundButton rb, boolean isChecked) {
		// Record the currently checked choice as the answer
		for (int i = 0; i < rblist.length; i++) {
			// Every button is scanned, so the answer ends up as the last checked one. When a
			// button is only unchecked and none remains checked, the answer is left as it was.
			if (rblist[i].isChecked()) {
				answer = new Answer(choices[i].getId(), rblist[i].getText().toString(), mContext);
			}
		}
	}

	@Override
	public void updateView() {
		for (RadioButton r : rblist) {
			// Checks the button whose label equals the answer text and unchecks the rest. Each
			// change fires onCheckedChanged, which re-derives the answer from the buttons.
			r.setChecked(r.getText().toString().equals(answer.getAnswer()));
		}
	}
	
	@Override
	public void releaseWebViews() {
		// Any exception during teardown is caught and ignored.
		try {
			for (OfflineWebView offlineWebview : mOfflineWebviews) {
				offlineWebview.removeAllViews();
				offlineWebview.destroy();
			}
		} catch (Exception ex) {
		}
		
	}

}
