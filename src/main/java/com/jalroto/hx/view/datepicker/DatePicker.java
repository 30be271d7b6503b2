/*
 * A Dialog with year, month and day PickerViews, shown full width at the bottom of the screen. The
 * setters only store options and show builds the view tree, so colours, weight, padding and the
 * reset choice take effect at the next show. The three selected fields are shared state: each fill
 * method rebuilds its column from the range and the selection before it, clamps its own field into
 * that list and selects it, so the fills must run year, month, day. Releasing a wheel updates its
 * field and refills the columns after it, and confirm returns the year plus a two-digit month and
 * day.
 */
package com.jalroto.hx.view.datepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 年月日滚轮选择框，从屏幕底部弹出。月、日为两位数字（如 "01"）。
 */
public class DatePicker {

    private final Activity activity;
    private final Dialog dialog;
    private int textColor = 0xFF333333;
    private int labelTextColor = 0xFF333333;
    private int cancelTextColor = 0xFF666666;
    private int submitTextColor = 0xFF333333;
    private boolean useWeight;
    private int topPadding;
    private boolean resetWhileWheel = true;
    private CharSequence titleText = "";

    /**
     * By default the range starts at year 1900, month 1, day 1 and ends on the day the picker is
     * created, and that day is also the selection.
     */
    private int startYear = 1900, startMonth = 1, startDay = 1;
    private int endYear, endMonth, endDay;
    private int selectedYear, selectedMonth, selectedDay;

    private final List<String> years = new ArrayList<>();
    private final List<String> months = new ArrayList<>();
    private final List<String> days = new ArrayList<>();

    private PickerView yearView, monthView, dayView;
    private TextView titleView;
    private OnYearMonthDayPickListener onDatePickListener;
    private OnWheelListener onWheelListener;

    public DatePicker(Activity activity) {
        this.activity = activity;
        this.dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Calendar c = Calendar.getInstance();
        endYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives months 1 to 12.
        endMonth = c.get(Calendar.MONTH) + 1;
        endDay = c.get(Calendar.DAY_OF_MONTH);
        selectedYear = endYear;
        selectedMonth = endMonth;
        selectedDay = endDay;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setLabelTextColor(int labelTextColor) {
        this.labelTextColor = labelTextColor;
    }

    public void setCancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
    }

    public void setSubmitTextColor(int submitTextColor) {
        this.submitTextColor = submitTextColor;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void setUseWeight(boolean useWeight) {
        this.useWeight = useWeight;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    public void setRangeStart(int year, int month, int day) {
        startYear = year;
        startMonth = month;
        startDay = day;
    }

    public void setRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
        endDay = day;
    }

    /**
     * Stored as given; the fill methods clamp it into the range when the dialog is built.
     */
    public void setSelectedItem(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
    }

    /** 滚动年/月时是否把后面的列重置到第一项 */
    public void setResetWhileWheel(boolean resetWhileWheel) {
        this.resetWhileWheel = resetWhileWheel;
    }

    /**
     * Before show there is no title view yet, so the text is kept and used when buildContent runs.
     */
    public void setTitleText(CharSequence titleText) {
        this.titleText = titleText;
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.onDatePickListener = listener;
    }

    public void setOnWheelListener(OnWheelListener listener) {
        this.onWheelListener = listener;
    }

    public String getSelectedYear() {
        return String.valueOf(selectedYear);
    }

    public String getSelectedMonth() {
        return twoDigits(selectedMonth);
    }

    public String getSelectedDay() {
        return twoDigits(selectedDay);
    }

    private static String twoDigits(int value) {
        // Pads to two digits, so 3 becomes "03"; a fixed locale keeps the digits the same whatever
        // the device's default locale is.
        return String.format(Locale.CHINA, "%02d", value);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Months are cut at startMonth only in the start year: with a start of 2020/3 and 2020
     * selected, the months run 3 to 12.
     */
    private int minMonth() {
        return selectedYear == startYear ? startMonth : 1;
    }

    private int maxMonth() {
        return selectedYear == endYear ? endMonth : 12;
    }

    private int minDay() {
        // Days are cut at startDay only when both the start year and the start month are selected.
        return selectedYear == startYear && selectedMonth == startMonth ? startDay : 1;
    }

    private int maxDay() {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time so only the set year, month and day 1 count.
        // getActualMaximum then gives the month's length, such as 29 for February in a leap year.
        c.clear();
        c.set(selectedYear, selectedMonth - 1, 1);
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // In the end year and month the list stops at endDay: min(31, 15) = 15.
        return selectedYear == endYear && selectedMonth == endMonth ? Math.min(max, endDay) : max;
    }

    private void fillYears() {
        years.clear();
        for (int y = startYear; y <= endYear; y++) {
            years.add(String.valueOf(y));
        }
        // The index is the year minus startYear, so the selection is clamped into the range first.
        selectedYear = clamp(selectedYear, startYear, endYear);
        yearView.setData(years);
        yearView.setSelected(selectedYear - startYear);
    }

    private void fillMonths() {
        months.clear();
        int min = minMonth();
        for (int m = min; m <= maxMonth(); m++) {
            months.add(twoDigits(m));
        }
        // The month is clamped to the new range before the index is taken: with min 3, month 5 is
        // index 2, and month 1 becomes 3 at index 0.
        selectedMonth = clamp(selectedMonth, min, maxMonth());
        monthView.setData(months);
        monthView.setSelected(selectedMonth - min);
    }

    private void fillDays() {
        days.clear();
        int min = minDay();
        for (int d = min; d <= maxDay(); d++) {
            days.add(twoDigits(d));
        }
        // A day past the new month's end is pulled back, so 31 becomes 30 after moving to a 30-day
        // month.
        selectedDay = clamp(selectedDay, min, maxDay());
        dayView.setData(days);
        dayView.setSelected(selectedDay - min);
    }

    private TextView makeText(CharSequence text, int color, float sp) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private LinearLayout.LayoutParams columnParams() {
        // Builds a new LayoutParams for each column. With weight on, the three wheels share the
        // width equally; otherwise each wraps its content.
        return useWeight ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View buildContent() {
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(pad, pad / 2, pad, pad / 2);
        TextView cancel = makeText(activity.getString(R.string.bottom_select_cancel), cancelTextColor, 15);
        titleView = makeText(titleText, textColor, 16);
        TextView submit = makeText(activity.getString(R.string.bottom_select_confirm), submitTextColor, 15);
        top.addView(cancel);
        // Weight 1 with zero width gives the title all the space between cancel and confirm.
        top.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(submit);
        root.addView(top);

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        wheels.setPadding(pad, topPadding, pad, pad);
        yearView = new PickerView(activity);
        monthView = new PickerView(activity);
        dayView = new PickerView(activity);
        PickerView[] views = {yearView, monthView, dayView};
        int[] labels = {R.string.date_picker_year, R.string.date_picker_month, R.string.date_picker_day};
        for (int i = 0; i < views.length; i++) {
            // The centre row uses textColor, and the other rows use a fixed grey.
            views[i].setTextColor(textColor, 0xFFAAAAAA);
            wheels.addView(views[i], columnParams());
            wheels.addView(makeText(activity.getString(labels[i]), labelTextColor, 15));
        }
        root.addView(wheels);

        // Years, then months, then days: each fill reads the selection that the one before it has
        // just clamped.
        fillYears();
        fillMonths();
        fillDays();
        yearView.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(int index, String text) {
                selectedYear = Integer.parseInt(text);
                // With reset on, month and day go to 1, and fillMonths and fillDays then raise
                // them to the range's first values, such as startMonth and startDay in the start
                // year.
                if (resetWhileWheel) {
                    selectedMonth = 1;
                    selectedDay = 1;
                }
                fillMonths();
                fillDays();
                if (onWheelListener != null) {
                    onWheelListener.onYearWheeled(index, text);
                }
            }
        });
        monthView.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(int index, String text) {
                // parseInt reads the two-digit text, so "05" gives 5.
                selectedMonth = Integer.parseInt(text);
                if (resetWhileWheel) {
                    selectedDay = 1;
                }
                // Only the day column depends on the month, so the year list is left alone.
                fillDays();
                if (onWheelListener != null) {
                    onWheelListener.onMonthWheeled(index, text);
                }
            }
        });
        dayView.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(int index, String text) {
                // No column depends on the day, so nothing is refilled.
                selectedDay = Integer.parseInt(text);
                if (onWheelListener != null) {
                    onWheelListener.onDayWheeled(index, text);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback; the values come from the getters,
                // with month and day padded to two digits.
                dialog.dismiss();
                if (onDatePickListener != null) {
                    onDatePickListener.onDatePicked(getSelectedYear(), getSelectedMonth(), getSelectedDay());
                }
            }
        });
        return root;
    }

    public void show() {
        // The content is rebuilt on every show, with new PickerViews filled from the current
        // selection.
        dialog.setContentView(buildContent());
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams p = window.getAttributes();
            // Width and bottom gravity are set on the shown window's attributes so the dialog
            // spans the screen at its foot.
            p.width = activity.getResources().getDisplayMetrics().widthPixels;
            window.setAttributes(p);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    public interface OnWheelListener {
        void onYearWheeled(int index, String year);

        void onMonthWheeled(int index, String month);

        void onDayWheeled(int index, String day);
    }
}
