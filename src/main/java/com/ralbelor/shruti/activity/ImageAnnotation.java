/*
 * Shows one image record, taken from the content URI in the launching intent, so the user can edit
 * its description and body locations, then saves the changes or deletes the record. onCreate
 * checks the URI, buildBodyParts collects the location choices, and setSelection loads the
 * record's saved values and a downscaled bitmap into the views. Done writes the fields back with
 * an update on the same URI and closes. Discard asks for confirmation in a dialog before deleting.
 * If the image cannot be loaded, the record is deleted and the screen closes.
 */
package com.ralbelor.shruti.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.util.BitmapUtil;
import com.ralbelor.shruti.view.MultiSelectSpinner;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ImageAnnotation extends BaseActivity implements View.OnClickListener {
	private EditText mDescription;
	private MultiSelectSpinner mBodyPart;
	private ImageView mImage;
	private Uri mUri;
	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds the same dialog
	 * whatever id it gets.
	 */
	private static int DIALOG_DISCARD_CONFIRM = 1001;
	public static String BODY_PARTS = "BODY_PARTS";
	private List<String> mDefaultPartsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_annotation);
		mDescription = (EditText) findViewById(R.id.ImageAnnotation_caption);
		mBodyPart = (MultiSelectSpinner) findViewById(R.id.ImageAnnotation_body_part);
		mImage = (ImageView) findViewById(R.id.ImageAnnotation_image);
		Button discard = (Button) findViewById(R.id.ImageAnnotation_discard);
		discard.setOnClickListener(this);
		Button done = (Button) findViewById(R.id.ImageAnnotation_done);
		done.setOnClickListener(this);

		// Both helpers query getIntent().getData(), so without a URI that has a scheme the
		// activity closes before any query runs.
		if (getIntent() == null || getIntent().getData() == null || getIntent().getData().getScheme() == null) {
			finish();
		} else {
			// buildBodyParts must run first because it creates mDefaultPartsList. setSelection(0)
			// first picks the placeholder entry, and setSelection() then replaces it with the
			// saved location.
			buildBodyParts();
			mBodyPart.setItems(mDefaultPartsList);
			mBodyPart.setOriginalItems(mDefaultPartsList);
			mBodyPart.setSelection(0);
			setSelection();
			getSupportActionBar().hide();
		}
	}

	/**
	 * Builds the choice list: the "no location specified" string at index 0, then each tag of each
	 * returned row in cursor order, with duplicates kept. For example, rows with tags
	 * ["arm","leg"] and ["leg"] give [none, arm, leg, leg]. A row whose tags column is missing or
	 * not a JSON array is logged and skipped, and the other rows are still read.
	 */
	private void buildBodyParts() {
		mDefaultPartsList = new ArrayList<String>();

		mDefaultPartsList.add(getString(R.string.image_annotation_row_no_location_specified));

		// Every row carries a JSON array of body location tags
		Cursor c = getContentResolver().query(getIntent().getData(), null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				do {
					try {
						JSONArray ja = new JSONArray(c.getString(c.getColumnIndexOrThrow("tags")));

						for (int i = 0; i < ja.length(); i++) {
							mDefaultPartsList.add(ja.optString(i));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Only the first row of the query is used. It also sets mUri, which saveImageData and the
	 * discard dialog rely on.
	 */
	private void setSelection() {
		mUri = getIntent().getData();
		Cursor c = getContentResolver().query(mUri, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				mBodyPart.setItems(mDefaultPartsList);
				String bodyLoc = c.getString(c.getColumnIndexOrThrow("body_location"));
				// An empty or null saved location falls back to the placeholder entry at index 0.
				if(TextUtils.isEmpty(bodyLoc)) {
					bodyLoc = mDefaultPartsList.get(0);
				}
				mDescription.setText(c.getString(c.getColumnIndexOrThrow("description")));
				// The saved location is a comma-separated string, so "arm,leg" selects two
				// entries.
				String[] locs = bodyLoc.split(",");
				mBodyPart.setSelection(locs);
				try {
					// The stream is opened separately for measuring and for decoding, so each call
					// gets its own fresh stream.
					int inSampleSize = BitmapUtil.scaleFor(getContentResolver().openInputStream(mUri), 1, 1024);
					Bitmap b = BitmapUtil.loadScaled(getContentResolver().openInputStream(mUri), inSampleSize);
					mImage.setImageBitmap(b);
				} catch (FileNotFoundException fnfe) {
					Toast.makeText(this, R.string.image_annotation_image_load_failed, Toast.LENGTH_SHORT).show();
					getContentResolver().delete(mUri, null, null);
					finish();
				} catch (OutOfMemoryError oome) {
					Toast.makeText(this, R.string.image_annotation_image_load_failed, Toast.LENGTH_SHORT).show();
					getContentResolver().delete(mUri, null, null);
					finish();
				}
			} else {
				Toast.makeText(this, R.string.image_annotation_image_load_failed, Toast.LENGTH_SHORT).show();
				finish();
			}
			c.close();
		}
	}

	/**
	 * Writes the trimmed description, the spinner's trimmed selection string and its is_shrink
	 * flag to the record at mUri.
	 */
	private void saveImageData() {
		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("description", mDescription.getText().toString().trim());
		values.put("body_location", mBodyPart.buildSelectedItemString().trim());
		values.put("is_shrink", mBodyPart.isShrink());
		cr.update(mUri, values, null, null);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this).setMessage(R.string.image_annotation_discard_prompt).setPositiveButton(R.string.discard_image, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deleting the record and closing the screen discards the image completely;
				// nothing is saved first.
				getContentResolver().delete(mUri, null, null);
				finish();
			}
		}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog(DIALOG_DISCARD_CONFIRM);
			}
		}).create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageAnnotation_body_part:
			startActivity(new Intent(this, BodyPartPicker.class));
			break;
		case R.id.ImageAnnotation_discard:
			showDialog(DIALOG_DISCARD_CONFIRM);
			break;
		case R.id.ImageAnnotation_done:
			// Save happens before finish so the update runs while the activity still holds mUri.
			saveImageData();
			finish();
			break;
		}

	}

}
