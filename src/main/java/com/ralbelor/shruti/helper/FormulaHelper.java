/*
 * Evaluates every formula element of the running procedure as a JavaScript expression on a
 * background task and pushes each result back to the UI thread as soon as it is ready. Starting a
 * new calculation cancels the one still running, so only the latest pass keeps updating results.
 */
package com.ralbelor.shruti.helper;

import android.os.AsyncTask;

import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.procedure.FormulaElement;
import com.ralbelor.shruti.util.Util;
import com.crashlytics.android.Crashlytics;

public class FormulaHelper {
	
	private ProcedureRunnerActivity procedureRunnerActivity;
	private CalculateFormulasTask calculateFormulasTask;
	
	public FormulaHelper(ProcedureRunnerActivity procedureRunnerActivity) {
		this.procedureRunnerActivity = procedureRunnerActivity;
	}
	
	public void calculateFormula() {
		// Cancelling the earlier task makes its loop stop at the next element check.
		if (calculateFormulasTask != null) {
			calculateFormulasTask.cancel(true);
		}

		calculateFormulasTask = new CalculateFormulasTask();
		calculateFormulasTask.execute();
	}

	public void onDestroy() {
		if (calculateFormulasTask != null) {
			calculateFormulasTask.cancel(true);
			calculateFormulasTask = null;
		}
	}
	
	/**
	 * Params are unused, progress carries one element, and there is no result.
	 */
	private class CalculateFormulasTask extends AsyncTask<Void, FormulaElement, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Cancellation is checked before each element, so the element currently being
				// evaluated still finishes.
				for (FormulaElement formulaElement : procedureRunnerActivity.getFormulaElements()) {
					if (isCancelled()) {
						return null;
					}

					String result = Util.evaluateJsExpression(procedureRunnerActivity, formulaElement.getFormula(), null);
					formulaElement.setResult(result);
					// Sets the result off the UI thread, then publishes so that updateResult runs
					// on the UI thread.
					publishProgress(formulaElement);
				}
			}
			catch (Exception e) {
				// One failing formula is logged and ends the pass, leaving later elements
				// unevaluated.
				Crashlytics.logException(e);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(FormulaElement... values) {
			values[0].updateResult();
		}
	}
}
