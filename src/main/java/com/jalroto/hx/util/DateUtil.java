/*
 * Formatting helpers for durations, dates and chart values. Second counts become hour, minute and
 * second text, either through resource templates or with plain colons. Epoch-millisecond stamps
 * become date text through SimpleDateFormat with Locale.CHINA in the device's default time zone.
 * Smaller methods round values, scale them to percents, pad digits or step up a chart maximum.
 * Each call creates its own formatter, and no state is kept between calls.
 */
package com.jalroto.hx.util;

import android.content.Context;
import android.util.Log;

import com.jalroto.hx.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * 根据日期获取这个月的天数
     * @param curentTime
     * @return
     */
    public static int getDaysOfMonth(Date curentTime) {
        // Uses the default Calendar for the current zone and locale and reads the month's actual
        // length, so February gives 28 or 29 depending on the year.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curentTime);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 把秒转换成时间，单位“小时:分:秒”
     *
     * @param sec 秒
     * @return 字符串表示
     */
    public static String getHourBySS(Context context, float sec) {
        // Hours come from flooring total minutes / 60, while minutes and seconds are float
        // remainders cast to int: 3725 gives 62.08 minutes, so 1 hour, 2 minutes and 5 seconds.
        // The values are passed to the template unpadded.
        float minuteUnits = sec / 60;
        int hourUnit = (int) (Math.floor(minuteUnits / 60));
        int minuteValue = (int) (minuteUnits % 60);
        int timeUnit = (int) (sec % 60);
        return context.getString(R.string.index_hour_label, String.valueOf(hourUnit), String.valueOf(minuteValue), String.valueOf(timeUnit));
    }

    /**
     * 把秒转换成时间，单位“小时:分:秒”
     *
     * @param sec 秒
     * @return 字符串表示
     */
    public static String secToTime(Context context, int sec) {
        String time = "";
        // Zero or negative seconds give 0, 0 and 0 through the same template.
        if (sec <= 0) {
            time = context.getString(R.string.index_hour_label, String.valueOf(0), String.valueOf(0), String.valueOf(0));
        } else {
            int min = sec / 60;
            if (min < 60) {
                int surplusSec = sec % 60;
                time = context.getString(R.string.index_hour_label, String.valueOf(0), String.valueOf(min), String.valueOf(surplusSec));
            } else {
                // 7384 seconds gives 123 minutes, then 2 hours, 3 minutes and 7384 - 7200 - 180 =
                // 4 seconds. From 360000 seconds on, where hours would exceed 99, the fixed text
                // 99:59:59 is returned without the resource template.
                int hour = min / 60;
                if (hour > 99) {
                    return "99:59:59";
                }
                min = min % 60;
                int surplusSec = sec - hour * 3600 - min * 60;
                time = context.getString(R.string.index_hour_label, String.valueOf(hour), String.valueOf(min), String.valueOf(surplusSec));
            }
        }
        return time;
    }

    /**
     * 把秒转换成时间，单位“小时:分:秒”
     *
     * @param sec 秒
     * @return 字符串表示
     */
    public static String getRealTime(Context context, int sec) {
        String time = "";
        if (sec <= 0) {
            time = context.getString(R.string.index_hour_label2, String.valueOf(0), String.valueOf(0), String.valueOf(0));
        } else {
            // Same arithmetic and 99-hour cap as secToTime(Context, int), but formatted with
            // index_hour_label2; the capped result still skips the template.
            int min = sec / 60;
            if (min < 60) {
                int surplusSec = sec % 60;
                time = context.getString(R.string.index_hour_label2, String.valueOf(0), String.valueOf(min), String.valueOf(surplusSec));
            } else {
                int hour = min / 60;
                if (hour > 99) {
                    return "99:59:59";
                }
                min = min % 60;
                int surplusSec = sec - hour * 3600 - min * 60;
                time = context.getString(R.string.index_hour_label2, String.valueOf(hour), String.valueOf(min), String.valueOf(surplusSec));
            }
        }
        return time;
    }

    /**
     * 把秒转换成时间，单位“小时:分:秒”
     *
     * @param sec 秒
     * @return 字符串表示
     */
    public static String secToTime(int sec) {
        String time = "";
        if (sec <= 0) {
            // Plain-text variant with no padding: 65 gives 0:1:5 and 3661 gives 1:1:1, because
            // unitFormat is not applied here.
            time = 0 + ":" + 0 + ":" + 0;
        } else {
            int min = sec / 60;
            if (min < 60) {
                time = "0:" + min + ":" + sec % 60;
            } else {
                int hour = min / 60;
                if (hour > 99) {
                    return "99:59:59";
                }
                min = min % 60;
                time = hour + ":" + min + ":" + (sec - hour * 3600 - min * 60);
            }
        }
        return time;
    }

    /**
     * 0~9 前面补零
     * @param i
     * @return
     */
    public static String unitFormat(int i) {
        String retStr;
        // Only 0 to 9 get a leading zero; negatives and values of 10 or more are returned as they
        // are, so -3 stays -3.
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else retStr = "" + i;
        return retStr;
    }

    /**
     * 时间格式化将分钟转换为小时
     * @param minValue
     * @return
     */
    public static String getHourByMin(float minValue){
        float hourValue = minValue / 60f;
        // Divides by 60 and rounds to one place through setUnitsFloatValue: 90 gives 1.5小时, 100
        // gives 1.7小时 from 1.6666666, and 120 gives 2.0小时.
        float setValue = setUnitsFloatValue(hourValue, 1);
        return "" + setValue + "小时";
    }

    /**
     * 单位数据转成保留一位小数处理
     * @param value
     * @return
     */
    public static String getUnitsNum(float value){
        // DecimalFormat rounds half-even by default and uses the default locale's decimal
        // separator, so 2.25 gives 2.2 rather than 2.3.
        DecimalFormat df = new DecimalFormat("0.0");
        String num = df.format(value);
        return num;
    }

    /**
     * 数据截取小数点
     * @param value
     * @param decimals
     * @return
     */
    public static float setUnitsFloatValue(float value, int decimals){
        // Float.toString gives the shortest decimal that maps back to the same float, so rounding
        // works on the printed digits: 1.005f becomes 1.01 at two places, where
        // DataUtil.getFloatValue gives 1.0.
        BigDecimal decimal = new BigDecimal(Float.toString(value));
        //四舍五入
        decimal = decimal.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        float setValue = decimal.floatValue();
        return setValue;
    }

    /**
     * 乘以100后四舍五入取整
     * @param value
     * @return
     */
    public static int getPercentNum(float value){
        // Multiplies in BigDecimal on the printed digits, then Math.round rounds half toward
        // positive infinity: 0.125 gives 12.5 and then 13, while -0.125 gives -12.5 and then -12.
        BigDecimal b1 = new BigDecimal(Float.toString(value));
        BigDecimal b2 = new BigDecimal(Float.toString(100));
        float unitValue = b1.multiply(b2).floatValue();

        return Math.round(unitValue);
    }

    /**
     * 乘以100后向下取整
     * @param value
     * @return
     */
    public static int getPercentNumFloor(float value){
        int unitValue = 0;
        try{
            // Plain float multiplication followed by a floor, so negatives move away from zero:
            // -0.123 gives -12.3 and then -13, while 0.999 gives 99.
            float newValue = value * 100;
            unitValue = (int)(Math.floor(newValue));
        }catch (Exception e){
            e.printStackTrace();
        }

        return unitValue;
    }

    /**
     * 计算前进值
     * @param yMax
     * @return
     */
    public static int forwardNum(int yMax){
        int moduVale;
        int remainderVale;
        int forwardNum;
        // Above 100, the value rounds up to the next hundred only when value % 100 is more than 5;
        // otherwise it is returned unchanged. So 237 gives 300, 106 gives 200 and 203 stays 203.
        // Exactly 100 falls to the tens branch and stays 100.
        if(yMax > 100){
            forwardNum = 100;
            moduVale = yMax % 100;
            remainderVale = yMax / 100;
            if(moduVale > 5){
                remainderVale += 1;
                yMax = remainderVale * forwardNum;
            }
        }else if(yMax > 10){
            // From 11 to 100 the same rule works in tens: 47 gives 50 and 43 stays 43. Values of
            // 10 and below pass through unchanged.
            forwardNum = 10;
            moduVale = yMax % 10;
            remainderVale = yMax / 10;
            if(moduVale > 5){
                remainderVale += 1;
                yMax = remainderVale * forwardNum;
            }
        }

        return yMax;
    }


    /**
     * 根据毫秒数值 按指定格式返回时间字符串
     * @param timeStamp
     * @param mode
     * @return
     */
    public static String getTimeFormat(long timeStamp, String mode){
        String time = "";
        // Stamps of zero or less give an empty string; mode must be a valid SimpleDateFormat
        // pattern, or the constructor throws IllegalArgumentException.
        if(timeStamp > 0){
            SimpleDateFormat mmFormat = new SimpleDateFormat(mode, Locale.CHINA);
            Date backDate = new Date(timeStamp);
            time = mmFormat.format(backDate);
        }
        return time;
    }

    public static String timeFormartHHMM (long timeStamp){
        SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        // SimpleDateFormat.format(Object) reads the long as epoch milliseconds. With no guard
        // here, 0 formats as the epoch in the default zone, and the same holds for the two methods
        // below.
        String startDateStr = mFormat.format(timeStamp);
        return startDateStr;
    }

    public static String timeFormartYMD (long timeStamp){
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        String startDateStr = mFormat.format(timeStamp);
        return startDateStr;
    }

    public static String timeFormartYMDHHmm (long timeStamp){
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
        String startDateStr = mFormat.format(timeStamp);
        return startDateStr;
    }

    /**
     * 根据毫秒数值 返回年-月-日 时:分:秒时间形式
     * @param timeStamp
     * @return
     */
    public static String timeFormartHR(long timeStamp){
        String time = "";
        // Zero or negative stamps give an empty string instead of the epoch.
        if(timeStamp > 0){
            SimpleDateFormat mmFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date backDate = new Date(timeStamp);
            time = mmFormat.format(backDate);
        }
        return time;
    }

    public static String timeToStr(long standingTime){
        String day = "";
        try {
            if (standingTime > 0) {
                SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // The long is read as epoch milliseconds; the catch only logs, so a failure leaves
                // the result empty.
                day = dFormat.format(standingTime);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return day;
    }

    /**
     * 格式化Date
     * @param dateStr
     * @return
     */
    public static long strToTime(String dateStr){
        // Parses in the device's default zone, as the formatters here format. Null or unparsable
        // text returns 0.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);

        try{
            // The parser is lenient by default, so out-of-range fields roll over instead of
            // failing, and text after the date is ignored. The result is midnight at the start of
            // that day.
            return df.parse(dateStr).getTime();
        }catch (Exception e){
            e.printStackTrace();
            Log.e("DateUtil","strToTime:"+e.toString());
        }
        return 0;
    }

    public static String getStaticSelect(long timestamp){
        SimpleDateFormat formatter ;
        String sd = "";
        try {
            // Stamps of zero or less return an empty string; the pattern puts dots between the
            // date parts and uses a 24-hour clock.
            if(timestamp > 0){
                formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA);
                sd = formatter.format(timestamp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return sd;
    }

    /**
     * 判断当前月份的季度
     * @param month
     * @return
     */
    public static String getQuater(int month){
        String q = "";
        // Expects months numbered 1 to 12. Anything else returns an empty string, including a
        // 0-based Calendar.MONTH value of 0.
        if(month <= 3 && month >= 1){
            q = "1";
        }else if(month <= 6 && month >= 4){
            q = "2";
        }else if( month <= 9 && month >= 7){
            q = "3";
        }else if(month <= 12 && month >= 10){
            q = "4";
        }

        return q;
    }
}
