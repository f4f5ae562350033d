/*
 * Runs the login screen against the base class's test server. A good login starts MainActivity and
 * stores the account in GInfo and the auto-login preference. Bad credentials only show a toast. An
 * account that must change its password is sent on to FinishPasswordActivity. A saved login skips
 * the form until logout clears it. Each step builds a screen through Robolectric and waits for the
 * Intent it starts, so the GInfo singleton and the preferences carry state from step to step
 * within one test.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.util.Prefutil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTestBase {

    @Test
    public void logInOpensMainWithTheAccountStored() throws Exception {
        LoginActivity login = typeAndLogin("zhangsan", "123456");
        Intent next = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing extra fails this check instead of passing it.
        assertFalse(next.getBooleanExtra("IS_CHANGE_PASSWORD", true));
        assertEquals(10001, GInfo.getInstance().uid);
        assertEquals("zhangsan", GInfo.getInstance().username);
        // The test server gives this account two companies.
        assertEquals(2, GInfo.getInstance().getCompanyList().size());
        // A successful login turns on the auto-login preference, which the saved-login test
        // depends on.
        assertTrue(Prefutil.getBoolean(app, "pref.auto.login.new145", false));
    }

    @Test
    public void wrongPasswordUnknownAccountAndEmptyFieldShowTheirMessageAndOpenNothing() throws Exception {
        // Each row holds account, password and expected toast; an empty form gets the same message
        // as an unknown account.
        String[][] cases = {{"zhangsan", "wrong", app.getString(R.string.password_error)},
                {"nobody", "123456", app.getString(R.string.user_not_exist)},
                {"", "", app.getString(R.string.user_not_exist)}};
        for (String[] c : cases) {
            // The toast shadow is reset so that waitFor sees this row's toast and not the previous
            // row's.
            ShadowToast.reset();
            LoginActivity login = typeAndLogin(c[0], c[1]);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // A failed login must start nothing and leave GInfo without a login.
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(GInfo.getInstance().hasLogin(app));
        }
    }

    @Test
    public void mustChangePasswordIsAskedForANewPasswordInTheDefaultMode() throws Exception {
        Intent next = waitForStarted(typeAndLogin("wangwu", "abc123"));
        // The default is false here, so only a real true passes.
        assertTrue(next.getBooleanExtra("IS_CHANGE_PASSWORD", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.isFinishing()); // forwarded to PatrolActivity
        waitForStarted(main, FinishPasswordActivity.class);
    }

    @Test
    public void savedLoginStartsStraightIntoMainAndLogoutAsksAgain() throws Exception {
        waitForStarted(typeAndLogin("zhangsan", "123456"));
        GInfo.clear(); // the app starts anew: Init hands back the saved logon
        // The screen is built without an Intent, as a plain launch would be; the stored login
        // alone sends it to MainActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = waitForStarted(again);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10001, GInfo.getInstance().uid);

        // Logging out from settings must return to LoginActivity and switch the auto-login
        // preference off.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logout_layout).performClick();
        Intent back = waitForStarted(settings);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(Prefutil.getBoolean(app, "pref.auto.login.new145", true));
        GInfo.clear();
        assertFalse(GInfo.getInstance().hasLogin(app));
        // With the preference off and GInfo cleared, a fresh login screen stays put and starts
        // nothing.
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(third).getNextStartedActivity());
    }
}
