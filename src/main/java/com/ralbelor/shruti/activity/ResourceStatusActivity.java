/*
 * Lists the current user's downloadable resources in category sections and shows a live count of
 * finished downloads. onCreate sets the progress maximum to the user's total resource count,
 * builds one cursor-backed section per entry of IOUtil.FILE_CATEGORIES, and starts UpdateTask. The
 * task wakes every half second and has updateProgressBar requery the finished rows on the UI
 * thread until onDestroy cancels it. Tapping a row whose view carries a tag opens
 * ResourceViewerActivity with that tag as the resource URL.
 */
package com.ralbelor.shruti.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.IOUtil;
import com.cogini.SeparatedListCursorAdapter;

public class ResourceStatusActivity extends BaseActivity{

	private ListView mListView;
	private ProgressBar mProgressBar;
	/**
	 * Gathers one SimpleCursorAdapter per category, each shown under a header built from
	 * list_header.
	 */
	private SeparatedListCursorAdapter mSeparatedListAdapter;
	private UpdateTask mUpdateTask;
	private TextView mProgressNumber;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView( R.layout.resource_status );

		mListView = (ListView) findViewById( R.id.resource_listview );
		mProgressBar = (ProgressBar) findViewById( R.id.resource_progress );
		mProgressNumber = (TextView) findViewById( R.id.resource_progress_number );
		mSeparatedListAdapter = new SeparatedListCursorAdapter( this, R.layout.list_header );

		// The maximum must be set before updateProgressBar runs, because it is part of the
		// displayed text.
		setMaxValueProgressBar();
	
		updateListView( true );
		
		mListView.setAdapter( mSeparatedListAdapter );
		mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, final View view, int position, final long id ) {
				// Rows whose view has no tag do nothing when clicked.
				if ( view.getTag() != null ) {
					// open viewer activity to show resource page

					Intent intent = new Intent( ResourceStatusActivity.this, ResourceViewerActivity.class );
					intent.putExtra( ActivityUtil.INTENT_ACTION_RESOURCE_URL, view.getTag().toString() );
					startActivity( intent );
				}
			}
		} );

		mUpdateTask = new UpdateTask();
		// From Honeycomb on, execute runs tasks one at a time on a shared serial executor, so the
		// thread pool is used to keep this never-ending task from holding up other AsyncTasks.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			mUpdateTask.execute();
		}
		else {
			mUpdateTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// cancel(true) interrupts the sleeping worker; the loop then sees isCancelled and ends.
		mUpdateTask.cancel( true );
		mUpdateTask = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		getSupportActionBar().setDisplayShowTitleEnabled( false );
		getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
		getSupportActionBar().setCustomView( R.layout.custom_actionbar );
		getSupportActionBar().getCustomView().findViewById( R.id.action_bar_back_layout ).setOnClickListener(
			new View.OnClickListener() {
				public void onClick( View v ) {
					finish();
				}
			}
		);

		TextView textView = (TextView) getSupportActionBar().getCustomView().findViewById( R.id.action_bar_title );
		textView.setText( R.string.resource_status_title );

		return true;
	}

	private void setMaxValueProgressBar() {

		String username = ContextUtil.getPrefsString( this, "com.ralbelor.shruti.Preferences.username", "prefs_username" );
		Cursor cur = getContentResolver().query(
			ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
			new String[] { "_id", "resource_percentage", "resource_status", "resource_create_time",
				"resource_end_time", "message", "size", "name", "short_name", "link", "category" },
			"username = " + DatabaseUtils.sqlEscapeString( String.valueOf( username ) ), null,
			"resource_status ASC, resource_end_time DESC, resource_create_time ASC, _id ASC"
		);

		// The maximum is the number of the user's resources in any status; the cursor is closed
		// once it has been counted.
		mProgressBar.setMax( cur.getCount() );
		cur.close();
	}
	
	/**
	 * Sections are added in the order of IOUtil.FILE_CATEGORIES, so that array fixes their order
	 * on screen, and every query is limited to the current user and sorted the same way.
	 */
	private void updateListView( final boolean is_full ) {

		String username = ContextUtil.getPrefsString( this, "com.ralbelor.shruti.Preferences.username", "prefs_username" );
		String escapedUsername = DatabaseUtils.sqlEscapeString( String.valueOf( username ) );
		String [] categories = IOUtil.FILE_CATEGORIES;
		for( int i = 0; i < categories.length; i ++ ) {
			Cursor cursor = null;

			// pending: neither finished nor stopped with an error
			if ( categories[i].equalsIgnoreCase( "pending" ) ) {
				cursor = getContentResolver().query(
					ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
					new String[] { "_id", "resource_percentage", "resource_status", "resource_create_time",
						"resource_end_time", "message", "size", "name", "short_name", "link", "category" },
					"resource_status != '50_finished' AND " + 
					"resource_status != '40_error_stop' AND " + 
					"username = " + escapedUsername,
					null, "resource_status ASC, resource_end_time DESC, resource_create_time ASC, _id ASC"
				);
			}
			// not download: stopped with an error
			else if ( categories[i].equalsIgnoreCase( "not download" ) ) {
				cursor = getContentResolver().query(
					ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
					new String[] { "_id", "resource_percentage", "resource_status", "resource_create_time",
						"resource_end_time", "message", "size", "name", "short_name", "link", "category" },
					"resource_status = '40_error_stop' AND " + 
					"username = " + escapedUsername,
					null, "resource_status ASC, resource_end_time DESC, resource_create_time ASC, _id ASC"
				);
			}
			else {
				// Any other category name shows only finished resources whose category column
				// equals that name.
				cursor = getContentResolver().query(
					ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
					new String[] { "_id", "resource_percentage", "resource_status", "resource_create_time",
						"resource_end_time", "message", "size", "name", "short_name", "link", "category" },
					"resource_status = '50_finished' AND " + 
					"category = '" + categories[i] + "' AND " + 
					"username = " + escapedUsername,
					null, "resource_status ASC, resource_end_time DESC, resource_create_time ASC, _id ASC"
				);
			}
			// startManagingCursor ties the cursor to the activity lifecycle, which is why it is
			// not closed here while the adapter still reads from it.
			startManagingCursor( cursor );

			// Each row binds only short_name into resource_item; the other projected columns stay
			// in the cursor.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this, R.layout.resource_list_row, cursor, 
				new String[] { "short_name" }, 
				new int[] { R.id.resource_item }
			);
			mSeparatedListAdapter.addSection( categories[i], adapter );
		}
	}

	// update progressbar
	private void updateProgressBar() {

		String username = ContextUtil.getPrefsString( this, "com.ralbelor.shruti.Preferences.username", "prefs_username" );
		// Called from UpdateTask every half second, so the count follows downloads as they finish;
		// for example, 5 finished out of 12 shows "Files downloaded: 5 / 12".
		Cursor cur = getContentResolver().query(
			ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, null, 
			"resource_status = '50_finished' AND " + 
			"username = " + DatabaseUtils.sqlEscapeString( String.valueOf( username ) ),
			null, "resource_status ASC, resource_end_time DESC, resource_create_time ASC, _id ASC"
		);

		mProgressBar.setProgress( cur.getCount() );
		mProgressNumber.setText( "Files downloaded: " + cur.getCount() + " / " + mProgressBar.getMax() );
		cur.close();
	}
	
	private class UpdateTask extends AsyncTask< Void, Void, Void > {
		
		@Override
		protected Void doInBackground( Void... params ) {
			
			// Loops until cancelled; an interrupt from cancel(true) is swallowed, and the
			// isCancelled check ends the loop.
			for ( ;isCancelled() == false; ) {
				try {
					Thread.sleep(500);
				}
				catch( InterruptedException ie ) {}
				
				// publishProgress hands control to onProgressUpdate on the UI thread, where the
				// progress views can safely be updated.
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate( Void... progress ) {
			updateProgressBar();
		}
		
	}
}
