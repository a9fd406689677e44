/*
 * Base for screens whose action bar shows a custom layout in place of the title. onCreate installs
 * the layout from getActionBarLayout, removes elevation and toolbar insets, and then calls
 * initActionBar for subclass setup. The helpers reach into that custom view, so they need a theme
 * that provides an action bar.
 */
package com.ralbelor.shruti.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.ralbelor.shruti.R;

public abstract class BaseActivity extends AppCompatActivity {
    protected ActionBar actionBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(getActionBarLayout());
            actionBar.setElevation(0);
            ((Toolbar) actionBar.getCustomView().getParent()).setContentInsetsAbsolute(0, 0);
            initActionBar();
        }
    }

    /**
     * Needs actionBar to be non-null. A layout without the back view is silently left alone.
     */
    protected void hideBackButton() {
        View backButton = actionBar.getCustomView().findViewById(R.id.action_bar_back_layout);
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs actionBar to be non-null. Sets the icon and its listener only when the layout contains
     * the right icon view.
     */
    protected void setRightButton(int resId, View.OnClickListener onClickListener) {
        ImageView rightIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.action_bar_right_icon);
        if (rightIcon != null) {
            rightIcon.setImageResource(resId);
            rightIcon.setOnClickListener(onClickListener);
        }
    }

    /**
     * Subclasses override this to supply another layout. The view ids the helpers look up are
     * optional in that layout.
     */
    protected int getActionBarLayout() {
        return R.layout.custom_actionbar;
    }

    /**
     * Runs at the end of onCreate, after the custom view is set, so lookups on getCustomView work
     * here. It is skipped when there is no action bar.
     */
    protected void initActionBar() {

    }
}
