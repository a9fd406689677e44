/*
 * Holds one question of a procedure: it parses the JSON fields every question shares, keeps either
 * a single answer or an answers array for multi-answer questions, and converts them to and from
 * JSON. Subclasses build the widget in createView and push the answer into it in updateView.
 * getView creates the view once, caches it and refreshes it on every call. Answers restored from
 * JSON or populated from other data refresh the view only once it exists. encapsulateQuestion
 * wraps a subclass widget with the section, page, question and HTML helper text.
 */
package com.ralbelor.shruti.procedure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Answer;
import com.ralbelor.shruti.model.Procedure;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProcedureElement {
	public static String TAG = "ProcedureElement";

	public int id;
	protected String section;
	protected String page;
	public String question;
	protected boolean isRequired;
	protected boolean isRichText;
	/**
	 * Set once answers are restored from JSON; while it stays false, populateAnswer may overwrite
	 * the answer.
	 */
	protected boolean isUserInput;
	public boolean populate;
	public String field;
	public boolean isHidden;
	public String populateField;

	protected Answer answer;
	protected Answer[] answers; // For multi-select/etc, questions with multiple answer options
	protected Context mContext;

	protected String htmlHelper;

	/**
	 * Built lazily by getView; a non-null value is what lets contentsFromJSON and the populate
	 * methods call updateView.
	 */
	private View cachedView;

	private Procedure procedure;

	protected ProcedureRunnerActivity mActivity;

	/**
	 * Requires an integer id and a string question, and throws JSONException without them. Every
	 * other key is optional: optString gives an empty string for a missing section, page, html,
	 * field or populate_field. The answer starts as a fresh Answer.
	 */
	protected ProcedureElement(Context context, Procedure parent, JSONObject dict) throws JSONException {
		mContext = context;
		procedure = parent;
		id = dict.getInt("id");
		section = dict.optString("section");
		page = dict.optString("page");
		question = dict.getString("question");
		isRichText = dict.optBoolean("isRichText");
		answer = new Answer(context);
		htmlHelper = dict.optString("html");
		isHidden = dict.optBoolean("hidden");
		field = dict.optString("field");
		populate = dict.optBoolean("populate");
		populateField = dict.optString("populate_field");
		// check if this question has validator attached with it
		// that validator may contain required
		JSONArray validators = dict.optJSONArray("validators");
		// validators is an array of arrays of rule strings. For example, [["required"],
		// ["numeric"]] makes the element required. Entries that are not arrays are skipped.
		if (validators != null) {
			for (int i = 0; i < validators.length(); i++) {
				JSONArray validator = validators.optJSONArray(i);
				if (validator != null) {
					for (int j = 0; j < validator.length(); j++) {
						String rule = validator.optString(j);
						if (rule.equals("required")) {
							isRequired = true;
						}
					}
				}
			}
		}
	}

	protected Procedure getProcedure() {
		return procedure;
	}

	private boolean isViewActive() {
		return cachedView != null;
	}

	/**
	 * Creates the view only on the first call, then always refreshes it from the current answer
	 * before returning the cached instance.
	 */
	public View getView(ProcedureRunnerActivity activity) {
		if (cachedView == null) {
			cachedView = createView(activity);
		}
		updateView();
		return cachedView;
	}
	
	
	/**
	 * Does nothing here; subclasses that hold web views override it to release them.
	 */
	public void releaseWebViews(){		
	}

	protected abstract View createView(ProcedureRunnerActivity activity);

	/**
	 * A non-empty answers array wins over the single answer: two chosen options give answerIds [3,
	 * 5] and their texts under answers. Otherwise answerId and answer are written. Returns null
	 * only when both are absent.
	 */
	public JSONObject contentsToJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		if (answers != null && answers.length > 0) {
			// Then we have multiple answers
			JSONArray answerIds = new JSONArray();
			JSONArray answerStrings = new JSONArray();
			for (Answer answer : answers) {
				answerIds.put(answer.getId());
				answerStrings.put(answer.getAnswer());
			}
			obj.put("answerIds", answerIds);
			obj.put("answers", answerStrings);
		} else if (answer != null) {
			obj.put("answerId", answer.getId());
			obj.put("answer", answer.getAnswer());
		} else {
			obj = null;
		}

		return obj;
	}

	public void contentsFromJSON(JSONObject dict) throws JSONException {
		// The single answer is always rebuilt, with optInt and optString giving 0 and an empty
		// string for missing keys.
		answer = new Answer(dict.optInt("answerId"), dict.optString("answer"), mContext);

		JSONArray ids = dict.optJSONArray("answerIds");
		JSONArray answers = dict.optJSONArray("answers");
		// The answers array is replaced only when both parallel arrays exist, and it is sized by
		// the ids array.
		if (ids != null && answers != null) {
			this.answers = new Answer[ids.length()];
			for (int i = 0; i < ids.length(); i++) {
				this.answers[i] = new Answer(ids.getInt(i), answers.getString(i), mContext);
			}
		}

		if (isViewActive()) {
			updateView();
		}
		// Marks the answer as user supplied, so later populateAnswer calls leave it alone.
		isUserInput = true;
	}

	abstract public void updateView();

	protected TextView createTextViewTitle(Context context, String str) {
		TextView title = new TextView(context);
		title.setTypeface(Application.getTypeface());
		title.setText(str.trim());
		title.setTextSize(context.getResources().getDimension(R.dimen.text_size_title_element));
		int verticalMargin = context.getResources().getDimensionPixelSize(R.dimen.vertical_margin);
		title.setPadding(0, 0, 0, verticalMargin);
		return title;
	}



	/*
	 * Encapsulates the main question view with title and instructions. The main view should fill_parent
	 */
	public View encapsulateQuestion(View mainView) {
		// The main view sits in its own horizontally centred layout, which is stretched to full
		// width below the titles.
		LinearLayout titleLayout = new LinearLayout(mainView.getContext());
		titleLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		titleLayout.addView(mainView);
		// If there's an instruction or title then we create linear layout containing everything
		LinearLayout contentLayout = new LinearLayout(mainView.getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER);
		// Titles are stacked in this order: section, page, question, then the HTML helper. Blank
		// or whitespace-only strings are skipped.
		if (section != null && section.trim().length() > 0) {
			contentLayout.addView(createTextViewTitle(mainView.getContext(), section));
		}

		if (page != null && page.trim().length() > 0) {
			contentLayout.addView(createTextViewTitle(mainView.getContext(), page));
		}

		if (question != null && question.trim().length() > 0) {
			contentLayout.addView(createTextViewTitle(mainView.getContext(), question));
		}

		if (htmlHelper != null && htmlHelper.trim().length() > 0) {
			TextView helperTitle = new TextView(mainView.getContext());
			helperTitle.setTypeface(Application.getTypeface());
			// The converted span is cut with the local trim, so leading and trailing whitespace is
			// dropped from the result.
			Spanned temp = Html.fromHtml(htmlHelper);
			helperTitle.setText(trim(temp, 0, temp.length()));
			helperTitle.setTextSize(mainView.getContext().getResources()
					.getDimension(R.dimen.text_size_html_element));
			int verticalMargin = helperTitle.getResources().getDimensionPixelSize(R.dimen.vertical_margin);
			helperTitle.setPadding(0, 0, 0, verticalMargin);

			contentLayout.addView(helperTitle);
		}

		contentLayout.addView(titleLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		int padding = mainView.getContext().getResources().getDimensionPixelSize(R.dimen.vertical_padding_element);
		contentLayout.setPadding(padding, padding, padding, padding);
		return contentLayout;
	}

	/**
	 * Trims whitespace from both ends of the range [start, end). For "  ab " with 0 and 5, it
	 * returns "ab". On any exception, such as a bad range, the whole sequence is returned
	 * unchanged.
	 */
	public static CharSequence trim(CharSequence s, int start, int end) {
		try {
			while (start < end && Character.isWhitespace(s.charAt(start))) {
				start++;
			}

			while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
				end--;
			}
			return s.subSequence(start, end);
		} catch (Exception ex) {
			return s;
		}
	}

	public void setCachedView(View v) {
		cachedView = v;
	}

	/**
	 * Always returns a non-null array: the answers array when non-empty, else the single answer
	 * wrapped in a one-item array, else an empty array.
	 */
	public Answer[] getAnswers() {
		if (answers != null && answers.length > 0) {
			return answers;
		} else if (answer != null) {
			return new Answer[] { answer };
		} else {
			return new Answer[] { };
		}
	}

	public boolean isMultiple() {
		return (answers != null && answers.length > 0);
	}

	public Bitmap getCoverPhoto(Activity activity) {
		return null;
	}

	static public class BundledResource {
		public Uri source;
		public String bundledName;

		public BundledResource(Uri source, String bundledName) {
			this.source = source;
			this.bundledName = bundledName;
		}
	}

	/**
	 * Returns the bundled resources of this element. If null then no resource
	 */
	public BundledResource[] getBundledResources() {
		return null;
	}

	/**
	 * Appends this element's resources, if it has any, to the caller's list.
	 */
	public void putBundledResources(List<BundledResource> resources) {
		BundledResource rs[] = getBundledResources();
		if (rs != null) {
			for (BundledResource r : rs) {
				resources.add(r);
			}
		}
	}

	/**
	 * Only the single answer's text is checked; the answers array is not consulted.
	 */
	public boolean isAnswered() {
		return (answer.getAnswer().length() > 0);
	}

	public String getQuestion() {
		return question;
	}

	public Answer getAnswer() {
		return answer;
	}

	/**
	 * Joins multiple answers with a comma and a space, so A, B and C give "A, B, C". Otherwise it
	 * returns the single answer text.
	 */
	public String getReviewAnswer() {
		String reviewAns = "";
		if (isMultiple()) {
			Answer ans[] = getAnswers();
			for (int i = 0; i < ans.length; i++) {
				reviewAns = (reviewAns + ans[i].getAnswer());
				if (i < ans.length - 1) {
					reviewAns = reviewAns + ", ";
				}
			}
		} else {
			reviewAns = getAnswer().getAnswer();
		}
		return reviewAns;
	}

	public void populateAnswer(String ans) {
		// Values from other data fill the answer only until an answer has been restored from JSON.
		if (!isUserInput && answer != null) {
			answer.setAnswer(ans, false);
			if (isViewActive()) {
				updateView();
			}
		}

	}

	/*
	 * Populates the answer even if the user has already entered one.
	 */
	public void forcePopulateAnswer(String ans) {
		if (answer != null) {
			answer.setAnswer(ans, false);
			if (isViewActive()) {
				updateView();
			}
		}

	}

	/**
	 * Passes when the question is not required, or when the single answer text is non-empty.
	 */
	public boolean validate() {
		return !isRequired || isAnswered();
	}

	public String getErrorMessage() {
		return (mContext.getString(R.string.required_question_prompt));
	}
}
