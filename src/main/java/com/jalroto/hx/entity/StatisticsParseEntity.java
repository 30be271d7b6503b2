package com.jalroto.hx.entity;

/**
 * Max and average pairs for heart rate, xlm, arrhythmia and fatigue, as plain ints.
 */
public class StatisticsParseEntity {

    public int maxHR;//最大心率
    public int avgXlm;//平均心率差
    public int maxXin;//最大心律失常
    public int avgHR;//平均心率
    public int maxXlm;//最大心率差
    public int avgXin;//平均心律失常
    public int avgPL;//平均疲劳
    public int maxPL;//最大疲劳值
}
