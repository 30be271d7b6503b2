/*
 * Holds one day's averages, keyed by month and day. createEmpty fills a placeholder day, e.g.
 * createEmpty(3, 15) gives month 3, day 15 with all six averages at 0.
 */
package com.jalroto.hx.entity;

public class StatisticsEntity {

    public int month;//月
    public int day;//日

    public int HR_AVG;//心率平均
    public int arhythmia_times_AVG;//心律失常平均
    public int xlm_AVG;//心率差平均
    public int fatigue_index_AVG;//疲劳指数平均
    public int steps_AVG;//步数平均
    public int shell_temperature_AVG;//壳温平均

    public void createEmpty(int month, int day) {
        this.month = month;
        this.day = day;
        xlm_AVG = 0;
        HR_AVG = 0;
        arhythmia_times_AVG = 0;
        fatigue_index_AVG = 0;
        steps_AVG = 0;
        shell_temperature_AVG = 0;
    }
}
