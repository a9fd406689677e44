/*
 * Hosts the signed-in home screen, where three tabs (create case, uploads, view cases) each match
 * a page of a ViewPager. onTabChanged and onPageSelected keep tabs and pages in step, and
 * changeOnTabSelected restyles the tabs, sets the action bar title and refreshes the selected
 * fragment. On first creation it starts a SynchronizeTask with the credentials from the intent
 * extras and runs a version check. isSyncingData stays true until onTaskCompleted and meanwhile
 * suppresses the questionnaire sync check in onResume. Each resume sends an upload broadcast, and
 * an UPDATE_HOME local broadcast or any activity result recounts the unfinished uploads shown on
 * the uploads tab.
 */
package com.ralbelor.shruti.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.auth.SynchronizeTask;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.fragment.BaseFragment;
import com.ralbelor.shruti.fragment.ProceduresListFragment;
import com.ralbelor.shruti.fragment.UploadStatusFragment;
import com.ralbelor.shruti.fragment.ViewCasesFragment;
import com.ralbelor.shruti.helper.CheckingUpdateHelper;
import com.ralbelor.shruti.model.CommonModelClass;
import com.ralbelor.shruti.model.QuestionnaireInstance;
import com.ralbelor.shruti.net.NetworkChangeReceiver;
import com.ralbelor.shruti.service.DownloadService;
import com.ralbelor.shruti.sync.QuestionnaireSyncHelper;
import com.ralbelor.shruti.upload.UploadReceiver;
import com.ralbelor.shruti.upload.UploadService;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.view.CustomActionBar;
import com.ralbelor.shruti.view.CustomViewPager;
import com.cogini.TaskComplete;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class HomeActivity extends BaseActivity implements View.OnClickListener, TaskComplete.OnTaskCompleted,
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener
{
	public static final String IS_CHECKED_VERION = "isCheckedVersion";
	
	/**
	 * Request codes for started activities; onActivityResult acts on PROCEDURE_RUNNER_RESULT with
	 * RESULT_OK by switching to the uploads tab.
	 */
	public static final int PROCEDURE_RUNNER_RESULT = 1;
	public static final int PROCEDURE_FOLLOWUP = 2;

	/**
	 * Tab records keyed by tab tag, filled once per tab in initialiseTabHost.
	 */
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	private SynchronizeTask mSyncTask;
	private PagerAdapter mPagerAdapter;
	private CustomViewPager mViewPager;
	private TabHost mTabHost;
	private CustomActionBar mCustomActionBar;
	/**
	 * True from the start of the first-launch sync until onTaskCompleted or onDestroy; while true,
	 * onResume skips QuestionnaireSyncHelper.checkToSyncQuestionnaire.
	 */
	private boolean isSyncingData;

	/**
	 * Count badge on the uploads tab indicator; it stays null until createIndicatorView inflates
	 * the uploads tab, the only tab built with isNotification true.
	 */
	private TextView mFailCaseNoti;

	/**
	 * Tab tags in display order; index i must match TAB_ICONS[i] and the page at position i in
	 * intialiseViewPager, because tabs and pages are translated into each other by index.
	 */
	private static final String[] TAB_IDS = new String[] { "createCaseTab", "uploadsTab",
			"viewCasesTab" };

	private static final int[] TAB_ICONS = new int[] { R.drawable.ic_create_case,
			R.drawable.ic_uploads, R.drawable.ic_view_cases };

	// This variable is initial when the application first starts -> default tab
	// will be the first one -> Create Case tab.
	private int mCurrentSelectedTab;

	private class TabInfo
	{
		private String tag;
		private Class<?> clss;
		private Bundle args;
		private Fragment fragment;

		TabInfo(String tag, Class<?> clazz, Bundle args)
		{
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}

	}

	/**
	 * Supplies empty, zero-size tab contents, because the visible content is shown by the
	 * ViewPager pages and the TabHost only serves as the tab strip.
	 */
	class TabFactory implements TabHost.TabContentFactory
	{
		private final Context mContext;

		public TabFactory(Context context)
		{
			mContext = context;
		}

		@Override
		public View createTabContent(String tag)
		{
			View view = new View(mContext);
			view.setMinimumWidth(0);
			view.setMinimumHeight(0);
			return view;
		}
	}

	/**
	 * Registered in onStart and removed in onStop, so UPDATE_HOME broadcasts refresh the upload
	 * badge only while the activity is visible.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateUploadFailNotification();
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter(UploadService.UPDATE_HOME));
	}

	@Override
	protected void onStop()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onStop();
	}

	/**
	 * Init fragments
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// The sync and the version check run only on a fresh creation; on a restore,
		// savedInstanceState is non-null and neither is started again.
		if (savedInstanceState == null)
		{

			// Start sync tasks if your first time come here.
			mSyncTask = new SynchronizeTask(this, getIntent().getExtras().getString(Constants.Extras.USERNAME),
					getIntent().getExtras().getString(Constants.Extras.PASSWORD), this);
			// The reference is kept so onDestroy can cancel the task; completion comes back
			// through onTaskCompleted, since this activity is passed as the listener.
			mSyncTask.executeInParallel();
			mSyncTask.detach();
			isSyncingData = true;

			checkingUpdateHelper = new CheckingUpdateHelper(this);
			checkingUpdateHelper.checkVersion();
		}

		// Warns when either external storage or the app files directory reports less than 10 from
		// megabytesAvailable; for example, 8 external and 500 internal still shows the popup.
		if (ActivityUtil.megabytesAvailable(Environment.getExternalStorageDirectory()) < 10 ||
				ActivityUtil.megabytesAvailable(getFilesDir()) < 10 ) 
		{
			ContextUtil.popupMessage(this, getString(R.string.main_storage_space_low_title),
					getString(R.string.main_storage_space_low_suggestion));
		}
		
		// Tabs are created before intialiseViewPager so that mTabHost exists when page changes
		// call setCurrentTab.
		initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null)
		{
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per the saved state
		}

		intialiseViewPager();

		// A pending questionnaire is reopened at once. The ACTION_VIEW on its content URI is tried
		// first, falling back to ProcedureRunnerActivity when nothing handles it. Both carry the
		// current extras (the credentials too, which the runner reads, so the view intent stays
		// inside this app) and the questionnaire id and report back as PROCEDURE_RUNNER_RESULT.
		QuestionnaireInstance questionnaire = ActivityUtil.getQuestionnaire(this);
		if (questionnaire != null)
		{
			Uri uri = ContentUris.withAppendedId(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, questionnaire.getId());
			Intent questionnaireIntent = new Intent(Intent.ACTION_VIEW, uri);
			questionnaireIntent.setPackage(getPackageName());
			questionnaireIntent.putExtras(getIntent());
			questionnaireIntent.putExtra(ProcedureRunnerActivity.QUESTIONNAIRE_ID, questionnaire.getId());
			try
			{
				startActivityForResult(questionnaireIntent, PROCEDURE_RUNNER_RESULT);
			}
			catch (ActivityNotFoundException e)
			{
				Intent procedureRunnerIntent = new Intent(this, ProcedureRunnerActivity.class);
				procedureRunnerIntent.putExtras(getIntent());
				procedureRunnerIntent.putExtra(ProcedureRunnerActivity.QUESTIONNAIRE_ID, questionnaire.getId());
				procedureRunnerIntent.setData(uri);
				startActivityForResult(procedureRunnerIntent, PROCEDURE_RUNNER_RESULT);
			}
		}

		// DownloadService is started from the grant callback, so here it runs only after the user
		// grants a write-storage permission that was missing; a denial does nothing.
		if (ActivityCompat.checkSelfPermission(HomeActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			PermissionListener permissionListener = new PermissionListener()
			{
				@Override
				public void onPermissionGranted()
				{
					Intent service = new Intent(HomeActivity.this, DownloadService.class);
					startService(service);
				}

				@Override
				public void onPermissionDenied(List<String> deniedPermissions)
				{
				}
			};
			TedPermission.with(HomeActivity.this)
					.setPermissionListener(permissionListener)
					.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.check();
		}

	}

	/**
	 * Builds the three page fragments in TAB_IDS order and passes them to
	 * BaseFragment.takeRestoredPages before the adapter is created. An offscreen limit of 3 for
	 * three pages keeps every page alive, and paging is turned off through
	 * setPagingEnabled(false).
	 */
	private void intialiseViewPager()
	{
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, ProceduresListFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, UploadStatusFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, ViewCasesFragment.class.getName()));
		BaseFragment.takeRestoredPages(getSupportFragmentManager(), fragments);
		this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
		this.mViewPager = (CustomViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setPagingEnabled(false);
	}

	/**
	 * Init tabs for later use
	 * @param savedInstanceState
	 */
	private void initialiseTabHost(Bundle savedInstanceState)
	{
		// setup() must be called before addTab when the TabHost is obtained with findViewById.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		Resources resources = getResources();
		TabInfo tabInfo = null;

		TabHost.TabSpec tabSpec;
		// Each tab gets a custom indicator; only the uploads tab passes isNotification true, which
		// captures its badge in mFailCaseNoti.
		tabSpec = mTabHost.newTabSpec(TAB_IDS[0])
				.setIndicator(createIndicatorView(mTabHost, resources.getString(R.string.main_home),
						resources.getDrawable(R.drawable.ic_create_case), false));
		HomeActivity.addTab(this, mTabHost, tabSpec,
				(tabInfo = new TabInfo(TAB_IDS[0], ProceduresListFragment.class, savedInstanceState)));
		mapTabInfo.put(tabInfo.tag, tabInfo);

		tabSpec = mTabHost.newTabSpec(TAB_IDS[1])
				.setIndicator(createIndicatorView(mTabHost, resources.getString(R.string.main_uploads),
						resources.getDrawable(R.drawable.ic_uploads), true));
		HomeActivity.addTab(this, mTabHost, tabSpec,
				(tabInfo = new TabInfo(TAB_IDS[1], UploadStatusFragment.class, savedInstanceState)));
		mapTabInfo.put(tabInfo.tag, tabInfo);

		tabSpec = mTabHost.newTabSpec(TAB_IDS[2])
				.setIndicator(
						createIndicatorView(mTabHost, resources.getString(R.string.main_view_cases),
								resources.getDrawable(R.drawable.ic_view_cases), false));
		HomeActivity.addTab(this, mTabHost, tabSpec,
				(tabInfo = new TabInfo(TAB_IDS[2], ViewCasesFragment.class, savedInstanceState)));
		mapTabInfo.put(tabInfo.tag, tabInfo);

		// Strip and dividers are removed because changeOnTabSelected marks selection by icon and
		// title colour. The listener is attached last so that the first addTab, which selects tab
		// 0, does not call onTabChanged before the pager exists.
		mTabHost.getTabWidget().setStripEnabled(false);
		mTabHost.getTabWidget().setDividerDrawable(null);
		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Attaches a TabFactory, created as an inner instance of the given activity, as the spec's
	 * content and then adds the spec.
	 */
	private static void addTab(HomeActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo info)
	{
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	/**
	 * Checks whether the questionnaires need syncing, triggers the automatic
	 * upload and starts listening for connectivity changes.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Only check for a questionnaire sync when no sync is already running
		if (!isSyncingData)
		{
			QuestionnaireSyncHelper.checkToSyncQuestionnaire();
		}
		
		// Initialise uploading task to automatically upload the saved questionnaires
		Intent uploadIntent = new Intent(this, UploadReceiver.class);
		uploadIntent.setAction(ActivityUtil.INTENT_ACTION_UPLOAD);
		sendBroadcast(uploadIntent);

		// Paired with the unregister in onPause, so connectivity changes refresh the uploads page
		// only while the activity is in the foreground.
		registerReceiver(mNetworkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		
		// Set the unique activity instance as HomeActivity
		CommonModelClass.getSingletonObject().setbaseActivity(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(mNetworkReceiver);
	}

	/**
	 * Destroy the tasks if the user exit in the middle of those processes
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		isSyncingData = false;
		if (mSyncTask != null)
		{
			mSyncTask.cancel(true);
		}

		if (checkingUpdateHelper != null)
		{
			checkingUpdateHelper.onDestroy();
		}

	}

	/**
	 * Set up the custom action bar with the log-out and download buttons.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mCustomActionBar = new CustomActionBar(this);
		getSupportActionBar().setCustomView(mCustomActionBar);

		// The back slot of the custom bar becomes the log-out control: its arrow is hidden, a
		// placeholder is shown and its text is set to the log-out string. Clicks on it and on the
		// download icon go to onClick.
		View backLayout = getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_back_layout);
		backLayout.setOnClickListener(this);

		View backImageView = getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_back);
		backImageView.setVisibility(View.GONE);

		View fakeBack = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_fake);
		fakeBack.setVisibility(View.VISIBLE);

		TextView backText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_text);
		backText.setText(R.string.main_log_out);

		ImageView rightIcon = (ImageView) getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_right_icon);
		rightIcon.setImageResource(R.drawable.ic_action_download);
		rightIcon.setOnClickListener(this);

		// Reapplies the current tab's styling now that mCustomActionBar exists, so the bar title
		// matches the tab that was selected before the menu was built.
		changeOnTabSelected(TAB_IDS[mCurrentSelectedTab]);
		return true;
	}

	@Override
	protected void initActionBar()
	{
		super.initActionBar();

	}

	/**
	 * Handle the action bar buttons: open the resource status or log out.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.action_bar_right_icon:
			Intent resourceStatusIntent = new Intent(HomeActivity.this, ResourceStatusActivity.class);
			startActivity(resourceStatusIntent);
			break;

		case R.id.action_bar_back_layout:
			// Logging out blanks the stored password, opens the login screen, finishes this
			// activity and cancels the scheduled questionnaire sync alarm.
			ContextUtil.setPrefsString(this, "com.ralbelor.shruti.Preferences.password", "prefs_password", "");
			Intent loginIntent = new Intent(HomeActivity.this, LoginActivity.class);
			startActivity(loginIntent);
			finish();
			QuestionnaireSyncHelper.cancelAlarm(Application.getInstance());
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed()
	{
		// Back sends the task to the background instead of finishing, which keeps this activity
		// and its tabs alive.
		back();
	}

	private CheckingUpdateHelper checkingUpdateHelper;
	private NetworkChangeReceiver mNetworkReceiver = new NetworkChangeReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Index 1 is the uploads page in TAB_IDS order, and this cast depends on that order.
			UploadStatusFragment uploadStatusFragment = (UploadStatusFragment) mPagerAdapter.getItem(1);
			if (uploadStatusFragment != null)
			{
				uploadStatusFragment.update();
			}
		}

	};

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// After the runner returns RESULT_OK, the uploads tab is styled and the pager moves to
		// page 1, whose onPageSelected also selects tab 1.
		if (requestCode == PROCEDURE_RUNNER_RESULT && resultCode == RESULT_OK)
		{
			if (mTabHost != null)
			{
				changeOnTabSelected(TAB_IDS[1]);
				mViewPager.setCurrentItem(1);
			}
		}

		// Every result, whatever its request code, is forwarded to all three page fragments, and
		// then the upload badge is recounted.
		ProceduresListFragment proListFragment = (ProceduresListFragment) mPagerAdapter
				.getItem(0);
		if (proListFragment != null)
		{
			proListFragment.onActivityResult(requestCode, resultCode, data);
		}

		UploadStatusFragment uploadStatusFragment = (UploadStatusFragment) mPagerAdapter.getItem(1);
		if (uploadStatusFragment != null)
		{
			uploadStatusFragment.onActivityResult(requestCode, resultCode, data);
		}

		ViewCasesFragment viewCasesFragment = (ViewCasesFragment) mPagerAdapter.getItem(2);
		if (viewCasesFragment != null)
		{
			viewCasesFragment.onActivityResult(requestCode, resultCode, data);
		}
		
		updateUploadFailNotification();
	}

	private void updateUploadFailNotification()
	{
		String username = ContextUtil.getPrefsString(this, "com.ralbelor.shruti.Preferences.username",
				"prefs_username");
		
		if (mFailCaseNoti != null)
		{
			// Counts this user's uploads whose status is not "50_finished"; for example, three
			// such rows show "3" on the badge and zero hides it. The sort order does not change
			// the count.
			Cursor cursor = getContentResolver()
					.query(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, null, "upload_status != ? AND username = ?",
							new String[] { "50_finished", username },
							"upload_status ASC, upload_end_time DESC, upload_create_time ASC, _id ASC");
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					mFailCaseNoti.setText("" + cursor.getCount());
					mFailCaseNoti.setVisibility(View.VISIBLE);
				}
				else
				{
					mFailCaseNoti.setVisibility(View.GONE);
				}
				cursor.close();
			}
		}
	}

	@Override
	public void onTaskCompleted()
	{
		// The first-launch sync is done, so later resumes may check questionnaire sync again, and
		// the create-case list is refreshed.
		isSyncingData = false;
		ProceduresListFragment proListFragment = (ProceduresListFragment) mPagerAdapter
				.getItem(0);
		if (proListFragment != null)
		{
			proListFragment.update();
		}
	}

	/*
	 * Only want to move to background.
	 */
	public void back()
	{
		moveTaskToBack(true);
	}

	public CustomActionBar getCustomActionBar()
	{
		return mCustomActionBar;
	}

	/**
	 * Inflates a tab indicator with its label and icon without attaching it, because the TabHost
	 * attaches it. With isNotification true, its notification view becomes mFailCaseNoti,
	 * replacing any earlier one.
	 */
	private View createIndicatorView(TabHost tabHost, CharSequence label, Drawable icon,
			boolean isNotification)
	{

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);

		final TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(label);

		final ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);
		iconView.setImageDrawable(icon);

		if (isNotification)
		{
			mFailCaseNoti = (TextView) tabIndicator.findViewById(R.id.notification);
		}

		return tabIndicator;
	}

	/**
	 * Highlight the selected tab and update the action bar accordingly
	 */
	private void changeOnTabSelected(String tabId)
	{
		// Nothing can be styled before initialiseTabHost has run.
		if (mTabHost == null)
		{
			return;
		}
		// Every tab is first reset to its plain icon from TAB_ICONS (by index) and black text;
		// afterwards the current tab gets its selected icon and a cyan title.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++)
		{
			View view = mTabHost.getTabWidget().getChildAt(i);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageResource(TAB_ICONS[i]);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setTextColor(Color.BLACK);
		}

		ImageView tabIcon;
		TextView tabTitle;

		// The selected icon goes on getCurrentTabView, the tab the TabHost shows now; tabId only
		// chooses which icon to use and which page index to record.
		tabIcon = (ImageView) mTabHost.getCurrentTabView().findViewById(R.id.icon);

		if (tabId.equals(TAB_IDS[0]))
		{
			mCurrentSelectedTab = 0;
			tabIcon.setImageResource(R.drawable.ic_create_case_selected);
			getSupportActionBar().show();
		}
		else if (tabId.equals(TAB_IDS[1]))
		{
			mCurrentSelectedTab = 1;
			tabIcon.setImageResource(R.drawable.ic_uploads_selected);
			getSupportActionBar().show();
		}
		else if (tabId.equals(TAB_IDS[2]))
		{
			mCurrentSelectedTab = 2;
			tabIcon.setImageResource(R.drawable.ic_view_cases_selected);
			// The view cases tab hides the action bar, while the other two tabs show it.
			getSupportActionBar().hide();
		}

		tabTitle = (TextView) mTabHost.getCurrentTabView().findViewById(R.id.title);
		tabTitle.setTextColor(getResources().getColor(R.color.cyan));
		if (mCustomActionBar != null)
		{
			mCustomActionBar.setTitle(tabTitle.getText().toString());
		}

		// The page at the recorded index is refreshed through BaseFragment.update.
		BaseFragment baseFragment = (BaseFragment) mPagerAdapter.getItem(mCurrentSelectedTab);
		if (baseFragment != null)
		{
			baseFragment.update();
		}
	}

	@Override
	public void onTabChanged(String tabId)
	{
		changeOnTabSelected(tabId);
		// The TabHost's current index serves as the page position, which works because tabs and
		// pages share the TAB_IDS order.
		int pos = this.mTabHost.getCurrentTab();
		this.mViewPager.setCurrentItem(pos);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// TabHost ignores a request for the tab that is already current, so a tap that runs
		// onTabChanged and then setCurrentItem does not loop back through here.
		mTabHost.setCurrentTab(position);

	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	/**
	 * Serves the fixed list built in intialiseViewPager, so getItem returns the same instances
	 * that the activity casts and calls directly.
	 */
	class PagerAdapter extends FragmentPagerAdapter
	{
		private List<Fragment> fragments;

		public PagerAdapter(FragmentManager fm, List<Fragment> fragments)
		{
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position)
		{
			return this.fragments.get(position);
		}

		@Override
		public int getCount()
		{
			return this.fragments.size();
		}
	}

}
