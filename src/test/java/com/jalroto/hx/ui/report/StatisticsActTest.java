/*
 * Logs in a new user, stores four reports through Reports.add and opens StatisticsAct, whose month
 * and year fragments load the server's aggregation. check waits for a page's pie counts and
 * compares them, then turns its ViewPager to the steps chart, index 3, and back to index 0. Both
 * times it measures the bar chart's left axis by laying the chart out and drawing it. Dates are
 * derived from today so the fixtures fall in the current month and year.
 */
package com.jalroto.hx.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * StatisticsAct: the month and year pages built from the server's aggregation of stored reports.
 * Reports this month score 60, 70 and 80 (one each of lower, same and higher than their mean);
 * another month of this year scores 40, so by month the year has one lower and one higher.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsActTest {

    /**
     * Built once per test in setUp, after the reports are stored.
     */
    private StatisticsAct act;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        String phone = TestSupport.newUser("123456");
        TestSupport.logIn(phone, "123456");
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        List<Integer> days = new ArrayList<>();
        // Picks the first two days that are not today: today the 1st gives the 2nd and 3rd, today
        // the 5th gives the 1st and 2nd, so all three month reports are on different days.
        for (int d = 1; days.size() < 2; d++) if (d != today) days.add(d);
        Reports.add(at(days.get(0), 0), 60, "steps", 1000);
        Reports.add(at(days.get(1), 0), 70, "steps", 2000);
        // Scores 60, 70 and 80 have mean 70, so the month page counts one lower, one same and one
        // higher; today's 5000 steps is the value selected on the month page.
        Reports.add(at(today, 0), 80, "steps", 5000, "fatigueIndex", 33);
        // In January the previous month would be in last year, so February is used instead; either
        // way it scores 40 and keeps the default steps.
        Reports.add(at(1, now.get(Calendar.MONTH) == 0 ? 1 : -1), 40);
        act = Robolectric.buildActivity(StatisticsAct.class).setup().get();
    }

    private static long at(int day, int monthShift) {
        Calendar c = Calendar.getInstance();
        // Setting day 1 before moving the month stops a date like the 31st from rolling into the
        // month after; hour 10 keeps the time clear of midnight.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthShift);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 10);
        return c.getTimeInMillis();
    }

    private View page(Class<?> cls) {
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        // Fails with the fragment's name if that page was never added.
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the pie counts, checks them, then shows the steps page and checks the selected value. */
    private void check(final View root, final String lower, String same, String higher, String steps) {
        // The counts arrive asynchronously, so nothing is compared until the lower count matches.
        TestSupport.idleUntil("pie counts", () -> lower.equals(text(root, R.id.tv_lower)));
        assertEquals(lower, text(root, R.id.tv_lower));
        assertEquals(same, text(root, R.id.tv_same));
        assertEquals(higher, text(root, R.id.tv_higher));
        ViewPager pages = root.findViewById(R.id.viewPager);
        // Index 3 is the steps chart, whose selected value is then checked.
        pages.setCurrentItem(3);
        assertEquals("步数:" + steps, text(root, R.id.tv_select_value));
        // The axis top must exceed the selected steps, or the tallest bar would be cut off.
        assertTrue("the steps axis reaches the bars", axisTop(root) > Float.parseFloat(steps));
        pages.setCurrentItem(0);
        // The first chart's axis tops at exactly 100.
        assertEquals(100f, axisTop(root), 0);
    }

    /** The top of the bar chart's value axis as drawn. */
    private static float axisTop(View root) {
        BarChart chart = root.findViewById(R.id.statistics_view);
        // The chart is given a size and drawn once, so the axis range is what the screen would
        // show.
        chart.layout(0, 0, 480, 320);
        chart.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
        return chart.getAxisLeft().getMax();
    }

    @Test
    public void monthCountsDaysAroundTheirMeanAndShowsTodaysSteps() {
        check(page(StatisticsMonthFrag.class), "较差：1次", "一般：1次", "良好：1次", "5000");
    }

    @Test
    public void yearCountsMonthsAroundTheirMeanAndShowsThisMonthsSteps() {
        // The second tab creates the year fragment; idling the looper lets the transaction finish
        // before the page is looked up.
        act.findViewById(R.id.tab2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // This month's mean score is 70 against 40 for the other month, giving one lower, none
        // same and one higher; the steps are the mean of 1000, 2000 and 5000, 2666.67, shown as
        // 2667.
        check(page(StatisticsYearFrag.class), "较差：1次", "一般：0次", "良好：1次", "2667");
    }

    /** A page whose view is rebuilt (detached and attached again, as from the back stack) has four pages again. */
    @Test
    public void aRebuiltPageKeepsItsFourPages() {
        for (Class<?> cls : new Class<?>[]{StatisticsMonthFrag.class, StatisticsYearFrag.class}) {
            Fragment f = null;
            for (Fragment each : act.getSupportFragmentManager().getFragments()) if (cls.isInstance(each)) f = each;
            // Detaching and attaching again destroys and rebuilds the fragment's view, as a return
            // from the back stack would.
            act.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
            act.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
            View root = f.getView();
            // The rebuilt pager still has all four charts.
            assertEquals(4, ((ViewPager) root.findViewById(R.id.viewPager)).getAdapter().getCount());
            // Its data loads again, as the month and year pages both count one lower.
            TestSupport.idleUntil("pie counts", () -> "较差：1次".equals(text(root, R.id.tv_lower)));
        }
    }

    @Test
    public void checkOpensHistory() {
        // The check link starts StatisticsHistoryAct.
        act.findViewById(R.id.tv_check).performClick();
        assertEquals(StatisticsHistoryAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
