/*
 * Drives the registration and password-reset screens under Robolectric against the stub server,
 * then checks the outcome by logging in with the new password. Each test fills the form through
 * fillAndSubmit. When a code is wanted, it taps the code button, waits for the server to record an
 * SMS code for the phone, and types that code. The refusal test first submits with no code and
 * then with a wrong one, and expects the screen to stay open.
 */
package com.jalroto.hx.ui.login;

import static com.jalroto.hx.TestSupport.idleUntil;
import static com.jalroto.hx.TestSupport.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Register and reset password, each by phone, SMS code and password, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class RegisterResetActTest {

    /**
     * Stub server from TestSupport; fillAndSubmit reads the SMS code it recorded for a phone from
     * here.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /** Asks for a code on the screen, types what the server sent, and submits. */
    private void fillAndSubmit(final Activity act, final String phone, String pwd, boolean withCode) {
        ((EditText) act.findViewById(R.id.et_phone)).setText(phone);
        if (withCode) {
            act.findViewById(R.id.tv_verify).performClick();
            // The code is read only once the server holds one for this phone and a toast has
            // appeared, so the text set on the next line is the code the screen actually asked
            // for.
            idleUntil("SMS code sent", () -> server.lastSmsCode(phone) != null && lastToast() != null);
            ((EditText) act.findViewById(R.id.et_verify)).setText(server.lastSmsCode(phone));
        }
        ((EditText) act.findViewById(R.id.et_pwd)).setText(pwd);
        // Submitting with the code step skipped is how the refusal test reaches the screen's
        // missing-code check.
        act.findViewById(R.id.tv_submit).performClick();
    }

    private void assertLogin(String phone, String pwd) {
        TestSupport.logIn(phone, pwd);
    }

    @Test
    public void registerByPhoneCodeAndPassword() {
        // The remainder of nanoTime can be negative, so 100000000 is added and the remainder taken
        // again, giving 0 to 99999999; for example -5 becomes 99999995, so the number is
        // "13799999995". A fresh number per run keeps registration from hitting an existing user.
        final String phone = "137" + (System.nanoTime() % 100000000L + 100000000L) % 100000000L;
        final RegisterAct act = Robolectric.buildActivity(RegisterAct.class).setup().get();
        fillAndSubmit(act, phone, "newpw1", true);
        idleUntil("registered", act::isFinishing);
        assertEquals(act.getString(R.string.register_success), lastToast());
        // Logging in with the password just submitted shows the server stored the registration,
        // not just that the screen closed.
        assertLogin(phone, "newpw1");
    }

    @Test
    public void resetPasswordByPhoneCodeAndPassword() throws Exception {
        final String phone = TestSupport.newUser("oldpw1");
        final ResetPwdAct act = Robolectric.buildActivity(ResetPwdAct.class).setup().get();
        fillAndSubmit(act, phone, "newpw2", true);
        idleUntil("reset", act::isFinishing);
        assertEquals(act.getString(R.string.reset_pwd_success), lastToast());
        assertLogin(phone, "newpw2");
    }

    @Test
    public void aMissingOrWrongCodeIsRefused() throws Exception {
        final String phone = TestSupport.newUser("oldpw1");
        final ResetPwdAct act = Robolectric.buildActivity(ResetPwdAct.class).setup().get();
        fillAndSubmit(act, phone, "newpw2", false);
        // Asserted right after the click with no idling, so the missing-code toast comes from the
        // screen itself before any server call.
        assertEquals(act.getString(R.string.login_code_null), lastToast());
        ((EditText) act.findViewById(R.id.et_verify)).setText("x");
        act.findViewById(R.id.tv_submit).performClick();
        // A wrong code does reach the server; the wait ends only when this exact refusal toast is
        // the latest one.
        idleUntil("server refuses", () -> "验证码错误".equals(lastToast()));
        // Refused input must leave the reset screen open.
        assertFalse(act.isFinishing());
    }
}
