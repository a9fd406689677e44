/*
 * Lists the current user's uploads straight from a provider cursor, one row each, with progress,
 * timing and size text, plus a label showing whether the device is online. onAttach keeps the
 * activity, which onCreateView then uses to query and to build the CursorAdapter. update()
 * refreshes only the network label and does nothing until both the label and the activity are set.
 * Clicking an unfinished row offers a retry that marks it "20_ready" and broadcasts to
 * UploadReceiver.
 */
package com.ralbelor.shruti.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.upload.UploadReceiver;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.NetworkUtil;

import java.text.DateFormat;
import java.util.Date;

public class UploadProgressFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private TextView status;
    private Activity mActivity;
    private UploadAdapter adapter;

    /**
     * May be called before onAttach or onCreateView; the null checks make those calls do nothing.
     */
    @Override
    public void update() {
        if (status != null && mActivity != null) {
            if (NetworkUtil.hasNetConnectivity(mActivity)) {
                status.setText(R.string.uploads_online);
            } else {
                status.setText(R.string.uploads_offline);
            }
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here because onCreateView, the adapter and the click handler all use it in place
        // of getActivity().
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.upload_progress, null);
        String username = ContextUtil.getPrefsString(
                mActivity, "com.ralbelor.shruti.Preferences.username",
                "prefs_username");
        // This projection order fixes the column indices used in bindView and onItemClick: 0 _id,
        // 1 uuid, 2 percentage, 3 submitter, 4 status, 5 create time, 6 end time, 7 message, 8
        // size, 9 questionnaire, 10 patient_id. Reordering it means changing those indices.
        Cursor cursor = mActivity.getContentResolver().query(
                ClickDBHelper.UploadsSQLFormat.CONTENT_URI,
                new String[] {
                        "_id",
                        "uuid",
                        "upload_percentage",
                        "upload_submitter",
                        "upload_status",
                        "upload_create_time",
                        "upload_end_time",
                        "message",
                        "size",
                        "questionnaire",
                        "patient_id"}, 
                    "upload_status != ? AND username = ?",
                    new String[] { "60_writing", username},
                    "upload_status ASC, upload_end_time DESC, upload_create_time ASC, _id ASC");
        adapter = new UploadAdapter(mActivity,
                cursor, R.layout.upload_status_row);
        ListView listview = (ListView) root.findViewById(R.id.list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        status = (TextView) root.findViewById(R.id.upload_status_network_status);
        // Runs after the label is assigned, so the online or offline text appears on first
        // display.
        update();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView queries a new cursor; this one closes, with its observer.
        adapter.changeCursor(null);
    }

    /**
     * Binds each cursor row to the layout passed to its constructor.
     */
    private class UploadAdapter extends CursorAdapter {

        private int layout;
        private DateFormat df;

        public UploadAdapter(Context context, Cursor cursor, int layout) {
            super(context, cursor);
            this.layout = layout;
            df = DateFormat.getDateTimeInstance(DateFormat.LONG,
                    DateFormat.SHORT);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layout, null);
            bindView(view, context, cursor);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView filenameView = (TextView) view
                    .findViewById(R.id.upload_status_row_filename);
            TextView timeView = (TextView) view.findViewById(R.id.upload_status_row_time);
            ProgressBar progressView = (ProgressBar) view
                    .findViewById(R.id.upload_status_row_progress);

            // Indices follow the projection in onCreateView: 2 is the percentage, 8 the size, 3
            // the submitter.
            final int percentage = cursor.getInt(2);
            final long size = cursor.getLong(8);
            // Multiplied in long before the cast. For example, 10% of 5,000,000 bytes is 500,000,
            // shown as "500 / 5000 KB" because the size is below 10 × 1024 × 1024.
            final int uploadedSoFar = (int) (percentage * size / 100);
            final String submitter = cursor.getString(3);

            filenameView.setText(cursor.getString(1));
            progressView.setProgress(percentage);

            String message = cursor.getString(9) + "\n";
            message += context.getString(R.string.upload_patient_id) + " " + cursor.getString(10) + "\n";
            // Column 5 holds the creation time in seconds, hence the factor of 1000 for Date.
            message += submitter + " - " + context.getString(R.string.uploads_row_created_time) + " "
                    + df.format(new Date(cursor.getLong(5) * 1000)) + "\n";
            final String status = cursor.getString(4);
            final String failMessage = cursor.getString(7);
            if (!TextUtils.isEmpty(failMessage)) {
                message += failMessage + "\n";
            }
            // Finished rows show the end time from column 6 instead of a transferred amount.
            if (status.equals("50_finished")) {
                message += context.getString(R.string.uploads_row_finished_time) + " " +
                        df.format(new Date(cursor.getLong(6) * 1000));
            } else {
                if (size < 10 * 1024 * 1024) {
                    message += String.format("%d / %d KB",
                            uploadedSoFar / 1000, size / 1000);
                } else {
                    message += String.format("%.1f / %.1f MB",
                            uploadedSoFar / 1000000.0, size / 1000000.0);
                }
            }
            timeView.setText(message);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        final UploadAdapter adapter = (UploadAdapter) l.getAdapter();

        // getItem returns the adapter's cursor moved to the clicked row, so columns 0 and 4 are
        // read at once, before anything moves it.
        Cursor c = (Cursor) adapter.getItem(position);
        final Uri uri = Uri.withAppendedPath(ClickDBHelper.UploadsSQLFormat.CONTENT_URI,
                c.getString(0));

        // Finished uploads ignore the click.
        if (!c.getString(4).equals("50_finished")) {
            new AlertDialog.Builder(mActivity)
                    .setIcon(R.drawable.icon2)
                    .setTitle(R.string.uploads_retry_title)
                    .setMessage(R.string.uploads_retry_body)
                    .setPositiveButton(R.string.uploads_retry_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ContentValues values = new ContentValues();
                                    values.put("upload_status", "20_ready");
                                    values.put("message",
                                            getString(R.string.uploads_retry_message));
                                    // Updates only the row whose id ends the URI, then the
                                    // broadcast asks UploadReceiver to process it again.
                                    mActivity.getContentResolver().update(uri, values, null, null);

                                    Intent uploadIntent = new Intent(mActivity, UploadReceiver.class);
                                    uploadIntent.setAction(ActivityUtil.INTENT_ACTION_UPLOAD);
                                    mActivity.sendBroadcast(uploadIntent);
                                }
                            }).setNegativeButton(R.string.cancel, null).setCancelable(true)
                    .create().show();
        }
    }

}
