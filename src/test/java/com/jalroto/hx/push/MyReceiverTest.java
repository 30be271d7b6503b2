/*
 * Delivers two JPush-shaped broadcasts to MyReceiver and checks what it does with each. The
 * receiver is registered by hand with both push actions and the app's package as category. An
 * opened notification whose extra JSON holds id 42 must start ReportDetailNewAct with that id as
 * an int and off_line set to 1. A received custom message must be forwarded as a local broadcast
 * on MainAct's action, with the message and extras unchanged. MainAct.isForeground is set to true
 * only around the second broadcast.
 */
package com.jalroto.hx.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalroto.hx.ui.main.MainAct;
import com.jalroto.hx.ui.report.ReportDetailNewAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

/** Pushes as the JPush stand-in delivers them: the push action broadcast to the app's receiver. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    @Test
    public void anOpenedNotificationOpensItsReportAndACustomMessageReachesMainAct() {
        Application app = RuntimeEnvironment.getApplication();
        // the manifest's receiver entry (the test build hands Robolectric no merged manifest)
        IntentFilter pushes = new IntentFilter("cn.jpush.android.intent.NOTIFICATION_OPENED");
        pushes.addAction("cn.jpush.android.intent.MESSAGE_RECEIVED");
        // An intent matches a filter only if the filter holds every category on the intent, so the
        // package category added to the broadcasts must also be here.
        pushes.addCategory(app.getPackageName());
        app.registerReceiver(new MyReceiver(), pushes);
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(app.getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"id\":\"42\"}"));
        // Broadcasts are dispatched on the main looper, so the receiver runs only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportDetailNewAct.class.getName(), report.getComponent().getClassName());
        // The id arrives as the string "42" inside the JSON, so this checks that the receiver
        // turns it into an int extra.
        assertEquals(42, report.getIntExtra("id", 0));
        assertEquals(1, report.getIntExtra("off_line", 0));

        final List<Intent> received = new ArrayList<>();
        // Registered before the message is sent so that the forwarded local broadcast is caught
        // during the next idle.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(MainAct.MESSAGE_RECEIVED_ACTION));
        MainAct.isForeground = true;
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", "心率过快").putExtra("cn.jpush.android.EXTRA", "{\"k\":1}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Reset because it is a static flag that outlives this test in the JVM.
        MainAct.isForeground = false;

        assertEquals(1, received.size());
        assertEquals("心率过快", received.get(0).getStringExtra(MainAct.KEY_MESSAGE));
        assertEquals("{\"k\":1}", received.get(0).getStringExtra(MainAct.KEY_EXTRAS));
    }
}
