/*
 * Base class for the app's support-library fragments, keeping a container id, a custom action bar
 * and a tab index that callers set and read back. Its hook methods (clearCurrentBundle,
 * onMenuSelected, update, updateView) do nothing here and exist for subclasses to override; the
 * lifecycle overrides only call through to the superclass. The static takeRestoredPages helper
 * swaps freshly built pager pages for those the fragment manager restored after recreation.
 */
package com.ralbelor.shruti.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.view.CustomActionBar;

import java.util.List;

public class BaseFragment extends Fragment {
    private int mContainerId;
    private CustomActionBar mCustomActionBar;
    private int mTabIndex;
    /**
     * Callback for a fragment handing result parameters back when it is left; this class only
     * declares it.
     */
    public interface OnBackListener {
    	public void onBack(final BaseFragment aFragment, final Bundle onBackResultParams);
    }
    
    @Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    public void clearCurrentBundle() {
    	
    }

	public void onMenuSelected(String aSelectedItemName) {}

	/**
	 * The view supplies the window token; the fragment must be attached, since getActivity() is
	 * used to reach the input method service.
	 */
	protected void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * @return the mContainerId
	 */
	public int getContainerId() {
		return mContainerId;
	}
    
	/**
	 * @param aContainerId the mContainerId to set
	 */
	public void setContainerId(int aContainerId) {
		this.mContainerId = aContainerId;
	}
    
    /**
	 * @return the mCustomActionBar
	 */
	public CustomActionBar getCustomActionBar() {
		return mCustomActionBar;
	}

	/**
	 * @param mCustomActionBar the mCustomActionBar to set
	 */
	public void setCustomActionBar(CustomActionBar mCustomActionBar) {
		this.mCustomActionBar = mCustomActionBar;
	}

    public void setTabIndex(int index) {
        mTabIndex = index;

    }

    public int getTabIndex() {
        return mTabIndex;
    }

    /**
     * Subclasses override this to reload and redraw; ProceduresListFragment re-queries its data
     * and rebuilds its icon grid.
     */
    public void update() {

    }

	/**
	 * After a recreation a pager with id viewpager shows the pages the fragment manager restored
	 * (under FragmentPagerAdapter's tags): those replace the new ones in the adapter's list, so
	 * that getItem returns the pages shown.
	 */
	public static void takeRestoredPages(FragmentManager fm, List<Fragment> fragments) {
		for (int i = 0; i < fragments.size(); i++) {
			// FragmentPagerAdapter tags pages as "android:switcher:" plus the pager id and item
			// id; with item ids equal to positions, index 2 looks up "android:switcher:<viewpager
			// id>:2". Positions with no restored fragment keep the new instance.
			Fragment restored = fm.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
			if (restored != null)
				fragments.set(i, restored);
		}
	}
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void updateView(final Bundle viewArguments) {
    }
	
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            getActivity();
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
}
