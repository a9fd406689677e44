/*
 * Holds an answer id and text, and triggers a formula recalculation in the running procedure
 * screen whenever the text is set through the default path.
 */
package com.ralbelor.shruti.model;

import android.content.Context;

import com.ralbelor.shruti.activity.ProcedureRunnerActivity;

public class Answer {

	private int id;
	private String answer;
	private Context mContext;
	
	/**
	 * An id of -1 with empty text marks an answer not yet given.
	 */
	public Answer(Context context) {
		id = -1;
		answer = "";
		mContext = context;
	}
	
	public Answer(int id, String answer , Context context){
		this.id = id;
		this.answer = answer ;
		mContext = context;
	}
	public int getId(){
		return id ;
	}
	public String getAnswer(){
		return answer;
	}

	public void setId(int id){
		this.id = id;
	}
	/**
	 * The context must be a ProcedureRunnerActivity; any other context makes this cast throw
	 * ClassCastException.
	 */
	public void setAnswer(String answer){
		this.answer = answer;
		ProcedureRunnerActivity p  = (ProcedureRunnerActivity)mContext;
		p.calculateFormula();
	}
	/**
	 * Passing false stores the text without recalculating formulas.
	 */
	public void setAnswer(String answer, boolean calculateFormula){
		if (calculateFormula) {
			setAnswer(answer);
		} else {
			this.answer = answer;			
		}
	}
	
	@Override
	public String toString() {
		return answer;
	}
}
