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

    private int fs;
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
        setRate(sampleRate > 0 ? sampleRate : 250);
        lpStarted = false;
        hpStarted = false;
    }

    /**
     * Sets the sample rate and keeps the filters' state; the coefficients are worked out again
     * only when the rate changes. At a rate of 0 or less each filter passes its sample through
     * and starts again from it (LiveEcgFilterUtil follows the live rate with this).
     */
    synchronized void setRate(int sampleRate) {
        if (sampleRate != fs) {
            fs = sampleRate;
            if (fs > 0) {
                lpA = 1 - Math.exp(-2 * Math.PI * Math.min(LP_CUTOFF_HZ, fs / 2.5) / fs);
                double rc = 1 / (2 * Math.PI * HP_CUTOFF_HZ);
                hpB = rc / (rc + 1.0 / fs);
            }
        }
    }

    public synchronized int miniEcgFilterHp(int x) {
        if (!hpStarted || fs <= 0) {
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
        if (!lpStarted || fs <= 0) {
            lpStarted = true;
            lpY = x;
            return x;
        }
        lpY += lpA * (x - lpY);
        return (int) Math.round(lpY);
    }
}
