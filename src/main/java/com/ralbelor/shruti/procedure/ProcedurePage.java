/*
 * Builds one node of a procedure's question tree from JSON. It picks a ProcedureElement subclass
 * from the type and subtype fields. For options that carry their own questions, it recursively
 * builds child pages and stores them per option id in branchings, sending hidden child pages to
 * the procedure's hiddenPages list instead. getView wraps the element's view in a layout that
 * scrolls except for picture elements, caches it and tags it with this page. getSubPages flattens
 * the whole subtree.
 */
package com.ralbelor.shruti.procedure;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Options;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.model.SubQuestions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcedurePage {

	public static final String TAG = "ProcedurePage";
	public ProcedureElement element;
	/**
	 * The enclosing page passed to the constructor; child pages receive the page that built them.
	 */
	public ProcedurePage parent;
	public String type;
	/**
	 * Maps an option id to the visible pages tied to that option; stays null when the JSON has no
	 * options array.
	 */
	public HashMap<Integer, ProcedurePage[]> branchings;
	private View cachedView;

	public ProcedurePage(Context context, Procedure parent, ProcedurePage parentPage, JSONObject procedureJson)
			throws ProcedureParseException {
		try {
			this.parent = parentPage;
			JSONArray options = procedureJson.optJSONArray("options");
			if (null != options) {
				Options parsedOptions = new Options(options);
				List<SubQuestions> allSubQuestions = parsedOptions.getSubQuestions();
				// Options parses the same array into sub-question entries, each tied to an option
				// id, and the map is sized by their count.
				branchings = new HashMap<Integer, ProcedurePage[]>(allSubQuestions.size());

				for (int i = 0; i < options.length(); i++) {
					JSONObject singleOption = options.getJSONObject(i);
					// Only options with a questions array get an entry. An option whose matching
					// sub-questions are all hidden still gets an empty array.
					if (singleOption.optJSONArray("questions") != null) {
						List<ProcedurePage> optPages = new ArrayList<ProcedurePage>();
						for (int j = 0; j < allSubQuestions.size(); j++) {
							if (allSubQuestions.get(j).getId() == singleOption.getInt("id")) {
								// Child pages share the procedure and receive this page as parent,
								// so options can nest to any depth.
								ProcedurePage subPage = new ProcedurePage(context, parent, this,
										allSubQuestions.get(j).getData());
								if (subPage.element.isHidden) {
									// Hidden pages are kept in the procedure's hiddenPages
									// instead of the branching.
									parent.hiddenPages.add(subPage);
								} else {
									optPages.add(subPage);
								}
							}
						}

						branchings.put(singleOption.getInt("id"), optPages.toArray(new ProcedurePage[optPages.size()]));
					}
				}
			}

			type = procedureJson.getString("type");
			String subType = procedureJson.optString("subtype", "");
			// Order matters: date and numeric inputs must be matched before the general input
			// branch, which would otherwise claim them.
			if (type.equals("date") || (type.equals("input") && subType.equals("date"))) {
				element = new DateElement(context, parent, procedureJson);
			}

			else if (type.equals("input") && subType.equals("numeric")) {
				element = new NumericElement(context, parent, procedureJson);
			}
			else if (type.equals("entry") || type.equals("input")) {
				element = new TextEntryElement(context, parent, procedureJson);
			} else if (type.equals("instruction") || type.equals("~instruction")) {
				element = new TextElement(context, parent, procedureJson);
			} else if (type.equals("radio") || type.equals("multiple") || type.equals("select")) {
				element = new RadioElement(context, parent, procedureJson);
			} else if (type.equals("picture") || type.equals("image")) {
				element = new PictureElement(context, parent, procedureJson);
			} else if (type.equals("multi_select")) {
				element = new MultiSelectElement(context, parent, procedureJson);
			} else if (type.equals("boolean")) {
				// Boolean questions become radio questions, with default Yes/No options when the
				// JSON gives none.
				element = RadioElement.booleanElementFromJSON(context, parent, procedureJson);
			} else if (type.equals("link") || type.equals("link_instruction")) {
				element = new LinkElement(context, parent, procedureJson);
			} else if (type.equals("video")) {
				element = new VideoElement(context, parent, procedureJson);
			} else if (type.equals("doc")) {
				element = new AttachedFileElement(context, parent, procedureJson);
			} else if (type.equals("formula")) {
				element = new FormulaElement(context, parent, procedureJson);
			} else if (type.equals("signature")) {
				element = new SignatureElement(context, parent, procedureJson);
			} else if (type.equals("series")) {
				element = new SeriesElement(context, parent, this, procedureJson);
			} else {
				// Unknown types still yield a page, and the question text is prefixed with a
				// notice naming it unsupported.
				element = new UnSupportedElement(context, parent, procedureJson);
				element.question = "Unsupported question type: " + element.question;
			}
		} catch (JSONException e) {
			// Any JSON error, including a missing type, is rethrown as a parse exception carrying
			// the original exception text.
			throw new ProcedureParseException("Got invalid JSON: " + e.toString());
		}
	}

	// Returns view associated with the procedure
	public View getView(ProcedureRunnerActivity activity) {
		if (cachedView == null) {
			cachedView = createView(activity);
		}
		// Let the formula calculate upon view is being displayed
		if (element != null && element instanceof FormulaElement) {
			((FormulaElement) element).calculateFormula();
		}
		return cachedView;
	}

	public void setCachedView(View v) {
		cachedView = v;
	}

	private View createView(ProcedureRunnerActivity activity) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		LinearLayout questionlayout = new LinearLayout(activity);
		questionlayout.setOrientation(LinearLayout.VERTICAL);
		questionlayout.setWeightSum(1.0f);

		// The element caches its view, so it may still be attached to a layout built earlier.
		// Android allows a view only one parent, so it is detached first.
		View elementView = element.getView(activity);
		if (elementView != null && elementView.getParent() != null) {
			((ViewGroup) elementView.getParent()).removeView(elementView);
		}
		// This second getView call returns the same cached view and refreshes it again.
		questionlayout.addView(element.getView(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		questionlayout.setGravity(Gravity.CENTER);

		// Picture elements fill the page directly; all others sit in a ScrollView that stretches
		// to the viewport height.
		if (PictureElement.class.isInstance(element)) {
			// In this case, we don't want to make the view scrollable
			layout.addView(questionlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
		} else {
			ScrollView scroller = new ScrollView(activity);
			scroller.setFillViewport(true);
			scroller.addView(questionlayout);

			layout.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
		}

		layout.setWeightSum(1.0f);
		// The tag lets code holding the layout get back to this page.
		layout.setTag(this);
		return layout;
	}

	/**
	 * Depth-first: each branch page is followed by its own sub-pages. Branches come in HashMap key
	 * order, which is not sorted.
	 */
	public List<ProcedurePage> getSubPages() {
		List<ProcedurePage> allSubPages = new LinkedList<ProcedurePage>();
		if (branchings != null) {
			Set<Integer> keys = branchings.keySet();
			for (Integer key : keys) {
				ProcedurePage[] nextPages = branchings.get(key);
				for (int i = 0; i < nextPages.length; i++) {
					allSubPages.add(nextPages[i]);
					allSubPages.addAll(nextPages[i].getSubPages());
				}
			}
		}
		return allSubPages;
	}

}
