/*
 * Checks a numeric text entry against optional range and digit-count limits from the element JSON.
 * validateRange holds every rule: onFocusChange shows its message on focus loss and pulls focus
 * back, onTextChanged only clears the error once the text is valid, and validate runs it after the
 * parent's check.
 */
package com.ralbelor.shruti.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ralbelor.shruti.model.Procedure;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NumericElement extends TextEntryElement {

	private Integer digits;
	private Integer min, max;

	public NumericElement(Context context, Procedure procedure, JSONObject e) throws JSONException {
		super(context, procedure, e);

		// A limit whose key is absent or null stays null and is skipped by validateRange.
		if(e.has("digits") && !e.isNull("digits"))
		{
			digits = e.getInt("digits");
		}
		
		if(e.has("range_min") && !e.isNull("range_min"))
		{
			min = e.getInt("range_min");
		}
		
		if(e.has("range_max") && !e.isNull("range_max"))
		{
			max = e.getInt("range_max");
		}
		
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if(!hasFocus) {
			String errorStr = validateRange();
			et.setError(errorStr);
			if (errorStr != null) {
				// Posted so the focus request runs after the current focus change completes.
				et.post(new Runnable() {
					@Override
					public void run() {
						et.requestFocus();
					}
				});
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);
		if (validateRange() == null) {
			et.setError(null);
		}
	}

	@Override
	public String validateRange() {
		String ans = et.getText().toString();
		// Empty text passes here and is left to the parent's validate.
		if (TextUtils.isEmpty(ans)) return null;
		Double d = tryParse(ans);
		if (d == null) return "Value is invalid";
		// Bounds are inclusive; with min 1 and max 10, "12" returns "Value must be 1 - 10" before
		// digits is checked.
		if ((min != null) && (max != null)) {
			if ((d < min) | (d > max))
				return String.format(Locale.ENGLISH, "Value must be %s - %s", min, max);
		}
		if ((min != null) && (max == null)) {
			if (d < min)
				return String.format(Locale.ENGLISH, "Value must be larger than %s", min);
		}
		if ((min == null) && (max != null)) {
			if (d > max)
				return String.format(Locale.ENGLISH, "Value must be smaller than %s", max);
		}
		if (digits != null) {
			// Characters of the trimmed text are counted, so a sign or decimal point counts too;
			// with digits 4, "123" fails and "0123" passes.
			if (ans.trim().length() != digits) {
				String fmt = digits <= 1 ? "Value must have %s digit" : "Value must have %s digits";
				return String.format(Locale.ENGLISH, fmt, digits);
			}
		}
		return null;
	}

	@Override
	public boolean validate() {
		boolean valid = super.validate();
		if (!valid) return false;
		errorMessage = validateRange();
		return errorMessage == null ? valid : false;
	}

	private Double tryParse(String ans) {
		try {
			return Double.parseDouble(ans);
		} catch (Exception e) { }
		return null;
	}
}
