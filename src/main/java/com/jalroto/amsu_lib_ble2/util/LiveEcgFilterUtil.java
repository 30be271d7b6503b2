package com.jalroto.amsu_lib_ble2.util;

/**
 * 实时心电滤波: the replay's low-pass (muscle noise, 35 Hz) and high-pass (baseline wander,
 * 0.5 Hz) filters for the live stream. The sample rate comes with every sample; the filters keep
 * their state between calls, so samples must arrive in order.
 */
public class LiveEcgFilterUtil {

    private static LiveEcgFilterUtil mInstance;

    private final EcgFilterUtil filter = new EcgFilterUtil();

    public static synchronized LiveEcgFilterUtil getInstance() {
        if (mInstance == null) {
            mInstance = new LiveEcgFilterUtil();
        }
        return mInstance;
    }

    public synchronized int miniEcgFilterLp(int fs, int x) {
        filter.setRate(fs);
        return filter.miniEcgFilterLp(x);
    }

    public synchronized int miniEcgFilterHp(int fs, int x) {
        filter.setRate(fs);
        return filter.miniEcgFilterHp(x);
    }
}
