/*
 * Drives the log-in, register, password and debug screens through Robolectric against the test
 * server that ServerTestBase provides. Each flow builds an activity, types into its fields, clicks
 * and then follows the intent it starts into the next screen. SMS codes are read back from the
 * server's per-phone outbox. Toasts are caught by resetting ShadowToast before an action and
 * waiting for a new one. Two tests log the same account in directly over HTTP to trigger the
 * forced log-out, once with the app in the foreground and once in the background.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.Prefutil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Verify a phone, register, reset or change a password, debug mode and the server pick, forced log-out. */
public class AccountTest extends ServerTestBase {

    /**
     * Sets the EditText with that id. This throws ClassCastException if the view is not an
     * EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps "get code" and reads the new code from the server's SMS outbox. */
    private String requestCode(ValidActivity valid, String phone) throws InterruptedException {
        // Counts the messages already in the outbox first. The wait then ends only when a newer
        // one arrives, not on a code left from an earlier step.
        int sent = server.sms(phone).size();
        valid.findViewById(R.id.get_code_layout).performClick();
        waitFor(() -> server.sms(phone).size() > sent);
        JSONArray box = server.sms(phone);
        // The last entry of the outbox is taken as the code just sent.
        return box.getJSONObject(box.size() - 1).getString("code");
    }

    /**
     * Types the code, taps next and returns whatever intent the screen starts, so callers assert
     * where the flow went.
     */
    private Intent submitCode(ValidActivity valid, String code) throws InterruptedException {
        type(valid, R.id.confirm_code, code);
        valid.findViewById(R.id.next).performClick();
        return waitForStarted(valid);
    }

    private String toastAfter(Runnable action) throws InterruptedException {
        // Clearing the latest toast first makes the wait end on a toast raised by this action, not
        // an earlier one.
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void phoneLogInIsVerifiedBySmsCodeThenMainAndBackLogsOut() throws Exception {
        // A phone-number log-in goes first to ValidActivity, with TYPE 3 for this flow. Register
        // uses 1 and find-password uses 2 in the tests below.
        Intent validIntent = waitForStarted(typeAndLogin("13800000001", "123456"));
        assertEquals(ValidActivity.class.getName(), validIntent.getComponent().getClassName());
        assertEquals(3, validIntent.getIntExtra("TYPE", 0));

        ValidActivity back = Robolectric.buildActivity(ValidActivity.class, validIntent).setup().get();
        back.findViewById(R.id.back).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(back).getComponent().getClassName());
        // Going back from verification clears the auto-login flag. The default of true makes the
        // assert fail if the key was never written.
        assertFalse(Prefutil.getBoolean(app, "pref.auto.login.new145", true));

        validIntent = waitForStarted(typeAndLogin("13800000001", "123456"));
        ValidActivity valid = Robolectric.buildActivity(ValidActivity.class, validIntent).setup().get();
        Intent main = submitCode(valid, requestCode(valid, "13800000001"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The verified flag is stored under a key prefixed with the user id 10001.
        assertTrue(Prefutil.getBoolean(app, "10001:IS_SMS_VALIDATE", false));
        // verified once: the saved phone log-in goes straight to Main
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), waitForStarted(again).getComponent().getClassName());
    }

    @Test
    public void registerCreatesAnAccountWithItsCompanyThatCanLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register link must be visible before it is tapped.
        assertEquals(View.VISIBLE, login.findViewById(R.id.register).getVisibility());
        login.findViewById(R.id.register).performClick();
        Intent validIntent = waitForStarted(login);
        assertEquals(1, validIntent.getIntExtra("TYPE", 0));

        ValidActivity valid = Robolectric.buildActivity(ValidActivity.class, validIntent).setup().get();
        valid.findViewById(R.id.protocol_url).performClick();
        assertEquals(BrowserActivity.class.getName(), waitForStarted(valid).getComponent().getClassName());
        type(valid, R.id.phone, "13900000009");
        String code = requestCode(valid, "13900000009");
        type(valid, R.id.confirm_code, code);
        // The code is filled in but the agreement box is unchecked, so next only shows the
        // agreement toast. The same code is then submitted after checking the box.
        assertEquals(app.getString(R.string.agreement), toastAfter(() -> valid.findViewById(R.id.next).performClick()));
        ((CheckBox) valid.findViewById(R.id.protocol_check)).setChecked(true);
        Intent finishIntent = submitCode(valid, code);
        assertEquals(FinishRegisterActivity.class.getName(), finishIntent.getComponent().getClassName());

        FinishRegisterActivity finish = Robolectric.buildActivity(FinishRegisterActivity.class, finishIntent).setup().get();
        type(finish, R.id.name, "赵六");
        type(finish, R.id.company_name, "新公司");
        type(finish, R.id.password, "secret1");
        finish.findViewById(R.id.finish_register).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(finish).getComponent().getClassName());

        Intent main = waitForStarted(typeAndLogin("13900000009", "secret1"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The new account belongs to exactly one company, the one named at registration. An
        // m_is_admin of 1 marks it as that company's admin.
        assertEquals(1, GInfo.getInstance().getCompanyList().size());
        assertEquals("新公司", GInfo.getInstance().getCompanyList().get(0).m_short_name);
        assertEquals(1, GInfo.getInstance().getCompanyList().get(0).m_is_admin);
    }

    @Test
    public void forgottenPasswordIsResetOldOneStopsWorking() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_name, "13800000002");
        login.findViewById(R.id.find_password).performClick();
        Intent validIntent = waitForStarted(login);
        // The typed user name is passed on as PHONE, so the verification screen is prefilled.
        assertEquals(2, validIntent.getIntExtra("TYPE", 0));
        assertEquals("13800000002", validIntent.getStringExtra("PHONE"));

        ValidActivity valid = Robolectric.buildActivity(ValidActivity.class, validIntent).setup().get();
        Intent finishIntent = submitCode(valid, requestCode(valid, "13800000002"));
        FinishPasswordActivity finish = Robolectric.buildActivity(FinishPasswordActivity.class, finishIntent).setup().get();
        type(finish, R.id.password, "newpass9");
        finish.findViewById(R.id.submit).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(finish).getComponent().getClassName());

        // After the reset, the old password of the same account is refused with password_error and
        // the new one reaches Main.
        assertEquals(app.getString(R.string.password_error), toastAfter(() -> typeAndLogin("lisi", "abcdef")));
        assertEquals(MainActivity.class.getName(), waitForStarted(typeAndLogin("lisi", "newpass9")).getComponent().getClassName());
    }

    /** The screen the log-in link opens, with the phone typed in the user name field. */
    private ValidActivity fromLogin(int link, String phone) throws InterruptedException {
        // Opens a fresh log-in screen for each call and types the phone into the verification
        // screen as well, since that screen may not carry it over.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_name, phone);
        login.findViewById(link).performClick();
        ValidActivity valid = Robolectric.buildActivity(ValidActivity.class, waitForStarted(login)).setup().get();
        type(valid, R.id.phone, phone);
        return valid;
    }

    @Test
    public void wrongExpiredAndRegisteredCodesAreRefused() throws Exception {
        // Registering a phone that already has an account is refused at the get-code step. The
        // assert after it shows no SMS was sent.
        ValidActivity taken = fromLogin(R.id.register, "13800000003");
        assertEquals(app.getString(R.string.user_has_register),
                toastAfter(() -> taken.findViewById(R.id.get_code_layout).performClick()));
        assertTrue(server.sms("13800000003").isEmpty());

        ValidActivity wrong = fromLogin(R.id.find_password, "13800000003");
        String code = requestCode(wrong, "13800000003");
        // Picks a six-digit code that cannot equal the real one. If the sent code is 000000,
        // 111111 is typed instead.
        type(wrong, R.id.confirm_code, code.equals("000000") ? "111111" : "000000");
        assertEquals(app.getString(R.string.valid_error), toastAfter(() -> wrong.findViewById(R.id.next).performClick()));
        // A refused code starts no further screen.
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // A code life of zero makes every code expired by the time it is submitted.
        server.codeLifeMillis = 0;
        ValidActivity expired = fromLogin(R.id.find_password, "13800000003");
        type(expired, R.id.confirm_code, requestCode(expired, "13800000003"));
        assertEquals(app.getString(R.string.valid_expire), toastAfter(() -> expired.findViewById(R.id.next).performClick()));
        assertNull(shadowOf(expired).getNextStartedActivity());
    }

    @Test
    public void mustChangePasswordFromMainSetsTheNewPassword() throws Exception {
        // Committed synchronously so the flag is set before Main is built.
        app.trackConf.edit().putBoolean("is_show_advanced", true).commit(); // Main with its tabs, not the patrol-only screen
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA); // granted before, as the patrol tab asks
        Intent mainIntent = waitForStarted(typeAndLogin("wangwu", "abc123"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        Intent change;
        // Drains Main's started intents until the password-change screen appears. If none does,
        // change ends as null and the next line fails the test with a NullPointerException.
        do {
            change = shadowOf(main).getNextStartedActivity();
        } while (change != null && !FinishPasswordActivity.class.getName().equals(change.getComponent().getClassName()));
        assertEquals("MainActivity", change.getStringExtra("FROM"));

        // Empties the rest of Main's queue of started activities.
        while (shadowOf(main).getNextStartedActivity() != null) { } // the other screens Main opens
        FinishPasswordActivity finish = Robolectric.buildActivity(FinishPasswordActivity.class, change).setup().get();
        type(finish, R.id.password, "wangwu99");
        assertEquals(app.getString(R.string.password_change_success),
                toastAfter(() -> finish.findViewById(R.id.submit).performClick()));
        // A successful change closes the password screen itself rather than starting another.
        assertTrue(finish.isFinishing());

        Prefutil.setBoolean(app, "pref.auto.login.new145", false); // a fresh start without the saved log-in
        // Drops the cached global state so the next log-in starts from nothing.
        GInfo.clear();
        Intent next = waitForStarted(typeAndLogin("wangwu", "wangwu99"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Once the password is changed, Main is no longer asked to force a change. The default of
        // true makes a missing extra fail.
        assertFalse(next.getBooleanExtra("IS_CHANGE_PASSWORD", true));
    }

    @Test
    public void tenLogoTapsToggleDebugAndThePickedServerIsUsed() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View config = login.findViewById(R.id.ipconfig);
        assertEquals(View.GONE, config.getVisibility());
        // Ten taps on the logo turn debug on, show the server config link and store pref.debug.
        for (int i = 0; i < 10; i++) login.findViewById(R.id.logo).performClick();
        assertEquals(View.VISIBLE, config.getVisibility());
        assertTrue(Prefutil.getBoolean(app, "pref.debug", false));

        config.performClick();
        Intent configIntent = waitForStarted(login);
        ConfigActivity pick = Robolectric.buildActivity(ConfigActivity.class, configIntent).setup().get();
        // The third test button picks the server name checked below and closes the picker.
        pick.findViewById(R.id.testBtn3).performClick();
        assertTrue(pick.isFinishing());
        assertEquals("www.server.example", Prefutil.getString(app, "pref.config", null));
        // The pick reaches both the saved preference and the configuration read through
        // PBInferface.
        assertEquals("www.server.example", PBInferface.GetConfiguration("IP_DISTRIBUTOR_SERVICENAME"));

        // Another ten taps turn debug off and hide the link again.
        for (int i = 0; i < 10; i++) login.findViewById(R.id.logo).performClick();
        assertEquals(View.GONE, config.getVisibility());
        assertFalse(Prefutil.getBoolean(app, "pref.debug", true));
    }

    /** The same account logs in on another phone, straight at the server. */
    private void logInElsewhere(String account, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/im/login").openConnection();
        c.setDoOutput(true);
        // The password is sent as FileUtil's MD5 form, the same one the app uses. os 2 marks the
        // other client.
        c.getOutputStream().write(new JSONObject().fluentPut("account", account).fluentPut("md5", FileUtil.getMD5Password(password))
                .fluentPut("os", 2).toJSONString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void aSecondLogInElsewhereShowsTheLogOutDialogInTheForeground() throws Exception {
        waitForStarted(typeAndLogin("zhangsan", "123456"));
        logInElsewhere("zhangsan", "123456");
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the started intent out of the wait.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LogoutDialogActivity.class.getName(), next[0].getComponent().getClassName());

        LogoutDialogActivity dialog = Robolectric.buildActivity(LogoutDialogActivity.class, next[0]).setup().get();
        assertEquals(app.getString(R.string.logout_reason), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        dialog.findViewById(R.id.btn1).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(dialog).getComponent().getClassName());
        // Logging out through the dialog clears auto-login and the in-memory log-in.
        assertFalse(Prefutil.getBoolean(app, "pref.auto.login.new145", true));
        assertFalse(GInfo.getInstance().hasLogin(app));
    }

    @Test
    public void aSecondLogInElsewhereLogsOutAtOnceInTheBackgroundAndLogInTellsWhy() throws Exception {
        waitForStarted(typeAndLogin("zhangsan", "123456"));
        // In the background the app logs out without showing any screen.
        setInBackground(true);
        logInElsewhere("zhangsan", "123456");
        // Auto-login being cleared is the sign that the log-out happened.
        waitFor(() -> !Prefutil.getBoolean(app, "pref.auto.login.new145", true));
        assertNull(shadowOf(app).getNextStartedActivity());

        setInBackground(false);
        // Only the next opening of the log-in screen tells the user why, with the same
        // logout_reason text the dialog uses.
        assertEquals(app.getString(R.string.logout_reason), toastAfter(() -> Robolectric.buildActivity(LoginActivity.class).setup()));
        assertFalse(GInfo.getInstance().hasLogin(app));
    }
}
