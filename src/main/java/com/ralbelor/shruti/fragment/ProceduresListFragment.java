/*
 * Shows the current user's procedures as a grid of icons, three per row, and launches the chosen
 * one. getData reads the username from preferences and loads that user's procedures from the
 * provider into mIcons; showQuestionnaires then rebuilds the rows from mIcons, so getData must run
 * first. Tapping an icon runs checkPasscode, which either starts the procedure at once or first
 * asks for its passcode in a dialog. Both loading and drawing return early until onAttach has
 * stored the activity.
 */
package com.ralbelor.shruti.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.model.QuestionnaireInstance;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ProceduresListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private Activity mActivity;
    /**
     * Reset to true on each passcode check and cleared when the tapped procedure has a passcode,
     * which holds back the direct start.
     */
    private boolean mCanProceed;
	private LinearLayout container;
	private List<Icon> mIcons;

    private static final String PROJECTION[] = new String[] {
		"_id",
		"title",
		"author",
	};

    private static final String PASSCODE_PROJECTION[] = new String[] {
	    "_id",
	    "passcode"
    };

    private static final String ICON_PROJECTION[] = new String[] {
    	"_id",
    	"icon",
    	"title"
    };

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.procedure_list, container, false);
		this.container = (LinearLayout)root.findViewById(R.id.container);
		// The container field is assigned just above, because showQuestionnaires adds its rows to
		// it.
		getData();
		showQuestionnaires();
		return root;
	}
	
    private void showQuestionnaires() {
    	if(mActivity == null)
    	{
    		return;
    	}
		// Clearing first lets update() rebuild the grid from scratch without duplicating rows.
		this.container.removeAllViews();
		View iconLayout = null, iconLayout2 = null, iconLayout3 = null;
		ImageView iconImage = null, iconImage2 = null, iconImage3 = null;
		TextView iconTitle = null, iconTitle2 = null, iconTitle3 = null;
		
		int count = 0;


		for(int i = 0; i < mIcons.size(); i++) {
			// A new row is inflated at every multiple of three; its three slot views are kept in
			// the local variables until the next row replaces them.
			int col = i%3;
			
			if(col == 0) {
				View root = mActivity.getLayoutInflater().inflate(R.layout.icon_row, container, false);
				iconLayout = root.findViewById(R.id.icon_layout_1);
				iconLayout2 = root.findViewById(R.id.icon_layout_2);
				iconLayout3 = root.findViewById(R.id.icon_layout_3);
				iconImage = (ImageView) root.findViewById(R.id.icon_image_1);
				iconTitle = (TextView) root.findViewById(R.id.icon_title_1);
				iconImage2 = (ImageView) root.findViewById(R.id.icon_image_2);
				iconTitle2 = (TextView) root.findViewById(R.id.icon_title_2);
				iconImage3 = (ImageView) root.findViewById(R.id.icon_image_3);
				iconTitle3 = (TextView) root.findViewById(R.id.icon_title_3);
				container.addView(root);
			
			// A lone icon in the last row goes into the middle slot
			if(i == mIcons.size() - 1) {
				count = 1;
			} else {
				count = 0;
			}
			}
			// count picks the slot: 0 left, 1 middle, 2 right. For 4 icons the rows are [0,1,2]
			// and [3 in the middle]; for 5 icons they are [0,1,2] and [3 left, 4 middle], since
			// the middle case applies only to an icon that starts a row.
			if(count == 0) {
				// The index is copied into a final local so each click listener keeps its own
				// icon's position.
				final int current = i;
				iconLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						checkPasscode(mIcons.get(current).id);
					}
					
				});
				
				ImageLoader.getInstance().displayImage(mIcons.get(i).image, iconImage, new DisplayImageOptions.Builder()
			    .showImageOnLoading(android.R.color.white) // resource or drawable
			    .cacheInMemory(true)
			    .cacheOnDisc(true)
			    .build());
			iconTitle.setText(mIcons.get(i).title);
			}
			if(count == 1){
				final int current = i;
				iconLayout2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						checkPasscode(mIcons.get(current).id);
					}
					
				});
				
				ImageLoader.getInstance().displayImage(mIcons.get(i).image, iconImage2, new DisplayImageOptions.Builder()
			    .showImageOnLoading(android.R.color.white) // resource or drawable
			    .cacheInMemory(true)
			    .cacheOnDisc(true)
			    .build());
			iconTitle2.setText(mIcons.get(i).title);
			}
			if(count == 2){
				final int current = i;
				iconLayout3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						checkPasscode(mIcons.get(current).id);
					}
					
				});
				
				ImageLoader.getInstance().displayImage(mIcons.get(i).image, iconImage3, new DisplayImageOptions.Builder()
			    .showImageOnLoading(android.R.color.white) // resource or drawable
			    .cacheInMemory(true)
			    .cacheOnDisc(true)
			    .build());
			iconTitle3.setText(mIcons.get(i).title);
			}
			// After a row's third icon count reaches 3, which matches no slot, but the next index
			// is a multiple of three and resets it.
			count++;
		}
					
				
		

	}

	private void getData() {
		if(mActivity == null)
    	{
    		return;
    	}
		// The username selects which procedures are shown, through the "username = ?" selection
		// below.
		String user = ContextUtil.getPrefsString(
				mActivity,
				"com.ralbelor.shruti.Preferences.username",
				"prefs_username"
				);

		mIcons = new ArrayList<Icon>();

		String[] selectionArgs = new String[] { String.valueOf(user) };

		Cursor cursor = mActivity.getContentResolver().query(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI,
			ICON_PROJECTION,
			"username = ?", 
			selectionArgs, 
			ClickDBHelper.ProcedureSQLFormat.DEFAULT_SORT_ORDER);

		if (cursor != null) {
			cursor.moveToFirst();

			// The count check keeps the do-while from reading an empty cursor, since moveToFirst
			// fails when there are no rows.
			if (cursor.getCount() > 0) do {
				long id = cursor.getInt(cursor.getColumnIndex(
					"_id"));

				String image = cursor.getString(cursor.getColumnIndex(
					"icon"));

				String caption = cursor.getString(cursor.getColumnIndex(
					"title"));
				
			
				 // Rows whose icon column holds the text "null" get no icon and so do not appear
				 // in the grid.
				 if(!image.equals("null")){
					mIcons.add(new Icon(id, image, caption));
				 }
				
				
			} while (cursor.moveToNext());
			cursor.close();
		}
	}
    
	@Override
	public void update() {
		getData();
		showQuestionnaires();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		checkPasscode(id);
	}

	private void checkPasscode(long id) {
		mCanProceed = true;

		// No selection, so get all of the records. (In this case)
		String[] selectionArgs = null;

		// No selection is given, so every procedure's passcode is read and the tapped id is found
		// by scanning.
		Cursor cursor = mActivity.getContentResolver().query(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI,
			PASSCODE_PROJECTION,
			null,
			selectionArgs, 
			ClickDBHelper.ProcedureSQLFormat.DEFAULT_SORT_ORDER);

		if (cursor != null) {
			cursor.moveToFirst();

			if (cursor.getCount() > 0) do {
				long thisId = cursor.getInt(cursor.getColumnIndex(
					"_id"));
				
				String passcode = cursor.getString(cursor.getColumnIndex(
					"passcode"));
				
				// An empty passcode means no prompt; if no row has this id, mCanProceed stays true
				// and the procedure starts directly.
				if (thisId == id && !passcode.isEmpty())
				{
					mCanProceed = false;
					showPasscodeDialog(id, passcode);
				}
			} while (cursor.moveToNext());

			cursor.close();
		}

		if (!mCanProceed)
		{
			return;
		}
		
		startProcess(id);
	}

	private void showPasscodeDialog(
		final long id,
		final String passcode)
	{
		View editView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_passcode, null);
		final AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setView(editView)
			.setInverseBackgroundForced(true)
			.create();

		final EditText password = (EditText)editView.findViewById(R.id.passcode_field);

		Button okButton = (Button)editView.findViewById(R.id.passcode_ok);
		Button cancelButton = (Button)editView.findViewById(R.id.passcode_cancel);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The typed text must equal the stored passcode exactly; a mismatch opens the
				// retry prompt, whose Retry button shows this dialog again.
				if (password.getText().toString().equals(passcode))
				{
					startProcess(id);
				}
				else
				{
					showRetryPasscodeDialog(id, passcode);
				}

				// The dialog is dismissed after either outcome, and any exception from dismissing
				// is ignored.
				try
				{
					dialog.dismiss();
				} catch (Exception e){}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					dialog.dismiss();
				} catch (Exception e){}
			}
		});

		dialog.show();
		password.requestFocus();
	}

	private void showRetryPasscodeDialog(
		final long id,
		final String passcode)
	{
		new AlertDialog.Builder(mActivity)
			.setMessage(R.string.passcode_invalid)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(final DialogInterface dialog, final int which) {
					showPasscodeDialog(id, passcode);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(final DialogInterface dialog, final int which) {
				}
			})
			.show();
	}

	private void startProcess(final long id)
	{
		// Case data saved for another questionnaire is dropped before a different procedure
		// starts, so it does not carry over; the same id keeps it.
		QuestionnaireInstance oldQi = ActivityUtil.getQuestionnaire(mActivity);
		if (oldQi == null || oldQi.getId() != id) {
			// questionnaire changed, forget old case data
			ActivityUtil.forgetCaseData(mActivity);
			ActivityUtil.saveQuestionnaire(mActivity, null);
		}

		Uri uri = ContentUris.withAppendedId(
			ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, id);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The launching intent's extras are passed on, then questionnaire_id is added.
		intent.putExtras(mActivity.getIntent());
		intent.putExtra("questionnaire_id", id);
		// The request code is HomeActivity's constant, so the result comes back through the
		// hosting activity.
		mActivity.startActivityForResult(intent, HomeActivity.PROCEDURE_RUNNER_RESULT);
	}
	
	/**
	 * One grid entry: the procedure row id passed to checkPasscode, the icon string handed to the
	 * image loader, and the caption text.
	 */
	class Icon{
		long id;
		String image;
		String title;
		
		public Icon(long id, String image, String title){
			this.id = id;
			this.image = image;
			this.title = title;
		}
	}
	

}
