/*
 * Checks which screen LaunchAct opens once its splash delay ends, based on two pieces of stored
 * state: a persisted session cookie and a saved user profile. Each test seeds that state, then
 * routeAfterSplash moves the paused main looper past the delay and returns the started Intent. No
 * cookie leads to AccountLoginAct. A cookie with no profile, or with weight and height of 0, leads
 * to EditUserInfoAct and sets Constants.IS_NEW_USER. A filled profile leads to MainAct.
 */
package com.jalroto.hx.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.ui.login.AccountLoginAct;
import com.jalroto.hx.ui.login.EditUserInfoAct;
import com.jalroto.hx.util.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** The start's routing: after the 2 s splash, the stored session and profile pick the next screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActTest {

    @Before
    public void setUp() {
        // IS_NEW_USER is static and lasts across tests in the same JVM, so it is reset here.
        // Without this, the MainAct test could not prove the flag stays false.
        Constants.IS_NEW_USER = false;
    }

    /** Runs LaunchAct through its splash and returns the screen it started. */
    private Intent routeAfterSplash() {
        LaunchAct act = Robolectric.buildActivity(LaunchAct.class).setup().get();
        // The paused looper runs delayed messages only as its clock advances. 1900 ms is short of
        // the 2 s mark, so the activity must still be open here, and the next 200 ms (2100 ms in
        // total) passes the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse("routes only after the 2 s splash", act.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(act.isFinishing());
        // This is null if nothing was started, and then the callers' getComponent() throws.
        return shadowOf(act).getNextStartedActivity();
    }

    private void storeSessionCookie() {
        // The cookie expires 3_600_000 ms (one hour) from now, so it is still valid when LaunchAct
        // checks the session.
        Cookie cookie = new Cookie.Builder().name("HXSESSION").value("token").domain("127.0.0.1")
                .expiresAt(System.currentTimeMillis() + 3_600_000L).path("/").build();
        new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).saveAll(Collections.singletonList(cookie));
    }

    @Test
    public void withoutSessionGoesToLogin() {
        assertEquals(AccountLoginAct.class.getName(), routeAfterSplash().getComponent().getClassName());
    }

    @Test
    public void sessionWithIncompleteProfileGoesToProfileEditor() {
        storeSessionCookie();
        UserInfoEntity user = new UserInfoEntity();
        // Weight and height of 0 count as an incomplete profile, while 65 and 172 in the last test
        // route to MainAct.
        user.weight = 0;
        user.height = 0;
        UserUtil.saveUser(user, "13800138000");
        Intent next = routeAfterSplash();
        assertEquals(EditUserInfoAct.class.getName(), next.getComponent().getClassName());
        // When the editor is opened for a new user it carries isNew=true, and the static flag is
        // set as well.
        assertTrue(next.getBooleanExtra("isNew", false));
        assertTrue(Constants.IS_NEW_USER);
    }

    @Test
    public void sessionWithNoStoredProfileGoesToProfileEditor() {
        storeSessionCookie();
        // A session with no stored profile (null) routes the same way as an incomplete one.
        UserUtil.saveUser(null, "13800138000");
        assertEquals(EditUserInfoAct.class.getName(), routeAfterSplash().getComponent().getClassName());
    }

    @Test
    public void sessionWithProfileGoesToMain() {
        storeSessionCookie();
        UserInfoEntity user = new UserInfoEntity();
        user.weight = 65;
        user.height = 172;
        UserUtil.saveUser(user, "13800138000");
        assertEquals(MainAct.class.getName(), routeAfterSplash().getComponent().getClassName());
        assertFalse(Constants.IS_NEW_USER);
    }
}
