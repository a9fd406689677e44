package com.ralbelor.shruti.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.util.ActivityUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The Class MultiSelectSpinner.
 * 
 */
public class MultiSelectSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/** The Constant MAX_SHRINK_SIZE. */
	private static final int MAX_SHRINK_SIZE = 3;

	/**
	 * mBodies is the list shown in the dialog. mOriginals is the full list that onCheckedChanged
	 * swaps in. mSelections is the checked-state array handed to the dialog. The adapter holds one
	 * joined string, which is what the spinner shows.
	 */
	private List<Body> mBodies;
	private List<Body> mOriginals;
	private ArrayAdapter<String> simple_adapter;
	private boolean[] mSelections;
	private AlertDialog mAlertDialog;

	/**
	 * A selectable item with its name and checked state.
	 */
	class Body {
		String name;
		boolean choose;

		public Body(String name, boolean choose) {
			this.name = name;
			this.choose = choose;
		}

		public String getName() {
			return name;
		}

		public boolean isChoose() {
			return choose;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setChoose(boolean choose) {
			this.choose = choose;
		}

		/**
		 * Bodies with the same name are equal. setSelection relies on this through contains() to
		 * avoid adding a name twice.
		 */
		@Override
		public boolean equals(Object o) {
			if (o != null) {
				if (o instanceof Body) {
					if (((Body) o).getName().equals(name)) {
						return true;
					}
				}
			}

			return super.equals(o);
		}
	}

	/**
	 * Instantiates a new multi select spinner.
	 * 
	 * @param context
	 *            the context
	 */
	public MultiSelectSpinner(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Instantiates a new multi select spinner.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public MultiSelectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Initializes the lists and the internal adapter.
	 * 
	 * @param context
	 *            the context	
	 */
	private void init(Context context) {
		mBodies = new ArrayList<Body>();
		mOriginals = new ArrayList<Body>();
		simple_adapter = new ArrayAdapter<String>(context, R.layout.spinner_item);
		// Calls super directly because the setAdapter override in this class does nothing.
		super.setAdapter(simple_adapter);
	}

	@Override
	public boolean performClick() {
		// A new dialog is built on every click from the current names and checked states. It
		// returns without calling super, so the stock spinner popup never opens.
		View titleView = LayoutInflater.from(getContext()).inflate(R.layout.body_part_dialog_title, null);

		mAlertDialog = new AlertDialog.Builder(getContext()).setCustomTitle(titleView)
				.setMultiChoiceItems(buildBodyNames(), buildBodyChoose(), this).setPositiveButton(R.string.done, this)
				.setNeutralButton(R.string.image_annotation_add_more, this).create();

		mAlertDialog.show();
		return true;
	}

	/**
	 * Handles the dialog buttons.
	 * 
	 * @param dialog
	 *            the dialog
	 * @param which
	 *            the which
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_NEUTRAL:
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			// The add dialog reopens this dialog when it closes, whichever button is pressed.
			showAddDialog();
			break;

		case AlertDialog.BUTTON_POSITIVE:
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			break;
		}
	}

	/**
	 * Handles a checked state change of a list item.
	 * 
	 * @param dialog
	 *            the dialog
	 * @param which
	 *            the which
	 * @param isChecked
	 *            the is checked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Item 0 is exclusive. Checking another item unchecks it, checking it clears all others,
		// and it is rechecked when nothing else stays checked, so it can't be unchecked alone.
		// Example: with [A, B, C] and A checked, checking C leaves only C; then unchecking C
		// rechecks A.
		if (mBodies == null || mSelections == null || which >= mBodies.size()) {
			return;
		}
		mBodies.get(which).setChoose(isChecked);
		if (which != 0) {
			mBodies.get(0).setChoose(false);
			mSelections[0] = false;
			((AlertDialog) dialog).getListView().setItemChecked(0, false);
		}

		boolean noItemChoosed = true;
		for (int i = 0; i < mBodies.size(); i++) {
			if (mBodies.get(i).isChoose()) {
				noItemChoosed = false;
				break;
			}
		}

		if (noItemChoosed) {
			mBodies.get(0).setChoose(true);
			mSelections[0] = true;
			((AlertDialog) dialog).getListView().setItemChecked(0, true);
		}

		if (which == 0) {
			for (int i = 1; i < mBodies.size(); i++) {
				mBodies.get(i).setChoose(false);
				mSelections[i] = false;
				((AlertDialog) dialog).getListView().setItemChecked(i, false);
			}
		}

		// The spinner text becomes the joined selection, e.g. "B, C".
		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());
	}

	/**
	 * Shows the dialog which helps user to create new value
	 */
	private void showAddDialog() {
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.body_part_add, null);
		new AlertDialog.Builder(getContext()).setTitle(R.string.image_annotation_title).setView(view)
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText editText = ((EditText) view.findViewById(R.id.new_part));

						// The selection is captured first because setItems rebuilds every entry
						// unchecked; setSelection(strings) restores it afterwards. Blank input
						// only restores the selection.
						List<String> strings = getSelectedStrings();
						if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
							mBodies.add(new Body(editText.getText().toString(), false));

							setItems(buildBodyNames());
						}

						setSelection(strings);

						ActivityUtil.hideKeyboard(getContext(), editText);
						performClick();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText editText = ((EditText) view.findViewById(R.id.new_part));
						ActivityUtil.hideKeyboard(getContext(), editText);
						performClick();
					}
				}).create().show();

	}

	/**
	 * Checks if is shrink.
	 * 
	 * @return true, if is shrink
	 */
	public boolean isShrink() {
		// True when the list holds 3 items or fewer.
		return mBodies.size() <= MAX_SHRINK_SIZE;
	}

	/**
	 * Sets the items.
	 * 
	 * @param items
	 *            the new items
	 */
	public void setItems(String[] items) {
		mBodies.clear();

		for (String item : items) {
			Body body = new Body(item, false);
			mBodies.add(body);
		}

		// Every item starts unchecked. The spinner shows the first name, not a selection string,
		// and an empty list leaves it blank.
		simple_adapter.clear();
		if (buildBodyNames().length > 0) {
			simple_adapter.add(buildBodyNames()[0]);
		}
	}

	/**
	 * Sets the items.
	 * 
	 * @param items
	 *            the new items
	 */
	public void setItems(List<String> items) {
		mBodies.clear();

		for (String item : items) {
			Body body = new Body(item, false);
			mBodies.add(body);
		}

		simple_adapter.clear();
		if (buildBodyNames().length > 0) {
			simple_adapter.add(buildBodyNames()[0]);
		}
	}

	/**
	 * Sets the original items.
	 * 
	 * @param items
	 *            the new original items
	 */
	public void setOriginalItems(List<String> items) {
		mOriginals.clear();

		for (String item : items) {
			Body body = new Body(item, false);
			mOriginals.add(body);
		}
	}

	/**
	 * Sets the selection.
	 * 
	 * @param selection
	 *            the new selection
	 */
	public void setSelection(String[] selection) {

		// Clears the old selection, then appends any name not yet listed as a checked entry.
		// Example: items [A, B] with selection [" C"] give [A, B, C] with only C checked.
		for (Body body : mBodies) {
			body.setChoose(false);
		}

		for (String sel : selection) {
			Body body = new Body(sel.trim(), true);
			if (!mBodies.contains(body)) {
				mBodies.add(body);
			}

			for (Body b : mBodies) {
				if (b.getName().equals(sel.trim())) {
					b.setChoose(true);
				}
			}
		}

		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());

	}

	/**
	 * Sets the selection.
	 * 
	 * @param selection
	 *            the new selection
	 */
	public void setSelection(List<String> selection) {
		for (Body body : mBodies) {
			body.setChoose(false);
		}

		for (String sel : selection) {
			Body body = new Body(sel.trim(), true);
			if (!mBodies.contains(body)) {
				mBodies.add(body);
			}

			for (Body b : mBodies) {
				if (b.getName().equals(sel.trim())) {
					b.setChoose(true);
				}
			}
		}

		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());
	}

	/**
	 * Marks the item at the given index as selected.
	 * 
	 * @param index
	 *            the index
	 */
	@Override
	public void setSelection(int index) {
		// Adds to the current selection instead of replacing it. Out-of-range indices change
		// nothing, but the text is still refreshed. The Spinner's own selected position is not
		// touched.
		if (index >= 0 && index < mBodies.size()) {
			mBodies.get(index).setChoose(true);
		}

		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());
	}

	/**
	 * Sets the selection.
	 * 
	 * @param selectedIndicies
	 *            the new selection
	 */
	public void setSelection(int[] selectedIndicies) {
		for (int i = 0; i < mBodies.size(); i++) {
			mBodies.get(i).setChoose(false);
		}

		// Out-of-range indices are skipped silently.
		for (int index : selectedIndicies) {
			if (index >= 0 && index < mBodies.size()) {
				mBodies.get(index).setChoose(true);
			}
		}

		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());
	}

	/**
	 * Gets the selected strings.
	 * 
	 * @return the selected strings
	 */
	public List<String> getSelectedStrings() {
		List<String> selection = new LinkedList<String>();
		for (Body body : mBodies) {
			if (body.isChoose()) {
				selection.add(body.getName());
			}
		}
		return selection;
	}

	/**
	 * Gets the selected indicies.
	 * 
	 * @return the selected indicies
	 */
	public List<Integer> getSelectedIndicies() {
		List<Integer> selection = new LinkedList<Integer>();

		for (int i = 0; i < mBodies.size(); ++i) {
			if (mBodies.get(i).isChoose()) {
				selection.add(i);
			}
		}
		return selection;
	}

	/**
	 * Builds the selected item string.
	 * 
	 * @return the string
	 */
	public String buildSelectedItemString() {
		// Names of checked items in list order, joined by ", ". The result is empty when nothing
		// is checked.
		StringBuilder sb = new StringBuilder();
		boolean foundOne = false;

		for (Body body : mBodies) {
			if (body.isChoose()) {
				if (foundOne) {
					sb.append(", ");
				}
				foundOne = true;
				sb.append(body.getName());
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the body names.
	 * 
	 * @return the string[]
	 */
	private String[] buildBodyNames() {
		String[] bodies = new String[mBodies.size()];
		for (int i = 0; i < mBodies.size(); i++) {
			bodies[i] = mBodies.get(i).getName();
		}
		return bodies;
	}

	/**
	 * Builds the body choose.
	 * 
	 * @return the boolean[]
	 */
	private boolean[] buildBodyChoose() {
		// This replaces the array the dialog callbacks write into, so it must run for each new
		// dialog.
		mSelections = new boolean[mBodies.size()];
		for (int i = 0; i < mBodies.size(); i++) {
			mSelections[i] = mBodies.get(i).isChoose();
		}
		return mSelections;
	}

	/**
	 * Switches between the original and the shrinked item list and reopens the dialog.
	 * 
	 * @param buttonView
	 *            the button view
	 * @param isChecked
	 *            the is checked
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked loads the full original list and unchecked loads the shrinked resource list.
		// Either list must be non-empty, and a dialog must have been opened before so that
		// mSelections exists.
		List<String> bodies = new ArrayList<String>();

		if (isChecked) {
			for (Body body : mOriginals) {
				bodies.add(body.getName());
            }
		} else {
			bodies = ActivityUtil.getBodyParts(buttonView.getContext(), R.array.shrinked_body_parts);
		}

		setItems(bodies);

		mBodies.get(0).setChoose(true);
		mSelections[0] = true;

		if (mAlertDialog != null) {
			try {
				mAlertDialog.dismiss();
			} catch (Exception ignore) {
			}
		}
		// Reopening rebuilds mSelections from mBodies, with the first item checked.
		performClick();
	}

	/**
	 * Ignored; the spinner uses its own internal adapter.
	 * 
	 * @see android.widget.Spinner#setAdapter(android.widget.SpinnerAdapter)
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
	}
}
