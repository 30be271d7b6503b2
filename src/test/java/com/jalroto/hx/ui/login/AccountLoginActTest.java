/*
 * Exercises the login screen against the stub server started in setUp: the consent dialog, the
 * input checks, the request that login sends, and where each outcome leads. open builds a fresh
 * AccountLoginAct to resumed, and login fills both fields and clicks the login button. Where a
 * network reply is needed, waitForNextActivity idles the main looper until the application records
 * an activity start, then takes that intent. One test swaps the app's HTTP client for an
 * intercepting one through TestSupport and puts the plain client back in a finally block.
 */
package com.jalroto.hx.ui.login;

import static com.jalroto.hx.TestSupport.idleUntil;
import static com.jalroto.hx.TestSupport.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.ui.main.LaunchAct;
import com.jalroto.hx.ui.main.MainAct;
import com.jalroto.hx.ui.me.WebViewAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginActTest {

    private Application app;

    @Before
    public void setUp() {
        // Called before anything reads HttpConstants, as TestSupport.server asks.
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    private AccountLoginAct open() {
        return Robolectric.buildActivity(AccountLoginAct.class).setup().get();
    }

    private void login(AccountLoginAct act, String phone, String pwd) {
        ((EditText) act.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) act.findViewById(R.id.et_pwd)).setText(pwd);
        act.findViewById(R.id.tv_login).performClick();
    }

    private Intent waitForNextActivity(String what) {
        // peek leaves the intent queued so the condition can be polled; only once it holds is the
        // intent taken with getNextStartedActivity.
        idleUntil(what, () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void consentOnFirstStartLinksBothAgreementPagesAndIsAskedOnce() throws Exception {
        AccountLoginAct act = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The links are paired by index with the URL and label arrays, which relies on getSpans
        // returning them in the order they appear in the text.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] urls = {HttpConstants.USER_URL, HttpConstants.DISCLAIMER_URL};
        String[] labels = {act.getString(R.string.tips_dialog_9), act.getString(R.string.tips_dialog_10)};
        for (int i = 0; i < 2; i++) {
            assertEquals(labels[i], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // Clicking a span starts WebViewAct with the page's URL as the url extra; the page is
            // then checked as loaded by the WebView and as answered with 200 by the server.
            links[i].onClick(content);
            Intent page = shadowOf(app).getNextStartedActivity();
            assertEquals(urls[i], page.getStringExtra("url"));
            WebViewAct web = Robolectric.buildActivity(WebViewAct.class, page).setup().get();
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
            try (Response r = new OkHttpClient().newCall(new Request.Builder().url(urls[i]).build()).execute()) {
                assertEquals(200, r.code());
            }
        }
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        // Opening again after confirming must show no new dialog, so the latest dialog is still
        // the first one.
        open();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginOpensMain() {
        AccountLoginAct act = open();
        login(act, "13800138000", "123456");
        assertEquals(MainAct.class.getName(), waitForNextActivity("login").getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void loginSendsThePasswordInAPostBody() throws Exception {
        final List<Request> sent = new CopyOnWriteArrayList<>();
        // Every request the app's shared client sends during login is recorded; the finally block
        // restores the plain client even when an assertion fails.
        OkHttpClient online = TestSupport.intercept(chain -> {
            sent.add(chain.request());
            return chain.proceed(chain.request());
        });
        try {
            AccountLoginAct act = open();
            login(act, "13800138000", "123456");
            assertEquals(MainAct.class.getName(), waitForNextActivity("login").getComponent().getClassName());
        } finally {
            TestSupport.restoreClient(online);
        }
        assertEquals(1, sent.size());
        assertEquals("POST", sent.get(0).method());
        // A null query means the password is not in the URL; the form body must carry it instead.
        assertNull(sent.get(0).url().query());
        // Writing the request body into an okio Buffer yields its encoded form fields as text.
        Buffer body = new Buffer();
        sent.get(0).body().writeTo(body);
        assertTrue(body.readUtf8().contains("userpwd=123456"));
    }

    @Test
    public void theAgreementStaysUntilItIsAnswered() {
        AccountLoginAct act = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back leaves the dialog open; only cancel closes it, and cancelling also finishes the
        // activity.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void loginRefusesMissingFieldsAndBadPasswords() {
        AccountLoginAct act = open();
        // Each bad input is refused with its own toast: a blank phone, a blank password, and
        // passwords of 5 and of 21 characters, while 6 characters pass on to the server.
        login(act, " ", "123456");
        assertEquals(act.getString(R.string.login_phone_null), lastToast());
        login(act, "13800138000", "  ");
        assertEquals(act.getString(R.string.login_pwd_null), lastToast());
        login(act, "13800138000", "12345");
        assertEquals(act.getString(R.string.login_pwd_length), lastToast());
        login(act, "13800138000", "123456789012345678901");
        assertEquals(act.getString(R.string.login_pwd_length), lastToast());
        login(act, "13800138000", "654321");
        // A wrong password reaches the server, so its reply toast is awaited rather than read at
        // once, and the screen stays open.
        idleUntil("wrong password", () -> "密码错误".equals(lastToast()));
        assertFalse(act.isFinishing());
    }

    @Test
    public void newUserIsSentToTheProfileEditorAtLoginAndOnTheNextStart() throws Exception {
        // A freshly registered account is treated as new: login leads to EditUserInfoAct, and so
        // does the next start through LaunchAct.
        String phone = TestSupport.newUser("abc123");
        login(open(), phone, "abc123");
        assertEquals(EditUserInfoAct.class.getName(), waitForNextActivity("login").getComponent().getClassName());

        Robolectric.buildActivity(LaunchAct.class).setup();
        // 2 s of looper time lets LaunchAct's delayed work start its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(EditUserInfoAct.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
