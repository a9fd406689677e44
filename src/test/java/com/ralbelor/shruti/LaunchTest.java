/*
 * Robolectric tests of where the launcher sends the user and of the offline login screen.
 * MainActivity is built, must finish itself, and the intent it started is checked: with nothing
 * stored it opens LoginActivity; with a synced user whose stored password matches it opens
 * HomeActivity carrying the session extras; with a stored password that does not match it opens
 * login again. The offline tests turn the network off, fill in the login fields and click, then
 * read either the latest alert dialog or the intent the login activity started. Each test seeds
 * the user through TestSupport.sync or TestSupport.loggedIn before it launches anything.
 */
package com.ralbelor.shruti;

import static com.ralbelor.shruti.TestSupport.EMAIL;
import static com.ralbelor.shruti.TestSupport.PASSWORD;
import static com.ralbelor.shruti.TestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.LoginActivity;
import com.ralbelor.shruti.activity.MainActivity;
import com.ralbelor.shruti.util.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 2: the launcher and the offline login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Builds MainActivity through its full setup and returns the intent it started; the finishing
     * check means a launcher that stays open fails here.
     */
    private static Intent launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If nothing was started the returned intent is null, and the caller's getComponent() then
        // throws.
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void launchWithNothingStoredOpensLogin() {
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        // The version label is compared as literal text, so changing the app's version name breaks
        // this assertion.
        assertEquals("1.0.0", ((TextView) login.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void launchWithStoredUserOpensHomeWithSession() throws Exception {
        TestSupport.sync(USER, PASSWORD);
        // The password goes into the "com.ralbelor.shruti.Preferences.password" prefs file under
        // key "prefs_password"; it matches the synced one, so the launcher routes to Home.
        ContextUtil.setPrefsString(TestSupport.app(), "com.ralbelor.shruti.Preferences.password", "prefs_password", PASSWORD);
        Intent next = launch();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing UserId extra fail instead of passing unnoticed.
        assertEquals(1, next.getIntExtra("com.ralbelor.shruti.UserId", -1));
        assertEquals(USER, next.getStringExtra("com.ralbelor.shruti.Username"));
        assertEquals("Asha Patel", next.getStringExtra("com.ralbelor.shruti.RealName"));
        // Expected format, from these values: real name, then "(username/userId)", then the email
        // in angle brackets.
        assertEquals("Asha Patel (nurse001/1) <asha@example.org>", next.getStringExtra("com.ralbelor.shruti.SigningId"));
    }

    @Test
    public void launchWithWrongStoredPasswordOpensLogin() throws Exception {
        TestSupport.sync(USER, PASSWORD);
        // "old" differs from the synced PASSWORD, so the stored session is not accepted and login
        // opens.
        ContextUtil.setPrefsString(TestSupport.app(), "com.ralbelor.shruti.Preferences.password", "prefs_password", "old");
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    /**
     * Turns the network off before building the activity, types both fields and clicks login; the
     * activity is returned so callers can inspect dialogs or started intents.
     */
    private static LoginActivity offlineLogin(String name, String password) {
        TestSupport.setNetwork(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void offlineLoginOfUnknownNameSaysWrongUser() {
        // Nothing is synced, so the name is unknown and the wrong-user message is expected.
        offlineLogin("nobody", "x");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TestSupport.app().getString(R.string.login_wrong_user), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void offlineLoginWithWrongPasswordOffersRetryAndReset() throws Exception {
        TestSupport.sync(USER, PASSWORD);
        // Logs in with the email rather than the username; the wrong-password message, not
        // wrong-user, shows that the email also finds the synced user.
        offlineLogin(EMAIL, "wrong");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TestSupport.app().getString(R.string.login_wrong_password), shadowOf(dialog).getMessage().toString());
        // The positive button is expected to read as retry and the negative as forgot password.
        Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button forgot = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(TestSupport.app().getString(R.string.login_retry), retry.getText().toString());
        assertEquals(TestSupport.app().getString(R.string.login_forgot_password), forgot.getText().toString());
    }

    @Test
    public void offlineLoginOfKnownUserOpensHome() throws Exception {
        // loggedIn, not just sync, so the offline login succeeds; it must finish and start Home.
        TestSupport.loggedIn(USER, PASSWORD);
        LoginActivity login = offlineLogin(USER, PASSWORD);
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(USER, next.getStringExtra("com.ralbelor.shruti.Username"));
    }
}
