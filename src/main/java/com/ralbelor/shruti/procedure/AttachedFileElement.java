/*
 * Procedure question that lets the user attach one local file. Clicking attach launches a
 * file-pick intent with request code PICK_FILE. onActivityResult keeps the chosen path only if it
 * names an existing regular file, and updateView shows either the file name with a discard button
 * or the attach button. The file is saved in the answer JSON and offered for upload through
 * getBundledResources, under a name prefixed with the element id.
 */
package com.ralbelor.shruti.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Procedure;
import com.cogini.AutoIntent;
import com.cogini.OnActivityResultListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachedFileElement extends ProcedureElement implements
		View.OnClickListener, OnActivityResultListener {
	private static final int PICK_FILE = 1;

	private TextView attachedFilename;
	private Button discardFile, attachFile;

	private File filename;

	public AttachedFileElement(Context context, Procedure procedure,
			JSONObject json) throws JSONException {
		super(context, procedure, json);
	}

	/**
	 * Requires filename to be non-null. An id of 7 and a file named scan.pdf give "7_scan.pdf".
	 */
	private String getBundledFilename() {
		return id + "_" + filename.getName();
	}

	@Override
	protected View createView(ProcedureRunnerActivity activity) {
		LayoutInflater inflater = activity
				.getLayoutInflater();
		// The layout is inflated without a parent, so its layout params are set explicitly on the
		// next line.
		View questionView = inflater.inflate(
				R.layout.question_attached_file, null);

		questionView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		attachedFilename = (TextView) questionView
				.findViewById(R.id.question_attached_file_filename);
		discardFile = (Button) questionView
				.findViewById(R.id.question_attached_file_discard);
		attachFile = (Button) questionView
				.findViewById(R.id.question_attached_file_attach);

		discardFile.setOnClickListener(this);
		attachFile.setOnClickListener(this);

		return encapsulateQuestion(questionView);
	}

	@Override
	public void contentsFromJSON(JSONObject contents) throws JSONException {
		// A missing key gives an empty path, which does not exist, so filename becomes null. A
		// saved path whose file has since been deleted is dropped the same way.
		File tmp = new File(contents.optString("original_filename"));
		filename = (tmp.exists() && !tmp.isDirectory()) ? tmp : null;

		super.contentsFromJSON(contents);
	}

	@Override
	public JSONObject contentsToJSON() throws JSONException {
		// Returns null when no file is attached, not an empty object.
		JSONObject ret = null;
		if (filename != null) {
			ret = new JSONObject();

			ret.put("id", id);
			ret.put("original_filename", filename.toString());
			ret.put("filename", getBundledFilename());
		}
		return ret;
	}

	@Override
	public void updateView() {
		if (filename != null) {
			attachedFilename.setText(filename.getName());
		} else {
			attachedFilename
					.setText(R.string.question_attached_file_no_filename);
		}

		// Exactly one of the two buttons is visible at any time.
		attachFile.setVisibility(filename == null ? View.VISIBLE : View.GONE);
		discardFile.setVisibility(filename != null ? View.VISIBLE : View.GONE);
	}

	private void attachFile(Activity activity) {

		Intent intent = new Intent("org.openintents.action.PICK_FILE");
		intent.putExtra("questionId", id);

		AutoIntent req = new AutoIntent(activity, null,
				activity.getString(R.string.auto_intent_default_prompt));
		req.run(intent, PICK_FILE);
	}

	private void discardFile() {
		filename = null;
		updateView();
	}

	@Override
	public boolean onActivityResult(Activity activity, int reqCode,
			int resultCode, Intent data) {
		// Other request codes are reported as not handled by returning false.
		if (reqCode != PICK_FILE) {
			return false;
		}

		if (resultCode == Activity.RESULT_OK) {

			File temp = new File(data.getData().getPath());
			// A picked path that is missing or is a directory keeps the previous attachment. A
			// cancelled pick returns true without any change.
			if (temp.exists() && !temp.isDirectory()) {
				filename = temp;
			}
			updateView();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.question_attached_file_attach:
			// The view's context is cast to Activity, so the button must sit in an Activity's view
			// tree.
			attachFile((Activity) v.getContext());
			break;
		case R.id.question_attached_file_discard:
			discardFile();
			break;

		}
	}

	@Override
	public BundledResource[] getBundledResources() {
		if (filename != null) {
			Uri contentUri = Uri.fromFile(filename);
			return new BundledResource[] { new BundledResource(contentUri, getBundledFilename()) };
		}
		return null;
	}
}
