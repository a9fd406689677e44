/*
 * Read-only question that displays a computed result. The activity calculates formulas and stores
 * each value through setResult. updateResult then shows the value, records it as this element's
 * answer and copies it into every question listed in populated_ids.
 */
package com.ralbelor.shruti.procedure;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

public class FormulaElement extends ProcedureElement {

	private String formula;
	private String result;
	
	private TextView tv;
	
	private Activity activity;

	private int[] populatedIds;
	
	public FormulaElement(Context context, Procedure procedure, JSONObject json)
			throws JSONException {
		super(context, procedure, json);
		
		formula = json.optString("formula");
		// "4,9" becomes {4, 9}. An empty value or the text "null" leaves populatedIds null, and a
		// token that is not a plain integer, such as " 9", throws NumberFormatException.
		String idsStr = json.optString("populated_ids");
		if(!TextUtils.isEmpty(idsStr) && !idsStr.equalsIgnoreCase("null")){
			String[] ids = idsStr.split(",");
			if(ids != null && ids.length > 0){
				populatedIds = new int[ids.length];
				for(int i = 0; i < ids.length; i++){
					populatedIds[i] = Integer.parseInt(ids[i]); 
				}
			}
		}
	}

	@Override
	protected View createView(final ProcedureRunnerActivity activity) {
		tv = new TextView(activity);
		tv.setTypeface(Application.getTypeface());
		this.activity = activity;
		
		return encapsulateQuestion(tv);
	}
	
	@Override
	public void updateView() {
	}
	
	public void showResult(){
		// Unlike updateResult, this leaves the text untouched when the result is null or empty.
		if(tv != null && !TextUtils.isEmpty(result)){
			tv.setText(result);
		}
	}
	
	public void updateResult(){
		if(tv != null){
			tv.setText(result);
		}
		answer.setAnswer(result, false);
		if(populatedIds != null){
			// mContext must be a ProcedureRunnerActivity, and the same result is written to each
			// listed id.
			for(int id : populatedIds){
				((ProcedureRunnerActivity)mContext).populateAnswer(id, result);
			}
		}
	}
	
	public void setResult(String result){
		this.result = result;
	}
	
	public String getResult(){
		return result;
	}
	
	public String getFormula(){
		return formula;
	}

	public void calculateFormula() {
		((ProcedureRunnerActivity)mContext).calculateFormula();
	}
}
