/*
 * Launch router: with no stored password it opens LoginActivity; otherwise it tries to rebuild
 * session extras for the stored username and password and opens HomeActivity with them, falling
 * back to LoginActivity if none are returned. It then closes itself so it is not left on the back
 * stack.
 */
package com.ralbelor.shruti.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ralbelor.shruti.auth.LocalAuthentication;
import com.ralbelor.shruti.util.ContextUtil;

public class MainActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String lastUser = ContextUtil.getPrefsString(this, "com.ralbelor.shruti.Preferences.username", "prefs_username");
		String lastPass = ContextUtil.getPrefsString(this, "com.ralbelor.shruti.Preferences.password", "prefs_password");
		Intent toLaunch;
		if (lastPass.isEmpty()) {
			toLaunch = new Intent(this, LoginActivity.class);
		} else {
			Bundle session = new LocalAuthentication().extrasForUser(this, lastUser, lastPass);
			if (session != null) {
				toLaunch = new Intent(this, HomeActivity.class);
				toLaunch.putExtras(session);
			} else {
				toLaunch = new Intent(this, LoginActivity.class);
			}
		}
		startActivity(toLaunch);
		finish();
	}
}
