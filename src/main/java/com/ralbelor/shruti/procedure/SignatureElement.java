/*
 * Lets the user sign in SignatureActivity and keeps the result as an image row in the
 * ClickDBHelper image table, tied to the question by its id. createView stores the ContentResolver
 * and builds a sign button plus an ImageView that reloads any saved signature; the button starts
 * SignatureActivity with request SIGNING. onActivityResult copies the returned image into the
 * question's row, inserting one if none exists, and shows a thumbnail. getSignature, showSignature
 * and contentsToJSON rely on the resolver field set in createView.
 */
package com.ralbelor.shruti.procedure;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.activity.SignatureActivity;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.util.BitmapUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.IOUtil;
import com.ralbelor.shruti.util.LogUtil;
import com.cogini.OnActivityResultListener;
import com.crashlytics.android.Crashlytics;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureElement extends ProcedureElement implements OnActivityResultListener {
	/**
	 * Bound passed to BitmapUtil.scaleFor when sizing the thumbnail.
	 */
	private static final int THUMBNAIL_SIZE = 256;
	/**
	 * Request code the sign button starts with; onActivityResult acts only on this code.
	 */
	public static final int SIGNING = 3001;
	/**
	 * Extra key under which the result Intent carries the Uri of the drawn image.
	 */
	public static final String SIGNATURE_BITMAP = "signature_bitmap";

	private ImageView result;
	private ContentResolver cr;
	/**
	 * Set when a thumbnail loads or a signing result arrives, and cleared again when copying
	 * fails; isAnswered and getReviewAnswer read it.
	 */
	private boolean isAnswered;

	public SignatureElement(Context context, Procedure procedure, JSONObject obj) throws JSONException {
		super(context, procedure, obj);
		id = obj.optInt("id");
	}

	@Override
	protected View createView(final ProcedureRunnerActivity activity) {
		cr = activity.getContentResolver();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);

		Button btnSign = new Button(activity);
		btnSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SignatureActivity.class);
				intent.putExtra("questionId", id);
				activity.startActivityForResult(intent, SIGNING);
			}
		});

		btnSign.setText(R.string.signature_element_sign);
		btnSign.setBackgroundResource(R.drawable.btn_gray_toggle);
		btnSign.setTextColor(Color.WHITE);
		root.addView(btnSign);

		result = new ImageView(activity);
		root.addView(result);

		// Restore bitmap
		showSignature(getSignature(id));

		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		return encapsulateQuestion(root);
	}

	@Override
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, and false is returned in every case.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SIGNING: {
				Uri src = data.getParcelableExtra(SIGNATURE_BITMAP);

				isAnswered = true;

				ContentResolver cr = activity.getContentResolver();

				// Reusing the question's existing row means that signing again overwrites the same
				// image.
				Uri dst = getSignature(id);

				if (dst == null) {
					ContentValues values = new ContentValues();
					values.put("question", id);
					values.put("extension", ".png");
					dst = cr.insert(ClickDBHelper.ImageSQLFormat.CONTENT_URI, values);
				}

				// On any copy failure the row is deleted and isAnswered is reset, so no
				// half-written image stays linked to the question.
				try {
					InputStream is = cr.openInputStream(src);
					OutputStream os = cr.openOutputStream(dst);
					IOUtil.copyAll(is, os);
					is.close();
					os.close();
					showSignature(dst);
				} catch (Exception e) {
					cr.delete(dst, null, null);

					LogUtil.log(TAG, "Attach image, open input: " + src);
					LogUtil.log(TAG, "Attach image, open ouput: " + dst);
					IOUtil.logStorage(TAG);
					Crashlytics.logException(e);
					ContextUtil.popupMessage(activity, R.string.unknown_error, e.getMessage());
					isAnswered = false;
				} catch (OutOfMemoryError e) {
					cr.delete(dst, null, null);

					Crashlytics.logException(e);
					ContextUtil.popupMessage(activity, R.string.unknown_error, e.getMessage());
					isAnswered = false;
				}

				// Marks the row's file as valid once the copy step is done.
				ContentValues values = new ContentValues();
				values.put("file_valid", true);
				cr.update(dst, values, null, null);
			}
				break;
			}
		}

		return false;
	}

	/**
	 * Looks up the first image row for the question and builds its Uri from the row's _id; returns
	 * null when none exists, closing the cursor either way.
	 */
	private Uri getSignature(int id) {
		Cursor cursor = cr.query(ClickDBHelper.ImageSQLFormat.CONTENT_URI, null, "question = ?",
				new String[] { Integer.toString(id) }, null);

		if (cursor != null && cursor.moveToNext()) {
			Uri uri = ContentUris.withAppendedId(ClickDBHelper.ImageSQLFormat.CONTENT_URI,
					cursor.getInt(cursor.getColumnIndex("_id")));
			cursor.close();
			return uri;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}

	/**
	 * The stream is opened twice, once for scaleFor to compute the scale and once for loadScaled
	 * to decode, since the first read consumes it. A null Uri or a missing file leaves the image
	 * and isAnswered unchanged.
	 */
	private void showSignature(Uri uri) {
		if (uri != null) {
			try {
				int scale = BitmapUtil.scaleFor(cr.openInputStream(uri), 1, THUMBNAIL_SIZE);
				Bitmap thumbnail = BitmapUtil.loadScaled(cr.openInputStream(uri), scale);
				result.setImageBitmap(thumbnail);
				isAnswered = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void updateView() {
	}

	@Override
	public boolean isAnswered() {
		return isAnswered;
	}

	@Override
	public String getReviewAnswer() {
		// Reports a count of images, either 0 or 1.
		if (!isAnswered) {
			return "0 image";
		} else {
			return "1 image";
		}
	}

	/**
	 * Only the id is restored; the image itself is found again by that id when createView runs.
	 */
	@Override
	public void contentsFromJSON(JSONObject obj) throws JSONException {
		id = obj.optInt("id");
	}

	@Override
	public JSONObject contentsToJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", id);

		// Write path to the picture
		if (cr == null)
			return obj;
		Cursor cursor = cr.query(ClickDBHelper.ImageSQLFormat.CONTENT_URI, null, "question = ?",
				new String[] { Integer.toString(id) }, null);
		cursor.moveToFirst();
		// Every matching row overwrites signature, so the last row wins; the name joins the
		// question id and the row id, so question 12 with row 5 gives 12_5.png.
		while (!cursor.isAfterLast()) {
			obj.put("signature", id + "_" + cursor.getInt(cursor.getColumnIndex("_id")) + ".png");
			obj.put("answer", "");
			cursor.moveToNext();
		}
		cursor.close();

		return obj;
	}

}
