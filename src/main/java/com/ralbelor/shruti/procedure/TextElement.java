/*
 * Shows a question's text and, after another activity returns a result, a report of that result
 * beneath it. In rich-text mode the question gets a style header with a bundled asset font
 * prepended, and is loaded into an offline web view. Otherwise it is set in a large, horizontally
 * centred TextView. As an activity-result listener, it formats the returned extras into HTML lines
 * and reloads the web view with the question followed by that report.
 */
package com.ralbelor.shruti.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.view.OfflineWebView;
import com.cogini.OnActivityResultListener;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text element for questions. It can contain HTML data. It displays a
 * styled {@link TextView} at the center of its allocated space. It does not
 * support Answer input.
 */
public class TextElement extends ProcedureElement implements
		OnActivityResultListener {
	private OfflineWebView offlineWebView;

    /**
     * Instantiate the question.
     *
     * @param data    the JSONObject with the question data.
     */
    public TextElement(Context context, Procedure mProcedure, JSONObject data) throws JSONException {
        super(context,mProcedure, data);
    }

    @Override
    protected View createView(ProcedureRunnerActivity activity) {

        if (isRichText) {

            // The header is written back into question, so it stays part of the text that
            // onActivityResult later puts in front of its report.
            question = "<head><style type='text/css'> @font-face { font-family: myfont; src: url('file:///android_asset/NotoSansOriyaGujarati.ttf'); } body{font-family: myfont;} .btn-primary{color:#fff;background-color:#428bca;border-color:#357ebd}.btn{display:inline-block;margin-bottom:0;font-weight:400;text-align:center;vertical-align:middle;touch-action:manipulation;cursor:pointer;background-image:none;border:1px solid transparent;white-space:nowrap;padding:6px 12px;font-size:14px;line-height:1.428571429;border-radius:4px;-webkit-user-select:none;-moz-user-select:none;-ms-user-select:none;user-select:none;text-decoration:none;}.btn.btn-sm{padding:5px 10px;font-size:12px;line-height:1.5;border-radius:3px}</style></head>" + question;

            offlineWebView = new OfflineWebView(activity);

            offlineWebView.setFullUrl(question);

            offlineWebView.loadDataWithBaseURL(null,question, "text/html", "utf-8", null);

            // Tagging with the element id lets the view be found in a view tree with
            // findViewWithTag.
            offlineWebView.setTag(id);

            return offlineWebView;

        } else {

            final TextView textView = new TextView(activity);

            textView.setText(question);

            textView.setGravity(Gravity.CENTER_HORIZONTAL);

            textView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
            textView.setTypeface(Application.getTypeface());
            return textView;

        }
    }

	@Override
	public void updateView() {
	}

	@Override
	public boolean onActivityResult(Activity context, int requestCode,
			int resultCode, Intent data) {
		StringBuilder builder = new StringBuilder();
		// A cancelled result reads no extras and only adds the cancelled line.
		if (resultCode == Activity.RESULT_CANCELED) {
			builder.append("Cancelled\n");
		} else {
			builder.append("OK <br>");
			if (data == null) {
				builder.append("data == null <br>");
			} else {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// Arrays.toString prints a missing key's null array as "null", and a present
					// one as, for example, "[10, 20]" for {10, 20}.
					short[] audiogram = bundle
							.getShortArray(Constants.MedtronicAppCommunication.LEFT_AUDIOGRAPH);
					builder.append("LeftAudiograph: ");
					builder.append(Arrays.toString(audiogram));
					builder.append("<br>");
					audiogram = bundle
							.getShortArray(Constants.MedtronicAppCommunication.RIGHT_AUDIOGRAPH);
					builder.append("RightAudiograph: ");
					builder.append(Arrays.toString(audiogram));
					builder.append("<br>");
					audiogram = bundle
							.getShortArray(Constants.MedtronicAppCommunication.OTHER_AUDIOGRAPH);
					builder.append("OtherAudiograph: ");
					builder.append(Arrays.toString(audiogram));
					builder.append("<br>");
					String recommendation = bundle
							.getString(Constants.MedtronicAppCommunication.RECOMMENDATION);
					builder.append("Recommendation: ");
					// String.valueOf turns a missing string into "null", and htmlEncode escapes
					// angle brackets, ampersands and quotes, so the returned text shows literally
					// instead of being parsed as markup.
					builder.append(TextUtils.htmlEncode(String.valueOf(recommendation)));
					builder.append("<br>");
					String leftDev = bundle
							.getString(Constants.MedtronicAppCommunication.LEFT_FITTED_DEVICE);
					builder.append("LeftFitDev: ");
					builder.append(TextUtils.htmlEncode(String.valueOf(leftDev)));
					builder.append("<br>");
					String rightDev = bundle
							.getString(Constants.MedtronicAppCommunication.RIGHT_FITTED_DEVICE);
					builder.append("RightFitDev: ");
					builder.append(TextUtils.htmlEncode(String.valueOf(rightDev)));
					builder.append("<br>");
					short[] tuning = bundle
							.getShortArray(Constants.MedtronicAppCommunication.LEFT_TUNING);
					builder.append("LeftTuning: ");
					builder.append(Arrays.toString(tuning));
					builder.append("<br>");
					tuning = bundle
							.getShortArray(Constants.MedtronicAppCommunication.RIGHT_TUNING);
					builder.append("RightTuning: ");
					builder.append(Arrays.toString(tuning));
					builder.append("<br>");
				} else {
					builder.append("bundle is null <br>");
				}

			}
		}
		// The report goes after the question, which in rich-text mode already carries the style
		// header from createView.
		String htmlString = question + builder.toString();
		// Only the question is recorded as the full URL; the report is loaded but not recorded.
		offlineWebView.setFullUrl(question);
		offlineWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
		// Returns true for every request code, marking each result as handled.
		return true;
	}

	public void showData(String data) {

	}
}
