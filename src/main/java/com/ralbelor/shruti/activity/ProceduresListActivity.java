/*
 * Shows the current user's procedures as a grid of icons, three per row, where tapping an icon
 * goes through a passcode check before the procedure runs. getData loads id, icon and title rows
 * for the username stored in preferences into mIcons. onCreate then inflates one icon_row per
 * three entries and binds an image, title and click handler into each slot. checkPasscode looks up
 * the chosen procedure's passcode: a non-empty one opens a dialog, and only a correct entry there
 * leads to startProcess. startProcess clears saved case data unless it belongs to the chosen
 * procedure, then launches the runner through the shared base activity.
 */
package com.ralbelor.shruti.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.model.CommonModelClass;
import com.ralbelor.shruti.model.QuestionnaireInstance;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity listing all custom procedures
 */


public class ProceduresListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String[] PROJECTION = new String[] {
		"_id",
		"title",
		"author"
	};
	
	/**
	 * Only id and passcode are read when deciding whether a procedure needs a code before it
	 * starts.
	 */
	private static final String[] PASSCODE_PROJECTION = new String[] {
		"_id",
		"passcode"
	};
	
	/**
	 * Columns read by getData to build each Icon.
	 */
	private static final String[] ICON_PROJECTION = new String[] {
		"_id",
		"icon",
		"title"
	};

	private LinearLayout container;
	/**
	 * Filled by getData in ascending title order; each entry's grid position follows its index in
	 * this list.
	 */
	private List<Icon> mIcons;
	
	/**
	 * Set by checkPasscode; false means a passcode dialog was opened and the launch is left to
	 * that dialog.
	 */
	private boolean mCanProceed;
	/**
	 * One grid entry: the procedure row id, the icon image URI handed to ImageLoader, and the
	 * title.
	 */
	class Icon {
		long id;
		String image, title;
		
		public Icon (long id, String image, String title) {
			this.id = id;
			this.image = image;
			this.title = title;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	 	setContentView ( R.layout.procedure_list );
	 	
	 	container = ( LinearLayout) findViewById ( R.id.container  );
	 	
	 	// getData must run before the loop below, which reads mIcons.
	 	getData ();
	 	int index = 0;
	 	View layout1 = null ;
	 	View layout2 = null;
	 	View layout3 = null;
	 	
	 	ImageView imageView1 = null;
	 	ImageView imageView2 = null;
	 	ImageView imageView3 = null;

	 	TextView title1 = null ;
	 	TextView title2 = null;
	 	TextView title3 = null;
	 	
	 	int column = 0;
	 	LayoutInflater inflater =  getLayoutInflater() ;
	 	
	 	// Row and slot come from index and column. With 4 icons, indices 0 to 2 fill slots 0, 1
	 	// and 2 of the first row, and index 3 starts a second row.
	 	while ( index < mIcons.size() ) {
	 		// Every third index inflates a fresh row and rebinds the slot views to it, so the
	 		// following indices write into this row.
	 		if ( index  % 3 == 0 ) {
	 			View layout = inflater.inflate ( R.layout.icon_row, container, false );
	 			layout1 = layout.findViewById (R.id.icon_layout_1);
	 			layout2 = layout.findViewById ( R.id.icon_layout_2 );
	 			layout3 = layout.findViewById ( R.id.icon_layout_3 );
	 			
	 			imageView1 = (ImageView)layout.findViewById ( R.id.icon_image_1 );
	 			title1 = (TextView)layout.findViewById ( R.id.icon_title_1 );
	 			
	 			imageView2 = (ImageView)layout.findViewById ( R.id.icon_image_2 );
	 			title2 = (TextView)layout.findViewById ( R.id.icon_title_2 );
	 			
	 			imageView3 = (ImageView)layout.findViewById ( R.id.icon_image_3 );
	 			title3 = (TextView)layout.findViewById ( R.id.icon_title_3 );
	 			
	 			container.addView ( layout );
	 			
	 			// a last icon alone in its row goes into the middle slot
	 			if ( index == mIcons.size() - 1 )
	 				column = 1;
	 			else
	 				column = 0;
	 		}
	 		
	 		// column counts up from the row's first slot and is reset when the next row is
	 		// started. With 5 icons, index 3 goes to slot 0 and index 4 to slot 1, because index 3
	 		// is not alone in its row.
	 		if ( column == 0 ) {
	 			// The index is copied into a final local so the listener looks up the icon that
	 			// was placed in this slot.
	 			final int current = index;
	 			layout1.setOnClickListener( 
					new View.OnClickListener() {

									@Override
									public void onClick (View v) {
										checkPasscode (mIcons.get ( current ).id );										
									}
	 				
	 							});
				
	 			// The image is cached in memory and on disk, and white is shown while it loads.
	 			ImageLoader.getInstance().displayImage ( mIcons.get (index).image , imageView1, new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.white ).cacheInMemory(true).cacheOnDisc(true).build());
	 			title1.setText( mIcons.get  ( index).title );
	 		}
			
			if ( column == 1 ) {
				final int current = index;
				layout2.setOnClickListener( 
					new View.OnClickListener() {

									@Override
									public void onClick (View v) {
										checkPasscode (mIcons.get ( current ).id );										
									}
	 				
	 							});
				
	 			ImageLoader.getInstance().displayImage (  mIcons.get ( index ).image , imageView2, new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.white ).cacheInMemory(true).cacheOnDisc(true).build());
	 			title2.setText ( mIcons.get  ( index).title);
			}
			if ( column == 2 ) {
				final int current = index;
	 			layout3.setOnClickListener( 
					new View.OnClickListener() {

									@Override
									public void onClick (View v) {
										checkPasscode (mIcons.get ( current ).id );										
									}
	 				
	 							});
				
	 			ImageLoader.getInstance().displayImage (  mIcons.get ( index ).image , imageView3, new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.white ).cacheInMemory(true).cacheOnDisc(true).build());
	 			title3.setText ( mIcons.get  ( index).title);
			}
			index ++;
			column ++;
	 	} // end while
	}

	//	get list of all icons
	private void getData () {
		// Rows are filtered by the username saved in preferences, quoted with sqlEscapeString.
		String username = ContextUtil.getPrefsString ( this, "com.ralbelor.shruti.Preferences.username", "prefs_username");
	 	mIcons = new ArrayList<Icon>();
	 	Cursor cursor = getContentResolver().query ( ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, ICON_PROJECTION,"username = " + DatabaseUtils.sqlEscapeString ( String.valueOf ( username ) ) , null, "title ASC");
	 	if (cursor != null ) {
	 		// moveToFirst comes before the count check, and the do-while reads the current row
	 		// before advancing, so an empty cursor adds nothing.
	 		cursor.moveToFirst();	 			
	 		if (cursor.getCount() > 0) {
	 			do {
	 				int id = cursor.getInt( cursor.getColumnIndex( "_id" ));
	 				String imageUrl = cursor.getString (cursor.getColumnIndex ( "icon" ));
	 				String title = cursor.getString ( cursor.getColumnIndex ( "title" ));
	 				// A row whose icon column holds the literal text "null" gets no tile.
	 				if (! imageUrl.equals( "null") )
	 					mIcons.add(new Icon ( id, imageUrl, title ));
	 			} while ( cursor.moveToNext() );
	 		}
	 		cursor.close();
	 	}
	 }// end method

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replaces the title with a custom bar whose back area finishes the activity.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.custom_actionbar);

	    View view = getSupportActionBar().getCustomView();

	    view.findViewById(R.id.action_bar_back_layout).setOnClickListener(
	    	new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			}
		);
	    return true;
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The adapter's row id is used as the procedure id.
		checkPasscode ( id );
	}
	
	/**
	 * The query has no selection, so every procedure row is scanned, and only the one whose _id
	 * equals id is checked. An empty passcode lets the launch go ahead directly.
	 */
	private void checkPasscode (long id ) {
		mCanProceed = true;
		Cursor cursor = getContentResolver().query(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, PASSCODE_PROJECTION, null, null, "title ASC");
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					int rowId = cursor.getInt( cursor.getColumnIndex( "_id" ) );
					String passcode = cursor.getString( cursor.getColumnIndex( "passcode" ));
					if (rowId == id && ! passcode.isEmpty ()) {
						mCanProceed = false;
						showPasscodeDialog (id, passcode);			
					} 
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		// When a dialog was shown, starting the procedure is left to the dialog's OK handler.
		if (!mCanProceed) return;
	    
		startProcess( id );
		}

	private void showPasscodeDialog ( final long id, final String passcode  ) {
		
		LayoutInflater inflater = LayoutInflater.from( this );
		View dialogView = inflater.inflate( R.layout.dialog_passcode, null );
		
	
		final AlertDialog dialog = new AlertDialog.Builder ( this )
			.setView ( dialogView )
			.setInverseBackgroundForced(true)
			.create();
		
		final EditText password =  (EditText )  dialogView.findViewById ( R.id.passcode_field ); 
		Button okButton = (Button)  dialogView.findViewById ( R.id.passcode_ok );
		Button cancelButton = (Button)  dialogView.findViewById ( R.id.passcode_cancel );  
		
		okButton.setOnClickListener( 
			new View.OnClickListener () {

				@Override
				public void onClick (View v) {
					// The comparison is exact and case-sensitive. A mismatch opens a retry prompt
					// whose Retry button reopens this dialog, so there is no limit on attempts.
					String userPasscode = password.getText().toString();
					if ( userPasscode.equals( passcode ) ) {
						startProcess( id );
					} else {
						showRetryPasscodeDialog( id, passcode );
					}
					// Exceptions from dismiss are ignored so the click handler always completes.
					try { 
						dialog.dismiss();
					} catch ( Exception e ) {}
				}
			}
		);
		cancelButton.setOnClickListener( 
			new View.OnClickListener () {

				@Override
				public void onClick (View v) {
					try { 
						dialog.dismiss();
					} catch ( Exception e ) {}
				}
			}
		);
		
		dialog.show();
		// Focus goes to the passcode field after the dialog is shown.
		password.requestFocus ();
	}
	
	private void showRetryPasscodeDialog ( final long id, final String passcode ) {
		new AlertDialog.Builder ( this )
			.setMessage ( R.string.passcode_invalid )
			.setPositiveButton ( 
				R.string.retry, 
				new android.content.DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int whichButton) {
		    				showPasscodeDialog ( id, passcode);
					}
				}
			)
			.setNegativeButton ( 
				R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					// Cancel only closes the prompt; the procedure is not started.
					public void onClick(DialogInterface dialog, int whichButton) {}
				} 
			)
			.show();
	}
	
	private void startProcess ( long id ) {
		// Saved questionnaire state is kept only when its id matches the chosen procedure, so the
		// same procedure can resume and any other starts clean.
		QuestionnaireInstance savedQuestionnaire = ActivityUtil.getQuestionnaire ( this );
		if (savedQuestionnaire == null || savedQuestionnaire.getId() != id ) { // clear saved data unless it belongs to this procedure
			ActivityUtil.forgetCaseData ( this );
			ActivityUtil.saveQuestionnaire ( this, null );
		}
		Uri uri = ContentUris.withAppendedId( ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, id );
		Intent intent = new Intent( Intent.ACTION_VIEW , uri );
		// All extras of the intent that opened this list are passed on, plus the procedure id
		// under QUESTIONNAIRE_ID.
		intent.putExtras( getIntent() );
		intent.putExtra(ProcedureRunnerActivity.QUESTIONNAIRE_ID, id );
		CommonModelClass common  = CommonModelClass.getSingletonObject();
		// The runner is started from the activity held in CommonModelClass, so the
		// PROCEDURE_RUNNER_RESULT result is delivered to that activity; this activity is then
		// stored as the new base activity.
		common.getbaseActivity().startActivityForResult ( intent, HomeActivity.PROCEDURE_RUNNER_RESULT );
		common.setbaseActivity( this );
	}
} // end class
