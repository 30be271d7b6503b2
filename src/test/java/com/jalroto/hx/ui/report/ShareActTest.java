/*
 * Builds a ReportEntity by hand, opens ShareAct on it and checks the text on both share cards and
 * each card's WeChat button. No WeChat app is installed, so the request is refused; success is
 * judged from log lines tagged MicroMsg whose message contains sendReq.
 */
package com.jalroto.hx.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.entity.*;
import com.jalroto.hx.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

/** Sharing a report as an image: both cards, and the WeChat request (no WeChat app here, so it is refused). */
@RunWith(RobolectricTestRunner.class)
public class ShareActTest {

    @Test
    public void bothCardsAreDrawnAndSentToWeChat() {
        UserInfoEntity user = new UserInfoEntity();
        user.nickname = "小明";
        // The nickname is saved under a phone number, and the simple card reads it from there.
        UserUtil.saveUser(user, "13800138000");
        ReportEntity report = new ReportEntity();
        // xlm_percent is a string, which the card inserts into report_tips1.
        report.xlm_percent = "80";
        report.sportExtend = user;
        report.sport = new SportEntity();
        report.sport.maxhrTime = 1_700_000_060_000L;
        report.sport.minhrTime = 1_700_000_008_000L;
        ShareAct act = Robolectric.buildActivity(ShareAct.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareAct.class).putExtra("entity", report)).setup().get();

        // The simple card is the first fragment, which exists right after setup.
        Fragment simple = act.getSupportFragmentManager().getFragments().get(0);
        assertEquals(act.getString(R.string.report_tips1, "80"), text(simple, R.id.tv_tips1));
        assertEquals("小明", text(simple, R.id.tv_name));
        // Clearing the log means only lines written by this click can satisfy the check.
        ShadowLog.clear();
        simple.getView().findViewById(R.id.view_hy).performClick();
        // If the check fails, the whole log is printed as the message.
        assertTrue(ShadowLog.getLogs().toString(), sentToWeChat());

        // The second tab shows the full card, which is then the second fragment.
        act.findViewById(R.id.tab2).performClick();
        Fragment all = act.getSupportFragmentManager().getFragments().get(1);
        // The full card shows minhrTime as HH:mm:ss.
        assertEquals(DateUtil.getTimeFormat(report.sport.minhrTime, "HH:mm:ss"), text(all, R.id.tv_l_time2));
        ShadowLog.clear();
        all.getView().findViewById(R.id.view_pyq).performClick();
        assertTrue(ShadowLog.getLogs().toString(), sentToWeChat());
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Returns true as soon as any log line has a tag starting with MicroMsg and mentions sendReq.
     */
    private static boolean sentToWeChat() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("MicroMsg") && item.msg.contains("sendReq")) return true;
        }
        return false;
    }
}
