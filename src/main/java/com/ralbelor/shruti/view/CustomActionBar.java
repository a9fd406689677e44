package com.ralbelor.shruti.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.util.ActivityUtil;

/**
 * Custom Action Bar.
 * Layout includes back button, page title and an info button.
 *
 */
public class CustomActionBar extends LinearLayout {

	private View mFakeSpace;
	private View mViewBackButton;
	private View mViewTitle;

	private ImageView mBackButton;
	private ImageView mInfoButton;
	private TextView mTitle;

	/**
	 * Action Bar Mode setting enum type.
	 */
	public enum Mode {
		/** Show title */
		TITLE,
		/**
		 * Show back button, hide title
		 */
		SWITCH,
		/**
		 * Hide the back title view
		 */
		CENTER_TITLE
	}

	public interface OnSwitchClickListener {
		void onLeftSwitchClick();

		void onRightSwitchClick();
	}

	private OnSwitchClickListener mOnSwitchClickListener;

	/**
	 * Class initializer which accepts context.
	 *
	 * @param context the Context object
	 */
	public CustomActionBar(Context context) {
		super(context);
		// With a parent given, inflate attaches the layout to this bar and returns the bar itself,
		// so the lookups below search its children.
		View rootView = LayoutInflater.from(context).inflate(R.layout.custom_actionbar, this);

		mViewBackButton = rootView.findViewById(R.id.action_bar_back_layout);
		mFakeSpace = rootView.findViewById(R.id.action_bar_back_fake);

		mBackButton = (ImageView) rootView.findViewById(R.id.action_bar_back);
		mViewTitle = rootView.findViewById(R.id.action_bar_back_text);
		mTitle = (TextView) rootView.findViewById(R.id.action_bar_title);
		mTitle.setTypeface(Application.getTypeface());

		mInfoButton = (ImageView) rootView.findViewById(R.id.action_bar_right_icon);
		// These params are set on the bar itself, making it full width and as tall as the height
		// ActivityUtil reports for this context.
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ActivityUtil.getActionBarHeight(context)));
	}

	/**
	 * Sets action bar mode (change defined layout).
	 *
	 * @param mode the mode
	 */
	public void setMode(Mode mode) {
		// CENTER_TITLE only hides the back-title view and leaves the back button as it was. TITLE
		// hides the icon but keeps its container visible.
		if (mode == Mode.TITLE) {
			showBackButton(false);
			mViewTitle.setVisibility(View.VISIBLE);
		} else if (mode == Mode.SWITCH) {
			showBackButton(true);
			mViewTitle.setVisibility(View.GONE);
		} else if (mode == Mode.CENTER_TITLE) {
			mViewTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the title.
	 *
	 * @param title the new title
	 */
	public void setTitle(String title) {
		if (mTitle != null) {
			mTitle.setVisibility(View.VISIBLE);
			mTitle.setText(title);
		}
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		if (mTitle != null) {
			return mTitle.getText().toString();
		} else {
			return null;
		}
	}

	/**
	 * Sets the back button click listener.
	 *
	 * @param listener the new back button click listener
	 */
	public void setBackButtonClickListener(OnClickListener listener) {
		if (mViewBackButton != null) {
			mViewBackButton.setOnClickListener(listener);
		}
	}

	/**
	 * Show back button.
	 *
	 * @param show if true, show back button
	 */
	public void showBackButton(boolean show) {
		// The container is made visible in both cases; only the icon follows the flag. A click
		// listener set on the container stays attached either way.
		if (mViewBackButton != null) {
			mViewBackButton.setVisibility(View.VISIBLE);
		}

		if (mBackButton != null) {
			mBackButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Show back button.
	 *
	 * @param buttonResourceId the button drawable resource id
	 */
	public void showBackButton(int buttonResourceId) {
		if (mViewBackButton != null) {
			mViewBackButton.setVisibility(View.VISIBLE);
		}

		if (mBackButton != null) {
			mBackButton.setVisibility(View.VISIBLE);

			// A resource id of 0 hides the icon instead of loading an image, while the container
			// stays visible.
			if (buttonResourceId != 0) {
				mBackButton.setImageResource(buttonResourceId);
			} else {
				mBackButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the fake space.
	 */
	public void setFakeSpace() {
		if (mFakeSpace != null) {
			mFakeSpace.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hide fake space.
	 */
	public void hideFakeSpace() {
		if (mFakeSpace != null) {
			mFakeSpace.setVisibility(View.GONE);
		}
	}

	/**
	 * Enable info button.
	 *
	 * @param enable   the enable
	 * @param listener the listener
	 */
	public void enableInfoButton(boolean enable, final OnClickListener listener) {
		if (enable) {
			if (mInfoButton != null) {
				mInfoButton.setVisibility(View.VISIBLE);
				mInfoButton.setOnClickListener(listener);
			}
		} else {
			// Disabling drops the listener as well as hiding the button, so a later enable must
			// pass the listener again.
			if (mInfoButton != null) {
				mInfoButton.setVisibility(View.GONE);
				mInfoButton.setOnClickListener(null);
			}
		}
	}

}
