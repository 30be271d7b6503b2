package com.jalroto.amsu_lib_ble2.util;

/**
 * 心电文件滤波: per-sample high-pass (baseline wander, 0.5 Hz) and low-pass (35 Hz) filters for
 * replaying a recording. Initfilter sets the sample rate and clears the state; call it before each
 * file.
 */
public class EcgFilterUtil {

    private static final double LP_CUTOFF_HZ = 35;
    private static final double HP_CUTOFF_HZ = 0.5;

    private static EcgFilterUtil mInstance;

    private int fs = 250;
    private double lpA;
    private double hpB;
    private double lpY;
    private boolean lpStarted;
    private double hpY;
    private double hpLastX;
    private boolean hpStarted;

    public static synchronized EcgFilterUtil getInstance() {
        if (mInstance == null) {
            mInstance = new EcgFilterUtil();
            mInstance.Initfilter(250);
        }
        return mInstance;
    }

    public synchronized void Initfilter(int sampleRate) {
        fs = sampleRate > 0 ? sampleRate : 250;
        lpA = lpCoefficient(fs);
        hpB = hpCoefficient(fs);
        lpStarted = false;
        hpStarted = false;
    }

    /** Low-pass step for a sample rate (EcgFilterUtil_1 shares it). */
    static double lpCoefficient(int fs) {
        return 1 - Math.exp(-2 * Math.PI * Math.min(LP_CUTOFF_HZ, fs / 2.5) / fs);
    }

    /** High-pass decay for a sample rate (EcgFilterUtil_1 shares it). */
    static double hpCoefficient(int fs) {
        double rc = 1 / (2 * Math.PI * HP_CUTOFF_HZ);
        return rc / (rc + 1.0 / fs);
    }

    public synchronized int miniEcgFilterHp(int x) {
        if (!hpStarted) {
            hpStarted = true;
            hpLastX = x;
            hpY = 0;
            return 0;
        }
        hpY = hpB * (hpY + x - hpLastX);
        hpLastX = x;
        return (int) Math.round(hpY);
    }

    public synchronized int miniEcgFilterLp(int x) {
        if (!lpStarted) {
            lpStarted = true;
            lpY = x;
            return x;
        }
        lpY += lpA * (x - lpY);
        return (int) Math.round(lpY);
    }
}
