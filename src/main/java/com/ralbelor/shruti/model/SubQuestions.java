package com.ralbelor.shruti.model;

import org.json.JSONObject;

/**
 * One sub-question of an option: the id of the option that shows it and the question's JSON.
 */
public class SubQuestions {
	private int id;
	private JSONObject data;

	public SubQuestions(int optionId, JSONObject question) {
		this.id = optionId;
		this.data = question;
	}

	public int getId() {
		return id;
	}

	public JSONObject getData() {
		return data;
	}
}
