package com.jalroto.amsu_lib_ble2.util;

/**
 * 实时心电滤波: per-sample low-pass (muscle noise, 35 Hz) and high-pass (baseline wander,
 * 0.5 Hz) filters for the live stream. The sample rate comes with every sample; the filters keep
 * their state between calls, so samples must arrive in order.
 */
public class EcgFilterUtil_1 {

    private static EcgFilterUtil_1 mInstance;

    private int coefficientsFs;
    private double lpA;
    private double hpB;
    private double lpY;
    private boolean lpStarted;
    private double hpY;
    private double hpLastX;
    private boolean hpStarted;

    public static synchronized EcgFilterUtil_1 getInstance() {
        if (mInstance == null) {
            mInstance = new EcgFilterUtil_1();
        }
        return mInstance;
    }

    public synchronized int miniEcgFilterLp(int fs, int x) {
        if (!lpStarted || fs <= 0) {
            lpStarted = true;
            lpY = x;
            return x;
        }
        coefficients(fs);
        lpY += lpA * (x - lpY);
        return (int) Math.round(lpY);
    }

    public synchronized int miniEcgFilterHp(int fs, int x) {
        if (!hpStarted || fs <= 0) {
            hpStarted = true;
            hpLastX = x;
            hpY = 0;
            return 0;
        }
        coefficients(fs);
        hpY = hpB * (hpY + x - hpLastX);
        hpLastX = x;
        return (int) Math.round(hpY);
    }

    /** The filters' coefficients, worked out again only when the sample rate changes. */
    private void coefficients(int fs) {
        if (fs != coefficientsFs) {
            lpA = EcgFilterUtil.lpCoefficient(fs);
            hpB = EcgFilterUtil.hpCoefficient(fs);
            coefficientsFs = fs;
        }
    }
}
