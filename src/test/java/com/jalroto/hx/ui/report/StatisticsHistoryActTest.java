/*
 * Logs in a new user, stores three reports an hour apart and reads the server's list directly to
 * learn their ids in order, then drives StatisticsHistoryAct's ListView. A click must start
 * ReportDetailNewAct with that row's id and position. A long press confirmed in the MaterialDialog
 * must delete the record on the server and reload the list. A second delete while every request
 * fails must show the default error and leave two records in both the list and on the server.
 */
package com.jalroto.hx.ui.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.request.HttpConstants;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/** StatisticsHistoryAct: the user's stored reports, newest first; a row opens its report, a long press deletes it
 * (and, without the network, says so and keeps it). */
@RunWith(RobolectricTestRunner.class)
public class StatisticsHistoryActTest {

    private static JSONArray serverList() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("page", "1");
        // One page of 50 records is enough to hold every report the test stores.
        p.put("recordNumber", "50");
        return TestSupport.call("GET", HttpConstants.SPORT_LIST_URL, p).getJSONArray("errDesc");
    }

    @Test
    public void listsOpensAndDeletesReports() throws Exception {
        TestSupport.server();
        TestSupport.logIn(TestSupport.newUser("123456"), "123456");
        // Three reports an hour apart, scoring 60, 61 and 62.
        for (int i = 0; i < 3; i++) Reports.add(1765000000000L + i * 3600000L, 60 + i);
        JSONArray stored = serverList();

        StatisticsHistoryAct act = Robolectric.buildActivity(StatisticsHistoryAct.class).setup().get();
        final ListView lv = act.findViewById(R.id.lv_data);
        // The list loads asynchronously, so it waits until all three rows are there.
        TestSupport.idleUntil("list", () -> lv.getAdapter().getCount() == 3);

        lv.performItemClick(null, 1, 1);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(ReportDetailNewAct.class.getName(), open.getComponent().getClassName());
        // Row 1 carries the id of the server list's second entry, so the screen lists records in
        // the server's order.
        assertEquals(stored.getJSONObject(1).getInt("id"), open.getIntExtra("id", 0));
        // The row's position is passed along as "pos".
        assertEquals(1, open.getIntExtra("pos", -1));

        // The listener is called directly on row 0, which then asks for confirmation.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the delete is confirmed, the list reloads from the server with two rows.
        TestSupport.idleUntil("reloaded list", () -> lv.getAdapter().getCount() == 2);
        JSONArray left = serverList();
        assertEquals(2, left.length());
        // With the first record gone, the server's former second entry is now first.
        assertEquals(stored.getJSONObject(1).getInt("id"), left.getJSONObject(0).getInt("id"));

        // without the network, the delete says so and the list stays
        OkHttpClient online = TestSupport.intercept(chain -> {
            // Every request through the app's client now fails.
            throw new IOException("offline");
        });
        // The finally block restores the client even if the wait fails.
        try {
            lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            final String error = act.getString(R.string.default_error_msg);
            TestSupport.idleUntil("error toast", () -> error.equals(TestSupport.lastToast()));
        } finally {
            TestSupport.restoreClient(online);
        }
        // The failed delete leaves both the list and the server with two records.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(2, serverList().length());
    }
}
