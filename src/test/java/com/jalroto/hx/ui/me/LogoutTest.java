/*
 * Checks the two ways of leaving an account against the StubServer from TestSupport: logout from
 * SettingAct, and deletion through LogoutMainAct and LogoutAct with an SMS code.
 * assertBackAtLoginLoggedOut holds the end state both paths must reach: AccountLoginAct started
 * with FLAG_ACTIVITY_CLEAR_TASK, no stored user, and an empty cookie store. A third test checks
 * that the server's refusal to send an SMS is shown as a toast.
 */
package com.jalroto.hx.ui.me;

import static com.jalroto.hx.TestSupport.idleUntil;
import static com.jalroto.hx.TestSupport.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.ui.login.AccountLoginAct;
import com.jalroto.hx.util.UserUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/** Logout and account deletion: each ends on the login screen with the session cleared. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    private void assertBackAtLoginLoggedOut(Intent next) {
        assertEquals(AccountLoginAct.class.getName(), next.getComponent().getClassName());
        // The flag is tested with a mask, so other flags set on the intent do not fail the check.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(UserUtil.getUser());
        assertTrue(new SharedPrefsCookiePersistor(app).loadAll().isEmpty());
    }

    @Test
    public void logoutFromSettings() throws Exception {
        TestSupport.logIn(TestSupport.newUser("abc123"), "abc123");
        // This precondition makes the empty-store check at the end meaningful, because logIn did
        // leave a cookie.
        assertTrue(!new SharedPrefsCookiePersistor(app).loadAll().isEmpty());
        SettingAct act = Robolectric.buildActivity(SettingAct.class).setup().get();
        act.findViewById(R.id.logout_layer).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertBackAtLoginLoggedOut(shadowOf(app).getNextStartedActivity());
        assertTrue(act.isFinishing());
    }

    @Test
    public void accountDeletionWithSmsCode() throws Exception {
        final String phone = TestSupport.newUser("abc123");
        TestSupport.logIn(phone, "abc123");
        LogoutMainAct main = Robolectric.buildActivity(LogoutMainAct.class).setup().get();
        main.findViewById(R.id.tv_logout_next).performClick();
        // LogoutAct is built from the exact intent LogoutMainAct started, so it receives whatever
        // extras that screen passes.
        final LogoutAct act = Robolectric.buildActivity(LogoutAct.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        act.findViewById(R.id.tv_verify).performClick();
        // Waits for both the server issuing the code and the screen's toast before the code is
        // typed in.
        idleUntil("SMS code sent", () -> server.lastSmsCode(phone) != null && lastToast() != null);
        ((EditText) act.findViewById(R.id.et_verify)).setText(server.lastSmsCode(phone));
        act.findViewById(R.id.tv_register).performClick();
        idleUntil("deleted", act::isFinishing);
        assertBackAtLoginLoggedOut(shadowOf(app).getNextStartedActivity());
        // Logging in again directly with the same phone and password must fail with the server's
        // not-registered errDesc. This proves the account itself was deleted, not just the local
        // session. try-with-resources closes the response.
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(HttpConstants.PHONE_LOGIN_URL).post(new FormBody.Builder().add("phone", phone)
                        .add("userpwd", "abc123").build()).build()).execute()) {
            assertEquals("该手机号未注册", new JSONObject(r.body().string()).optString("errDesc"));
        }
    }

    @Test
    public void smsRefusalShowsTheServersMessage() {
        // a phone of spaces passes the screen's empty check; the server refuses it
        SharedPreferencesUtil.putStringValueFromSP(Constants.USER_LOGIN_NAME, "  ");
        LogoutAct act = Robolectric.buildActivity(LogoutAct.class).setup().get();
        act.findViewById(R.id.tv_verify).performClick();
        idleUntil("SMS refusal", () -> lastToast() != null);
        // The toast shows the server's message unchanged.
        assertEquals("请输入手机号", lastToast());
    }
}
