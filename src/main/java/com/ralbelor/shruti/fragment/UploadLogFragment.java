/*
 * Builds a two-level history of the current user's uploads. update() reads every upload row except
 * those in "60_writing", buckets the rows by creation day, then rolls the days up into months,
 * counting in each bucket the uploads whose status is not "50_finished". The outer list
 * (UploadAdapter) shows one row per month with pending and uploaded counts. Each month's child is
 * a nested CustomExpandableListView whose SubUploadAdapter shows one day header and that day's
 * unfinished uploads. The three collections built in update() are shared by both adapters, and
 * tapping an unfinished upload offers a retry that marks it "20_ready" and broadcasts to
 * UploadReceiver.
 */
package com.ralbelor.shruti.fragment;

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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.upload.UploadReceiver;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadLogFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {

    /**
     * Root inflated in onCreateView; update() looks the list up inside it, so update() needs
     * onCreateView to have run first.
     */
    private View mView;
    /**
     * Kept so the adapters can inflate group and row layouts after onCreateView returns.
     */
    private LayoutInflater mInflater;
    private ExpandableListView mListView;
    /**
     * Replaced on every update(); the retry dialog in onChildClick notifies whichever adapter is
     * current at that moment.
     */
    private UploadAdapter mListAdapter;

    /**
     * Inflates without a parent and fills the list at once through update().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mView = mInflater.inflate(R.layout.upload_log, null);
        update();
        return mView;
    }
    
    /**
     * Rebuilds all three collections from the provider and installs a fresh adapter on each call.
     * It returns early when the fragment is not attached, since getActivity() is needed for both
     * the preference read and the query.
     */
    @Override
    public void update() {
        if (!isAdded()) return;
        // One UploadLog per month; these become the outer groups.
        List<UploadLog> headers = new ArrayList<UploadLog>();
        // Month to its days, and day to its uploads; both adapters read these two maps.
        HashMap<UploadLog, List<DetailUploadLog>> subHeaders = new HashMap<UploadLog, List<DetailUploadLog>>();
        HashMap<DetailUploadLog, List<Upload>> children = new HashMap<DetailUploadLog, List<Upload>>();
        
        // Only rows whose username column matches this preference are listed.
        String username = ContextUtil.getPrefsString(
                getActivity(), "com.ralbelor.shruti.Preferences.username",
                "prefs_username");
        // Rows in "60_writing" are excluded. Sorting by the status string puts "10_..." before
        // "20_..." before "50_...", and within a status the newest end time comes first, which
        // fixes the order of uploads inside each day's list.
        Cursor cursor = getActivity().getContentResolver().query(
                ClickDBHelper.UploadsSQLFormat.CONTENT_URI,
                null,
                "upload_status != ? AND username = ?",
                new String[] { "60_writing", username },
                "upload_status ASC, upload_end_time DESC, upload_create_time ASC, _id ASC");
        
        if (cursor != null) {
            // On an empty cursor the count check skips the do-while, so no Upload is built from an
            // invalid row.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    Upload upload = new Upload(
                            cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("uuid")),
                            cursor.getInt(cursor.getColumnIndex("upload_percentage")),
                            cursor.getString(cursor.getColumnIndex("upload_submitter")),
                            cursor.getString(cursor.getColumnIndex("upload_status")),
                            cursor.getLong(cursor.getColumnIndex("upload_create_time")),
                            cursor.getLong(cursor.getColumnIndex("upload_end_time")),
                            cursor.getString(cursor.getColumnIndex("message")),
                            cursor.getInt(cursor.getColumnIndex("size")),
                            cursor.getString(cursor.getColumnIndex("questionnaire")),
                            cursor.getString(cursor.getColumnIndex("patient_id")));
                    
                    // Creation time is treated as seconds, hence the factor of 1000 for Date's
                    // milliseconds; the Calendar uses the default time zone, so day buckets follow
                    // local time.
                    Date date = new Date(upload.createTime * 1000);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Calendar.MONTH counts from 0, so the +1 yields months 1 to 12.
                    DetailUploadLog detailUploadLog = new DetailUploadLog(cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
                    boolean exist = false;
                    // 1. Put the upload in detail upload log
                    for (Map.Entry<DetailUploadLog, List<Upload>> entry : children.entrySet()) {
                        if (entry.getKey().equals(detailUploadLog)) {
                            entry.getValue().add(upload);
                            // Any status other than "50_finished" counts as pending, including
                            // "10_inprogress" and "20_ready".
                            if (!upload.status.equals("50_finished")) {
                                entry.getKey().numCaseFail ++;
                            }
                            exist = true;
                        }
                    }
                    // First upload of a new day: the count starts at 1 if that upload is
                    // unfinished, otherwise it stays at the default 0.
                    if (!exist) {
                        List<Upload> uploads = new ArrayList<Upload>();
                        uploads.add(upload);
                        if (!upload.status.equals("50_finished")) {
                            detailUploadLog.numCaseFail = 1;
                        }
                        children.put(detailUploadLog, uploads);
                    }
                } while (cursor.moveToNext());
            }
            
            // Every field has been copied into Upload objects, so the adapters never read the
            // cursor after it closes.
            cursor.close();
        }
        
        // 2.Put the detail upload log in upload log
        for (Map.Entry<DetailUploadLog, List<Upload>> entry : children.entrySet()) {
            UploadLog uploadLog = new UploadLog(entry.getKey().month, entry.getKey().year);
            boolean exist = false;
            for (Map.Entry<UploadLog, List<DetailUploadLog>> entry2 : subHeaders.entrySet()) {
                if (entry2.getKey().equals(uploadLog)) {
                    entry2.getValue().add(entry.getKey());
                    entry2.getKey().numCaseFail += entry.getKey().numCaseFail;
                    exist = true;
                }
            }
            if (!exist) {
                List<DetailUploadLog> detailUploadLogs = new ArrayList<DetailUploadLog>();
                detailUploadLogs.add(entry.getKey());
                uploadLog.numCaseFail += entry.getKey().numCaseFail;
                subHeaders.put(uploadLog, detailUploadLogs);
                // Each month enters headers once, in the order the children map yields its days
                // rather than the query's sort order.
                headers.add(uploadLog);
            }
        }
        
        
        // The adapters receive the very key objects stored in the maps, so their get calls find
        // the entries built here.
        mListAdapter = new UploadAdapter(getActivity(), headers, subHeaders, children);
        mListView = (ExpandableListView) mView.findViewById(R.id.list);
        mListView.setAdapter(mListAdapter);
        // Removes the default expand arrow from the month rows.
        mListView.setGroupIndicator(null);
    }

    /**
     * In-memory copy of one provider row. createTime and endTime are in seconds, and percentage is
     * read as out of 100.
     */
    class Upload {
        int id, percentage;
        String uuid, submitter, status, message;
        long createTime, endTime;
        String questionnaire, patientId;
        int size;

        public Upload(int id, String uuid, int percentage, String submitter, String status,
                long createTime, long endTime, String message, int size, String questionnaire, String patientId) {
            this.id = id;
            this.uuid = uuid;
            this.percentage = percentage;
            this.submitter = submitter;
            this.status = status;
            this.createTime = createTime;
            this.endTime = endTime;
            this.message = message;
            this.size = size;
            this.questionnaire = questionnaire;
            this.patientId = patientId;
        }
    }

    /**
     * Month bucket: equals matches on month and year, or on identity. numCaseFail is the sum of
     * the pending counts of its days.
     */
    class UploadLog {
        int month;
        int year;
        int numCaseFail;

        public UploadLog(int month, int year) {
            this.month = month;
            this.year = year;
        }

        @Override
        public boolean equals(Object o) {
            return (o != null && o instanceof UploadLog && ((UploadLog) o).month == this.month && ((UploadLog) o).year == this.year)
                    || super.equals(o);
        }
    }

    /**
     * Day bucket, where date is the day of the month. equals matches on all three fields, or on
     * identity.
     */
    class DetailUploadLog {
        int date;
        int month;
        int year;
        int numCaseFail;

        public DetailUploadLog(int date, int month, int year) {
            this.date = date;
            this.month = month;
            this.year = year;
        }

        @Override
        public boolean equals(Object o) {
            return (o != null && o instanceof DetailUploadLog
                    && ((DetailUploadLog) o).date == this.date
                    && ((DetailUploadLog) o).month == this.month && ((DetailUploadLog) o).year == this.year)
                    || super.equals(o);
        }
    }

    /**
     * Outer adapter: the groups are the months in headers order, and each child position is one
     * day rendered as a whole nested list.
     */
    class UploadAdapter extends BaseExpandableListAdapter {

        private List<UploadLog> headers;
        private HashMap<UploadLog, List<DetailUploadLog>> subHeaders;
        private HashMap<DetailUploadLog, List<Upload>> children;

        public UploadAdapter(Context context, List<UploadLog> headers,
                HashMap<UploadLog, List<DetailUploadLog>> subHeaders,
                HashMap<DetailUploadLog, List<Upload>> children) {
            this.headers = headers;
            this.subHeaders = subHeaders;
            this.children = children;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns a DetailUploadLog, which getChildView hands to a SubUploadAdapter.
            return subHeaders.get(headers.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // A recycled child view is cast to CustomExpandableListView and reused. A new
            // SubUploadAdapter is set every time, so nothing from the previously shown day carries
            // over.
            final CustomExpandableListView subList = (CustomExpandableListView) convertView;
            CustomExpandableListView list;
            if (subList == null) {
                list = new CustomExpandableListView(getActivity());
            } else {
                list = subList;
            }

            list.setAdapter(new SubUploadAdapter(getActivity(), (DetailUploadLog) getChild(groupPosition, childPosition), children));
            list.setGroupIndicator(null);
            // Clicks on rows inside the nested lists are routed to this fragment's onChildClick.
            list.setOnChildClickListener(UploadLogFragment.this);

            return list;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return subHeaders.get(headers.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return headers.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return headers.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {

            UploadLog header = (UploadLog) getGroup(groupPosition);
            // Total uploads across all days of the month. For example, days with 3 and 2 uploads
            // and a month count of 1 pending show "1" pending and "4" uploaded.
            int totalCase = 0;
            for (DetailUploadLog detailUploadLog : subHeaders.get(header)) {
                totalCase += children.get(detailUploadLog).size();
            }
            int numCaseFail = 0;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.upload_list_group, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.upload_list_group_date)).setText(
                    headers.get(groupPosition).year + "-" + headers.get(groupPosition).month);

            // The label above prints year and month without zero padding, so month 3 appears as
            // "3". The pending figure comes from the sum built in update().
            numCaseFail = headers.get(groupPosition).numCaseFail;
            TextView numberFail = (TextView) convertView.findViewById(R.id.upload_list_group_pending);

            // The pending count is red when above zero, otherwise black.
            numberFail.setTextColor((numCaseFail > 0) ? getResources().getColor(R.color.red)
                    : getResources().getColor(android.R.color.black));
            numberFail.setText("" + numCaseFail);
            ((TextView) convertView.findViewById(R.id.upload_list_group_uploaded)).setText(""
                    + (totalCase - numCaseFail));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    
    /**
     * Inner adapter for one day: a single group, the day itself, whose children are only that
     * day's unfinished uploads.
     */
    class SubUploadAdapter extends BaseExpandableListAdapter {

        private DetailUploadLog header;
        private HashMap<DetailUploadLog, List<Upload>> children;
        private HashMap<DetailUploadLog, List<Upload>> failChildren;
        private DateFormat df;

        public SubUploadAdapter(Context context, DetailUploadLog header,
                HashMap<DetailUploadLog, List<Upload>> children) {
            this.header = header;
            this.children = children;
            // Filters each day's uploads down to those not "50_finished"; getChild and
            // getChildrenCount read only the entry for header.
            this.failChildren = new HashMap<DetailUploadLog, List<Upload>>();
            for (Map.Entry<DetailUploadLog, List<Upload>> entry : children.entrySet()) {
                List<Upload> failList = new ArrayList<Upload>();
                for (Upload upload: entry.getValue()) {
                    if (!upload.status.equals("50_finished")) {
                        failList.add(upload);
                    }
                }
                failChildren.put(entry.getKey(), failList);
            }
            // Long date with short time, in the default locale.
            this.df = DateFormat.getDateTimeInstance(DateFormat.LONG,
                    DateFormat.SHORT);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return failChildren.get(header).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {

            // Child positions index the filtered list, so the rows here are unfinished uploads.
            Upload upload = (Upload) getChild(groupPosition, childPosition);

            if (convertView == null) {
                // skip upload that has completed
                if (upload.status.equals("50_finished")) {
                    return new View(getActivity());
                }

                convertView = mInflater.inflate(R.layout.upload_status_row, parent, false);
                // Indents each row by 50 pixels on both sides under its day header.
                convertView.setPadding(50, convertView.getPaddingTop(), 50,
                        convertView.getPaddingBottom());
            }

            TextView filenameView = (TextView) convertView
                    .findViewById(R.id.upload_status_row_filename);
            TextView timeView = (TextView) convertView.findViewById(R.id.upload_status_row_time);
            ProgressBar progressView = (ProgressBar) convertView
                    .findViewById(R.id.upload_status_row_progress);

            final int percentage = upload.percentage;
            final long size = upload.size;
            // The product is computed in long before the cast, so a large size cannot overflow
            // int. For example, 40 × 2,000,000 / 100 = 800,000 bytes.
            final int uploadedSoFar = (int) (percentage  * size / 100);
            final String submitter = upload.submitter;

            filenameView.setText(upload.uuid);
            progressView.setProgress(percentage);

            // The text lines are the questionnaire, the patient ID, the submitter with creation
            // time, an optional failure message, then either the end time or the amount
            // transferred.
            String message = upload.questionnaire + "\n";
            message += getActivity().getString(R.string.upload_patient_id) + " " + upload.patientId + "\n";
            message += submitter + " - " + getActivity().getString(R.string.uploads_row_created_time) + " "
                    + df.format(new Date(upload.createTime * 1000)) + "\n";
            final String status = upload.status;
            final String failMessage = upload.message;
            if (!TextUtils.isEmpty(failMessage)) {
                message += failMessage + "\n";
            }
            if (status.equals("50_finished")) {
                message += getActivity().getString(R.string.uploads_row_finished_time) + " " +
                        df.format(new Date(upload.endTime * 1000));
            } else {
                // The switch to MB happens at 10 × 1024 × 1024 = 10,485,760 bytes, yet both units
                // divide by powers of 1000. So 2,000,000 bytes at 40% reads "800 / 2000 KB", and
                // 20,000,000 bytes at 50% reads "10.0 / 20.0 MB".
                if (size < 10 * 1024 * 1024) {
                    message += String.format("%d / %d KB",
                            uploadedSoFar / 1000, size / 1000);
                } else {
                    message += String.format("%.1f / %.1f MB",
                            uploadedSoFar / 1000000.0, size / 1000000.0);
                }
            }
            timeView.setText(message);

            // Ready and in-progress uploads show a spinning bar; the other statuses show the
            // percentage set above.
            if (status.equals("20_ready") || status.equals("10_inprogress")) {
                progressView.setIndeterminate(true);
            } else {
                progressView.setIndeterminate(false);
            }

            // onChildClick reads this tag back to find the upload.
            convertView.setTag(upload);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counted from the filtered list, so finished uploads never get rows.
            return failChildren.get(header).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return header;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.upload_list_sub_group, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.upload_list_sub_group_date)).setText(
                    header.year + "-" + header.month + "-" + header.date);

            // The label above reads year-month-day. The uploaded figure is the day's total uploads
            // minus its pending count.
            int numCaseFail = header.numCaseFail;
            TextView numberFail = (TextView) convertView.findViewById(R.id.upload_list_sub_group_pending);

            numberFail.setTextColor((numCaseFail > 0) ? getResources().getColor(R.color.red)
                    : getResources().getColor(android.R.color.black));
            numberFail.setText("" + numCaseFail);
            ((TextView) convertView.findViewById(R.id.upload_list_sub_group_uploaded)).setText(""
                    + (this.children.get(header).size() - numCaseFail));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }
    
    /**
     * Nested list placed inside a row of the outer list.
     */
    class CustomExpandableListView extends ExpandableListView {

        public CustomExpandableListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // AT_MOST with the largest encodable size lets the list measure all of its rows rather
            // than a scrolling viewport. The measured height is then written to the layout params,
            // so the outer row takes that full height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        }
    }

    /**
     * Only rows tagged with an Upload proceed. The click is consumed even for finished uploads,
     * which open no dialog.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {

        final Upload upload = (Upload) v.getTag();
        if (upload == null) {
            return false;
        }

        // Row URI: the table's content URI with the upload id appended.
        final Uri uri = Uri.withAppendedPath(ClickDBHelper.UploadsSQLFormat.CONTENT_URI,
                String.valueOf(upload.id));

        if (!upload.status.equals("50_finished")) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.icon2)
                    .setTitle(R.string.uploads_retry_title)
                    .setMessage(R.string.uploads_retry_body)
                    .setPositiveButton(R.string.uploads_retry_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resets the row to "20_ready" with a retry message, then
                                    // broadcasts the upload action to UploadReceiver so the row is
                                    // processed again.
                                    ContentValues values = new ContentValues();
                                    values.put("upload_status", "20_ready");
                                    values.put("message",
                                            getString(R.string.uploads_retry_message));
                                    getActivity().getContentResolver().update(uri, values, null, null);

                                    Intent uploadIntent = new Intent(getActivity(), UploadReceiver.class);
                                    uploadIntent.setAction(ActivityUtil.INTENT_ACTION_UPLOAD);
                                    getActivity().sendBroadcast(uploadIntent);

                                    // Redraws from the in-memory lists; reloading from the
                                    // provider happens only in update().
                                    mListAdapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton(R.string.cancel, null).setCancelable(true)
                    .create().show();
        }

        return true;
    }

}
