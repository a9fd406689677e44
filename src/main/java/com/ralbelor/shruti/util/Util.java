/*
 * General helpers: turning a list into an int array, joining items with a separator, evaluating
 * JavaScript expressions with Rhino, and building a device-derived identifier. The evaluator keeps
 * one scope in a static field and loads underscore.js and moment.js into it on first use. Each
 * call then adds the runner's inputs to that scope, runs a short preamble and evaluates the
 * expression.
 */
package com.ralbelor.shruti.util;

import android.content.res.AssetManager;
import android.os.Build;

import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Util {
  /**
   * Unboxes each element, so a null element throws NullPointerException.
   */
  public static int[] toIntArray(List<Integer> list){
    int[] ret = new int[list.size()];
    for(int i = 0;i < ret.length;i++)
      ret[i] = list.get(i);
    return ret;
  }

  /**
   * Example: [a, b, c] with ", " gives "a, b, c". An empty collection gives "".
   */
  public static String join(Collection<?> strs, String separator){
    StringBuilder sb = new StringBuilder();
    Iterator<?> items = strs.iterator();

    if (items.hasNext()) {
      sb.append(items.next().toString());
    }

    while (items.hasNext()) {
      sb.append(separator);
      sb.append(items.next().toString());
    }

    return sb.toString();
  }

  /**
   * Shared by every call and never reset, so properties and var assignments from earlier calls
   * remain visible in later ones.
   */
  static private Scriptable scopeObj = null;

	public static String evaluateJsExpression(ProcedureRunnerActivity runnerActivity, String expr,
			Map<String, Object> extraInputs) throws IOException {
		// Binds a Rhino context to the current thread. It is paired with the Context.exit calls
		// below.
		Context jsCtx = Context.enter();
		// Level -1 makes Rhino interpret scripts instead of generating JVM bytecode, which Android
		// cannot load.
		jsCtx.setOptimizationLevel(-1);

		if (scopeObj == null) {
			scopeObj = jsCtx.initStandardObjects();
			
			AssetManager assetManager = runnerActivity.getAssets();

			// load underscore.js in global scope
			Reader underscore = new InputStreamReader(assetManager.open("underscore-min.js"));
			jsCtx.evaluateReader(scopeObj, underscore, "underscore-min.js", 1, null);

			// load moment.js in global scope
			Reader moment = new InputStreamReader(assetManager.open("moment-min.js"));
			jsCtx.evaluateReader(scopeObj, moment, "moment-min.js", 1, null);

			underscore.close();
			moment.close();
		}

		String assignments = "";

		Map<String, Object> inputs = runnerActivity.getInputs();
		// Extra inputs replace runner inputs that have the same key.
		if (extraInputs != null)
			inputs.putAll(extraInputs);
		for (String key : inputs.keySet()) {
			Object value = inputs.get(key);

			if (value instanceof List) {
				// lists become JS arrays of strings
				List<?> l = (List<?>) value;
				List<String> escaped = new ArrayList<String>();
				for (Object item : l)
					escaped.add(item.toString().replace("\\", "\\\\").replace("\"", "\\\"")
							.replace("\n", "\\n").replace("\r", "\\r"));
				// Example: a key tags holding [1, a"b] yields var tags = ["1","a\"b"]; an empty
				// list yields [""], an array holding one empty string.
				assignments += ("var " + key + " = [\"" + join(escaped, "\",\"") + "\"];\n");
			}
			else
				ScriptableObject.putProperty(scopeObj, key, value);
		}

		// Utility functions to be used during expression evaluation.
		String preamble = assignments;
		// sum uses underscore's _ from the global scope. If the elements are strings, +
		// concatenates them instead of adding.
		preamble += "function sum(arr) {return _.reduce(arr, function(a, b) {return a + b;});};\n";

		try {
			jsCtx.evaluateString(scopeObj, preamble, "jsExpression", 1, null);
		} catch (RuntimeException e) {
			// The caller gets the error; the thread leaves the script context all the same.
			Context.exit();
			throw e;
		}

		// Stays "" when the expression throws, so a failed evaluation reads as an empty answer.
		String retVal = "";

		try {
			Object retObj = jsCtx.evaluateString(scopeObj, expr, "jsExpression", 1, null);

			retVal = Context.toString(retObj);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.log( "evaluateJsExpression" , expr + "updated time: " + ActivityUtil.getLastUpdatedQuestionnaire() );
			Crashlytics.logException( e );
		}

		Context.exit();

		// Only "NaN" is mapped to "". Other results, such as "undefined", are returned as Rhino
		// renders them.
		if (retVal.equals("NaN"))
			retVal = "";

		return retVal;
	}

	/**
	 * Builds "35" followed by seven digits, each the length of one build field mod 10. The hash of
	 * that string is the UUID's high 64 bits and the hash of the serial is its low bits, so one
	 * device always gives the same ID.
	 */
	public static String getUniquePsuedoID() {
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + 
				(Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

		try {
			String serial = Build.class.getField("SERIAL").get(null).toString();
			return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
		} catch (Exception e) {
			// fall back to a fixed value when the serial is unavailable
			String serial = "serial";
			return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
		}
	}
}
