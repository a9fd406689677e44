/*
 * Flattens a JSON array of options into one list of sub-questions, keeping array order.
 */
package com.ralbelor.shruti.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Options {
	private List<SubQuestions> subQuestions;

	public Options(JSONArray result) throws JSONException {
		
		subQuestions = new ArrayList<SubQuestions>();
		
		for (int i = 0; i < result.length(); i++) {
			JSONObject option = result.getJSONObject(i);
			
			// Options without a "questions" array add nothing.
			JSONArray questions = option.optJSONArray("questions");
			if (questions != null) {
				for (int j = 0; j < questions.length(); j++) {
					JSONObject question = questions.getJSONObject(j);
					
					// Each sub-question is tagged with its parent option's id; a missing "id"
					// throws JSONException out of the constructor.
					subQuestions.add(new SubQuestions(option.getInt("id"), question));
				}
			}
		}
	}

	public List<SubQuestions> getSubQuestions() {
		return subQuestions;
	}
}
