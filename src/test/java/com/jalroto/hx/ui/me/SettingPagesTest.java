/*
 * Opens the settings screens one by one without logging in, and checks what each entry leads to.
 * These checks cover guide page counts, web pages loaded by URL and served by the stub server, the
 * version label, and the intents the permission page sends to system settings. They also cover how
 * CardAct pages its "path" extra. Screens are opened from explicit intents or from whatever the
 * previous click started, through MeJobs.open and openNext.
 */
package com.jalroto.hx.ui.me;

import static com.jalroto.hx.ui.me.MeJobs.open;
import static com.jalroto.hx.ui.me.MeJobs.openNext;
import static com.jalroto.hx.ui.me.MeJobs.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.request.HttpConstants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

/** The settings menu and the pages behind it: guides, help, tips, about, permissions, credentials. */
@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {

    /**
     * Application context used to build explicit intents and to read strings and the package info.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    /**
     * Clicks the view with that id, then builds the activity the click started, cast to next. This
     * helper requires that the click starts an activity.
     */
    private <T extends Activity> T tap(Activity from, int id, Class<T> next) {
        from.findViewById(id).performClick();
        return openNext(next);
    }

    private static int pages(Activity guide) {
        // Counts the pages in the ViewPager's adapter. It throws if the pager has no adapter,
        // which is why the CardAct test checks for null itself.
        return ((ViewPager) guide.findViewById(R.id.viewPager)).getAdapter().getCount();
    }

    /** The web page is loaded in the screen, and the stub server serves it. */
    private static void showsPage(WebViewAct page, String url) throws Exception {
        // Two checks must pass: the WebView's last loaded URL equals url, and a direct GET to the
        // same address returns 200. So a wrong constant and a page the stub does not serve both
        // fail here.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void theSettingsMenuReachesEveryPage() throws Exception {
        SettingAct setting = open(SettingAct.class, new Intent(app, SettingAct.class));
        FastAct fast = tap(setting, R.id.fast_item, FastAct.class);
        // The two guides have 4 and 2 pages.
        assertEquals(4, pages(tap(fast, R.id.fast_item_1, GuideAct.class)));
        assertEquals(2, pages(tap(fast, R.id.fast_item_2, Guide2Act.class)));
        showsPage(tap(fast, R.id.fast_item_3, WebViewAct.class), HttpConstants.FAST_QUESTION);
        // The permission page is only checked to start from here; its buttons are tested on their
        // own below.
        tap(fast, R.id.fast_item_4, PermissionAct.class);

        HelpMainAct help = tap(setting, R.id.help_layer, HelpMainAct.class);
        help.findViewById(R.id.feedback_layer).performClick();
        // The feedback screen is only checked to be started, not built.
        started(SendFeedBackAct.class);

        TipsAct tips = tap(setting, R.id.tips22_layer, TipsAct.class);
        TipsInfoAct tip = tap(tips, R.id.tips_4, TipsInfoAct.class);
        // The tip screen's title extra must match the label of the tip that was pressed.
        assertEquals(app.getString(R.string.me_tips_label_4), tip.getIntent().getStringExtra("title"));
        showsPage(tip, HttpConstants.HEALTH_HR_URL);

        AboutAct about = tap(setting, R.id.about_item, AboutAct.class);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The label is "v" followed by the package's versionName.
        assertEquals("v" + version, ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        showsPage(tap(about, R.id.xieyi_item, WebViewAct.class), HttpConstants.USER_URL);
        showsPage(tap(about, R.id.private_item, WebViewAct.class), HttpConstants.DISCLAIMER_URL);
    }

    @Test
    public void thePermissionPageOpensThisAppsSystemPages() {
        PermissionAct permission = open(PermissionAct.class, new Intent(app, PermissionAct.class));
        // btn_background sends the app-details settings action with a package: Uri naming this
        // app.
        permission.findViewById(R.id.btn_background).performClick();
        Intent details = shadowOf(permission).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        String maker = Build.MANUFACTURER;
        // MANUFACTURER is a static final field, so it is set through reflection. It is restored in
        // finally so later tests see the real value even if the click throws.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try {
            permission.findViewById(R.id.btn_power).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
        Intent power = shadowOf(permission).getNextStartedActivity();
        // With that manufacturer value set, the power button sends this action and names the app
        // in the "package_name" extra.
        assertEquals("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY", power.getAction());
        assertEquals(app.getPackageName(), power.getStringExtra("package_name"));
    }

    @Test
    public void aClientsCredentialsArePagedAndAPlainLinkShowsNone() {
        // The "path" extra is a JSON array of two addresses, which gives two pages.
        Intent card = new Intent(app, CardAct.class).putExtra("path", "[\"http://127.0.0.1/a.jpg\",\"http://127.0.0.1/b.jpg\"]");
        assertEquals(2, pages(open(CardAct.class, card)));
        // The same intent is reused with "path" overwritten by a plain address, not an array. The
        // pager then has either no adapter or an empty one, and both count as 0.
        ViewPager none = open(CardAct.class, card.putExtra("path", "http://127.0.0.1/a.jpg")).findViewById(R.id.viewPager);
        assertEquals(0, none.getAdapter() == null ? 0 : none.getAdapter().getCount());
    }
}
