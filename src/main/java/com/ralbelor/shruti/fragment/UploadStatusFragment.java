/*
 * Hosts two child pages, upload progress at position 0 and upload log at position 1, in a pager
 * whose page is changed here only by clicks on two header views. update sends a broadcast with the
 * upload action to UploadReceiver and then asks both pages to refresh. It runs when the view is
 * built and after any activity result. A header click moves the pager, leaves only that header
 * selected, shows its indicator view and refreshes the page it selected.
 */
package com.ralbelor.shruti.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.upload.UploadReceiver;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.view.CustomViewPager;

import java.util.List;
import java.util.Vector;

public class UploadStatusFragment extends BaseFragment implements View.OnClickListener {

	private PagerAdapter mPagerAdapter;
	private CustomViewPager mViewPager;

	private View tvProgress;
	private View tvLog;
	
	private View mProgressIndicator;
	private View mLogIndicator;
	
	public void update() {
		// Returns early when not attached, since the broadcast needs the host activity from
		// getActivity.
		if(!isAdded()) return;
		Intent serviceIntent = new Intent(getActivity(), UploadReceiver.class);
		serviceIntent.setAction(ActivityUtil.INTENT_ACTION_UPLOAD);
		getActivity().sendBroadcast(serviceIntent);	
		
		// The casts rely on the list order built in onCreateView, and getItem returns the stored
		// instance rather than a new one.
		UploadProgressFragment progressFragment = (UploadProgressFragment)mPagerAdapter.getItem(0);
		if (progressFragment != null)			
			progressFragment.update();

		UploadLogFragment logFragment = (UploadLogFragment)mPagerAdapter.getItem(1);
		if (logFragment != null)			
			logFragment.update();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upload_status, null);

		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(getActivity(),UploadProgressFragment.class.getName()));
		fragments.add(Fragment.instantiate(getActivity(),UploadLogFragment.class.getName()));
		// The child fragment manager is used because the pages are nested inside this fragment.
		this.mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);

		this.mViewPager = (CustomViewPager) view .findViewById(R.id.viewpager);

		this.mViewPager.setAdapter(this.mPagerAdapter);
		// With only two pages, a limit of 2 keeps both alive, so switching tabs never tears down
		// the other page.
		this.mViewPager.setOffscreenPageLimit(2);
		this.mViewPager.setPagingEnabled(false);
		
		tvProgress = view.findViewById(R.id.upload_status_progress);
		tvProgress.setOnClickListener(this);
		// The progress header starts selected to match the pager's initial page 0, and
		// progressTabSelected below sets the matching indicators.
		tvProgress.setSelected(true);
		
		tvLog = view.findViewById(R.id.upload_status_log);
		tvLog.setOnClickListener(this);
		
		mProgressIndicator = view.findViewById(R.id.upload_status_progress_indicator);
		mLogIndicator = view.findViewById(R.id.upload_status_log_indicator);

		progressTabSelected();
		update();
		
		// From now on (the restored pages have no views yet above) getItem returns the pages shown.
		takeRestoredPages(getChildFragmentManager(), fragments);
		return view;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.upload_status_progress:
			mViewPager.setCurrentItem(0);
			// Clearing both headers first leaves exactly one selected after the click.
			resetSelection();
			tvProgress.setSelected(true);
			progressTabSelected();
			break;
		case R.id.upload_status_log:
			mViewPager.setCurrentItem(1);
			resetSelection();
			tvLog.setSelected(true);
			logTabSelected();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Refreshes after every result, whatever the request or result code.
		update();
	}
	
	private void resetSelection() {
		tvProgress.setSelected(false);
		tvLog.setSelected(false);
	}

	private void progressTabSelected() {
		mProgressIndicator.setVisibility(View.VISIBLE);
		mLogIndicator.setVisibility(View.INVISIBLE);
		
		UploadProgressFragment progressFragment = (UploadProgressFragment)mPagerAdapter.getItem(0);
		if (progressFragment != null)			
			progressFragment.update();
	}

	private void logTabSelected() {
		mProgressIndicator.setVisibility(View.INVISIBLE);
		mLogIndicator.setVisibility(View.VISIBLE);
		
		UploadLogFragment logFragment = (UploadLogFragment)mPagerAdapter.getItem(1);
		if (logFragment != null)			
			logFragment.update();
	}

	/**
	 * Maps pager positions straight onto the given list, so the count is its size (two here), and
	 * each position always returns the same fragment instance.
	 */
	class PagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragments;

		public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		public int getCount() {
			return this.fragments.size();
		}
	}
}
