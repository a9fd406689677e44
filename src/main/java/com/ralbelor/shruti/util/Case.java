/*
 * Holds one case record as four public string fields and converts it to and from a JSONObject with
 * the keys id, title, status and response.
 */
package com.ralbelor.shruti.util;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure for a Case log.
 */
public class Case {
	public String id;
	public String title;
	public String status;
	public String response;

	public Case() {
		this("##", null, "unknown", "");
	}

	public Case(String id, String title, String status, String response) {
		this.id = id;
		this.title = title;
		this.status = status;
		this.response = response;
	}

	/**
	 * Missing keys give null, except status, which falls back to "unknown" as the no-argument
	 * constructor does.
	 */
	public Case(JSONObject json) {
		this(json.optString("id", null), json.optString("title", null), json.optString("status", "unknown"),
				json.optString("response", null));
	}

	/**
	 * A null field has its key left out of the result. A JSONException is only reported to
	 * Crashlytics, so a partly filled object can be returned.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("title", title);
			json.put("status", status);
			json.put("response", response);

		} catch (JSONException e) {
			Crashlytics.logException(e);
		}

		return json;
	}
}
