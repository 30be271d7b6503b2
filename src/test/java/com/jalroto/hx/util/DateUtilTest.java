package com.jalroto.hx.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** The duration texts that the reports show, formatted through the app's own string resources. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void secondsSplitIntoHoursMinutesAndSecondsThroughResources() {
        assertEquals("1小时2分5秒", DateUtil.secToTime(context, 3725));
        assertEquals("0小时0分0秒", DateUtil.secToTime(context, -3));
        assertEquals("0:1:5", DateUtil.getRealTime(context, 65));
        assertEquals("99:59:59", DateUtil.getRealTime(context, 360000));
        assertEquals("1小时2分5秒", DateUtil.getHourBySS(context, 3725.5f));
    }

    @Test
    public void plainConversionsRoundAndPadAsTheChartsExpect() {
        assertEquals("0:1:5", DateUtil.secToTime(65));
        assertEquals("07", DateUtil.unitFormat(7));
        assertEquals("1.5小时", DateUtil.getHourByMin(90));
        assertEquals(29, DateUtil.getPercentNum(0.29f));
        assertEquals(300, DateUtil.forwardNum(237));
        assertEquals(103, DateUtil.forwardNum(103));
        assertEquals("4", DateUtil.getQuater(11));
        assertEquals("", DateUtil.getQuater(0));
    }

    @Test
    public void aPickedBirthdayFormatsBackToTheSameDayWestOfChina() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            assertEquals("1988-02-29", UserUtil.formatBirthday(DateUtil.strToTime("1988-02-29")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
