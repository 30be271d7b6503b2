/*
 * Drives the app's start-up end to end under Robolectric. It starts the stub HTTP server, adds a
 * BLE device through StandInDevices, resolves the launcher activity from the package manager, and
 * walks through the screens that follow. show builds each started activity to resumed and hands
 * its decor view to save, which numbers the PNGs with the shared shot counter so that files sort
 * in the order the screens appeared. idle advances the main looper by fake time only, while
 * waitForNextActivity also sleeps real time so that network replies from other threads can land.
 * The login and tab steps run only when the next activity's simple name matches.
 */
package com.jalroto.hx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import com.jalroto.amsu_lib_ble2.StandInDevices;

import stubserver.StubServer;

/**
 * The app's start: the stub server on 127.0.0.1, then the launcher activity that the manifest names, under
 * Robolectric, with the stand-in patch visible to the BLE scanner. Each screen shown is saved as a PNG in
 * target/screens/ and its activity's name is printed.
 * After the splash, the login screen (no session yet) signs in the server's demo account and the main
 * screen shows its three tabs.
 *
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final String DEMO_PHONE = "13800138000";
    private static final String DEMO_PASSWORD = "123456";
    /**
     * The path is relative to the working directory, so the PNGs land under target only when the
     * test runs from the project root.
     */
    private final File screens = new File("target/screens");
    /**
     * Incremented before each save, so the first file is 01_…; the two-digit prefix keeps the
     * order for up to 99 files.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.startForTests();
        System.out.println("Stub server: " + server.baseUrl());
        screens.mkdirs();
        // the stand-in patch, visible to the scanner: bind it from the device list
        StandInDevices.setUp(RuntimeEnvironment.getApplication());
        StandInDevices.add(RuntimeEnvironment.getApplication(), "C0:00:00:00:00:01", "AMSU_E0001", false);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Because the intent is limited to the app's own package, only its launcher entries can
        // match; if there are several, the first is used.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        }
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);

        Activity splash = show(launcher);
        // Advances 2.1 s of looper time so that delayed work posted by the splash runs; if it
        // starts nothing, show throws.
        idle(2100);
        Activity next = show(shadowOf(splash).getNextStartedActivity());

        // This is the latest dialog of the whole run, so it may belong to an earlier screen;
        // isShowing skips one already dismissed, and the 100 ms idle lets the confirm click's
        // handlers finish.
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            save(consent.getWindow().getDecorView(), next.getClass().getSimpleName() + "_dialog");
            consent.findViewById(com.jalroto.hx.R.id.tv_confirm).performClick();
            idle(100);
        }
        if (next.getClass().getSimpleName().equals("AccountLoginAct")) {
            ((EditText) next.findViewById(com.jalroto.hx.R.id.et_phone)).setText(DEMO_PHONE);
            ((EditText) next.findViewById(com.jalroto.hx.R.id.et_pwd)).setText(DEMO_PASSWORD);
            next.findViewById(com.jalroto.hx.R.id.tv_login).performClick();
            // Login needs a network reply, so advancing fake looper time alone is not enough; this
            // polls with real sleeps.
            Intent afterLogin = waitForNextActivity(next);
            next = show(afterLogin);
        }
        if (next.getClass().getSimpleName().equals("MainAct")) {
            // The ids and the file names are paired by index; each tab is clicked, given 1.1 s of
            // looper time, then captured.
            int[] tabs = {com.jalroto.hx.R.id.btn_status, com.jalroto.hx.R.id.btn_me, com.jalroto.hx.R.id.btn_report};
            String[] names = {"status", "me", "report"};
            for (int i = 0; i < tabs.length; i++) {
                next.findViewById(tabs[i]).performClick();
                idle(1100);
                save(next.getWindow().getDecorView(), "MainAct_" + names[i]);
            }
        }
        server.stop();
    }

    /** Builds the activity an intent names, runs it to resumed, prints its name and saves its screen. */
    private Activity show(Intent intent) throws Exception {
        // A null intent means the previous screen started nothing; a null component means an
        // implicit intent, which names no class to build.
        if (intent == null || intent.getComponent() == null) {
            throw new IllegalStateException("no activity was started");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the window has a decor
        // view to draw.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(300);
        System.out.println("Activity: " + cls.getName());
        save(activity.getWindow().getDecorView(), cls.getSimpleName());
        return activity;
    }

    /** Lets the main looper run while the network answers on other threads, until a screen starts. */
    private Intent waitForNextActivity(Activity from) throws InterruptedException {
        // Up to 200 rounds with 50 ms sleeps, about 10 s in all, before giving up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException(from.getClass().getSimpleName() + " started no activity");
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void save(View view, String name) throws IOException {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        // A view never laid out has zero size, so it is measured to exactly the screen width and
        // at most the screen height, then laid out at the origin.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Math.max(1, …) stops createBitmap from getting a zero dimension, which it rejects, if
        // layout still yields an empty view.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The ARGB bitmap starts transparent, so a white fill makes see-through parts of the
        // layout come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // For example, the third capture of MainAct becomes 03_MainAct.png.
        File file = new File(screens, String.format("%02d_%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getPath());
    }
}
