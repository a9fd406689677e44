package com.ralbelor.shruti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * 
 * A Spinner which handles re-selection of an element in a drop down list
 * 
 * 
 */
public class ReselectSpinner extends Spinner {

	/** The OnItemSelectedListener */
	AdapterView.OnItemSelectedListener listener;

	public ReselectSpinner(Context context) {
		super(context);
	}

	public ReselectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Performs a callback to the OnItemSelectedListener if one happens to be
	 * registered.
	 * 
	 * @param position
	 *            Item position that is selected
	 */
	@Override
	public void setSelection(int position) {
		// Spinner itself reports only changed selections. This calls the listener on every call,
		// with a null view and id 0.
		super.setSelection(position);

		if (listener != null) {
			listener.onItemSelected(this, null, position, 0);
		}
	}

	// override superclass's listener setting method
	@Override
	public void setOnItemSelectedListener(
			AdapterView.OnItemSelectedListener listener) {
		// The listener is kept here instead of being passed to Spinner, so it hears only the calls
		// made from setSelection above.
		setOnItemSelectedEvenIfUnchangedListener(listener);
	}

	/**
	 * Sets the OnItemSelectedListener for the re-select callback. The listener
	 * is notified on every setSelection call, even when the selection is unchanged.
	 * 
	 * @param listener
	 *            Callback listener for a re-selection.
	 * @see Spinner
	 */
	public void setOnItemSelectedEvenIfUnchangedListener(
			AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}
}
