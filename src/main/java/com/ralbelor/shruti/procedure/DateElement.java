/*
 * Date question backed by a DatePickerDialog. The stored answer is a yyyy-MM-dd string, shown on a
 * button in the device's long date format. createView builds both formats and the dialog, and
 * onDateSet writes the picked date back as the answer. updateView re-parses that answer to refresh
 * the button text and the date the dialog opens on.
 */
package com.ralbelor.shruti.procedure;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Procedure;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DateElement extends ProcedureElement implements
		View.OnClickListener, DatePickerDialog.OnDateSetListener {
	private Date date;
	private DateFormat humanFormat, answerFormat;

	private Button pickerButton;
	private DatePickerDialog dialog;

	public DateElement(final Context context, Procedure procedure,
			JSONObject json) throws JSONException {
		super(context, procedure, json);
	}

	@Override
	protected View createView(final ProcedureRunnerActivity activity) {
		// helpers
		answerFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		humanFormat = android.text.format.DateFormat.getLongDateFormat(activity);

		// editor
		pickerButton = new Button(activity);
		pickerButton.setOnClickListener(this);
		pickerButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Date viewDate = (date == null) ? new Date() : date;
		// Date.getYear counts from 1900, and months are zero-based in both Date and
		// DatePickerDialog, so only the year needs shifting.
		dialog = new DatePickerDialog(activity, this, 1900 + viewDate.getYear(),
				viewDate.getMonth(), viewDate.getDate());

		return encapsulateQuestion(pickerButton);
	}

	@Override
	public void updateView() {
		// Until createView has set answerFormat, parsing is skipped and date keeps its prior
		// value. An unparseable answer clears it.
		if (answer != null && answerFormat != null) {
			try {
				date = answerFormat.parse(answer.getAnswer().trim());
			} catch (ParseException pe) {
				date = null;
			}
		}

		if (answer == null) {
			date = null;
		}

		if (date != null) {
			pickerButton.setText(humanFormat.format(date));
			dialog.updateDate(1900 + date.getYear(), date.getMonth(),
					date.getDate());
		} else {
			// With no date, the button shows a prompt and the dialog opens on today's date.
			Date viewDate = new Date();
			pickerButton.setText("Choose a date...");
			dialog.updateDate(1900 + viewDate.getYear(), viewDate.getMonth(),
					viewDate.getDate());
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The Date constructor takes the year minus 1900 and a zero-based month, which matches
		// what the dialog delivers.
		date = new Date(year - 1900, monthOfYear, dayOfMonth);
		answer.setAnswer(answerFormat.format(date));
		updateView();
		if (null != dialog) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void onClick(View v) {
		dialog.show();
	}
}
