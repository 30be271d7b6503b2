/*
 * Replays an ECG recording that has not been uploaded, from a local file that ReportJobs writes
 * into a temporary folder. The extras give the start time, the 30 s length and the high and low
 * heart-rate marks. The first test checks the seek bar range, the mark labels, times and position,
 * and the play, pause, seek and rewind behaviour, while the main looper's clock advances. The
 * second test counts the replay view's draw messages on the main looper to show that starting or
 * loading again while playing does not add a second draw loop.
 */
package com.jalroto.hx.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.*;

import com.jalroto.hx.TestSupport;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.hx.*;
import com.jalroto.hx.util.*;
import com.jalroto.hx.view.EcgNewView;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The ECG replay of a recording not uploaded yet: play, pause, seek and the max/min marks. */
@RunWith(RobolectricTestRunner.class)
public class EcgNewActTest {

    /**
     * Recording start time in milliseconds; the mark times are offsets from it.
     */
    private static final long T = 1_700_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLocalRecordingIsReplayedWithItsMarks() throws Exception {
        // This static value is set before the file is written and before the screen reads it. It
        // stays set for any test that runs later in the same JVM.
        BleConstants.oneSecondFrame = 150;
        String path = ReportJobs.realTimeFile(tmp.newFile("live.ecg")).getPath();
        // time is 30 seconds, which becomes the seek bar's max. The high mark is 15 s after the
        // start and the low mark 3 s after it, with heart rates 115 and 75.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EcgNewAct.class).putExtra("ecgType", 0)
                .putExtra("ec", path).putExtra("local", true).putExtra("startTime", T).putExtra("time", 30)
                .putExtra("hrHighTime", T + 15_000).putExtra("hrLowTime", T + 3_000)
                .putExtra("hrHigh", 115).putExtra("hrLow", 75);
        EcgNewAct act = Robolectric.buildActivity(EcgNewAct.class, intent).setup().get();
        SeekBar seek = act.findViewById(R.id.sb_ecg_progress);
        // The file is read asynchronously, and the seek bar's max is set only when reading is
        // done.
        TestSupport.idleUntil("file read", () -> seek.getMax() == 30);

        // the max mark: 15 s of 30 on the 220 dp axis, after 36 dp
        TextView high = act.findViewById(R.id.btn_high_ecg);
        // The high mark's label ends with its heart rate in brackets.
        assertTrue(high.getText().toString().endsWith("(115)"));
        high.performClick();
        assertEquals(DateUtil.getTimeFormat(T + 15_000, "HH:mm:ss"), ((TextView) act.findViewById(R.id.tv_tag_time)).getText());
        ImageView tag = act.findViewById(R.id.iv_tag);
        // 15 s out of 30 on the 220 dp axis is 110 dp. The tag's left margin is that plus the 36
        // dp offset, each converted to pixels.
        assertEquals(CommonUtil.dip2px(act, 110) + CommonUtil.dip2px(act, 36),
                ((RelativeLayout.LayoutParams) tag.getLayoutParams()).leftMargin);
        act.findViewById(R.id.btn_low_ecg).performClick();
        assertEquals(DateUtil.getTimeFormat(T + 3_000, "HH:mm:ss"), ((TextView) act.findViewById(R.id.tv_tag_time)).getText());

        // playing ticks once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds on the looper clock the progress is 3, so the tick when playback
        // starts is counted along with one per second.
        assertEquals(3, seek.getProgress());
        // pause stops the clock
        ImageView toggle = act.findViewById(R.id.iv_ecg_toggle);
        // Tapping the toggle while playing pauses and shows the play icon. Three more idle seconds
        // leave the progress at 3.
        toggle.performClick();
        assertEquals(R.drawable.play_icon, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, seek.getProgress());
        // seek to 20 s, play on from there
        seek.setProgress(20);
        // setProgress does not call the listener's onStopTrackingTouch, so it is called here to
        // make the screen seek to 20.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // 10 ms after resuming, the progress is already 21, so playback ticks as soon as it
        // resumes.
        assertEquals(21, seek.getProgress());
        // at the end it rewinds and pauses
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten more seconds passes the 30 s end. There the replay sets the progress back to 0 and
        // shows the play icon again.
        assertEquals(R.drawable.play_icon, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(0, seek.getProgress());
    }

    @Test
    public void startingOrLoadingAgainWhilePlayingKeepsOneDrawLoop() throws Exception {
        BleConstants.oneSecondFrame = 150;
        String path = ReportJobs.realTimeFile(tmp.newFile("live.ecg")).getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EcgNewAct.class).putExtra("ecgType", 0)
                .putExtra("ec", path).putExtra("local", true).putExtra("startTime", T).putExtra("time", 30);
        EcgNewAct act = Robolectric.buildActivity(EcgNewAct.class, intent).setup().get();
        SeekBar seek = act.findViewById(R.id.sb_ecg_progress);
        TestSupport.idleUntil("file read", () -> seek.getMax() == 30);
        EcgNewView ecg = act.findViewById(R.id.pv_ecg_path);
        // Playback starts on its own after loading, with exactly one draw loop queued.
        assertEquals(1, drawTicks());
        // start pressed again while it plays
        ecg.startDraw();
        assertEquals(1, drawTicks());
        // the data loaded again while it plays
        ecg.drawOfflineEcg(EcgNewAct.ecgActList);
        // Neither startDraw nor drawOfflineEcg with the screen's static list adds a second loop
        // while one is running.
        assertEquals(1, drawTicks());
    }

    /** The replay view's draw ticks queued on the main looper (its queue's list of messages): each one is a loop that draws. */
    private static int drawTicks() {
        // Walks the main message queue's private linked list through mMessages and next. It counts
        // each message whose target handler's class name starts with EcgNewView's name followed by
        // "$", which covers the view's nested and anonymous classes.
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getTarget() != null && m.getTarget().getClass().getName().startsWith(EcgNewView.class.getName() + "$")) n++;
        }
        return n;
    }
}
