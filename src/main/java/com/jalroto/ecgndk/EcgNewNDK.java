package com.jalroto.ecgndk;

import java.util.ArrayList;
import java.util.List;

/**
 * 心电分析: arrhythmia events in an ECG recording, computed in Java.
 * <p>
 * Beats are found with a derivative / squaring / moving-window detector (Pan-Tompkins style), then
 * classified from their RR intervals and QRS width:
 * <ul>
 * <li>premature beat: RR under 80 % of the recent normal RR and followed by a longer (compensating)
 * RR; a wide QRS (over 120 ms, or over 1.5 times the recording's usual width) makes it ventricular
 * (RR_Pvc), otherwise atrial (RR_Apb);</li>
 * <li>vt: a run of 3 or more ventricular premature beats faster than 100/min (one per run);</li>
 * <li>arrest: an RR interval over 2 s;</li>
 * <li>RR_Tachycardia / RR_Bradycardia: episodes where 8 consecutive normal beats average over
 * 100/min or under 60/min (one per episode).</li>
 * </ul>
 */
public class EcgNewNDK {

    private static final double PREMATURE_RATIO = 0.8;
    private static final double WIDE_QRS_S = 0.12;
    private static final double WIDE_QRS_RATIO = 1.5;
    private static final double PAUSE_RATIO = 1.2;
    private static final double ARREST_S = 2.0;
    private static final int EPISODE_BEATS = 8;

    /**
     * @param ecg        samples (raw device values)
     * @param length     number of samples of ecg to use
     * @param sampleRate samples per second
     * @param gain       sample value of 1 mV (amplitude thresholds scale with it)
     * @return the counts, or null when the rate is unusable or there is under 2 s of signal
     */
    public static EcgNewEntity getEcgResult(double[] ecg, int length, int sampleRate, int gain) {
        if (ecg == null || sampleRate <= 0) {
            return null;
        }
        int n = Math.min(length, ecg.length);
        if (n < 2 * sampleRate) {
            return null;
        }
        double mv = gain > 0 ? gain : 1000;
        double[] x = removeBaseline(ecg, n, sampleRate);
        List<int[]> beats = detectBeats(x, sampleRate, mv);
        return classify(beats, sampleRate);
    }

    /** Subtracts a 0.6 s moving average. */
    private static double[] removeBaseline(double[] ecg, int n, int fs) {
        int half = Math.max(1, (int) (0.3 * fs));
        double[] out = new double[n];
        double sum = 0;
        int lo = 0, hi = -1;
        for (int i = 0; i < n; i++) {
            int wantLo = Math.max(0, i - half), wantHi = Math.min(n - 1, i + half);
            while (hi < wantHi) sum += ecg[++hi];
            while (lo < wantLo) sum -= ecg[lo++];
            out[i] = ecg[i] - sum / (hi - lo + 1);
        }
        return out;
    }

    /** Each beat: {R index, QRS width in samples}. */
    private static List<int[]> detectBeats(double[] x, int fs, double mv) {
        int n = x.length;
        double[] e = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double d = x[i + 1] - x[i - 1];
            e[i] = d * d;
        }
        int win = Math.max(1, (int) (0.15 * fs));
        double[] integ = new double[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += e[i];
            if (i >= win) sum -= e[i - win];
            integ[i] = sum / win;
        }
        double[] sorted = integ.clone();
        java.util.Arrays.sort(sorted);
        double threshold = 0.3 * sorted[(int) (0.98 * (n - 1))];
        double minAmp = 0.15 * mv;
        int refractory = (int) (0.25 * fs);
        List<int[]> beats = new ArrayList<>();
        int i = 0;
        while (i < n) {
            if (integ[i] <= threshold || threshold <= 0) {
                i++;
                continue;
            }
            int start = i;
            while (i < n && integ[i] > threshold) i++;
            int from = Math.max(0, start - win), to = Math.min(n - 1, i);
            int r = from;
            for (int j = from; j <= to; j++) {
                if (Math.abs(x[j]) > Math.abs(x[r])) r = j;
            }
            if (Math.abs(x[r]) < minAmp) continue;
            if (!beats.isEmpty() && r - beats.get(beats.size() - 1)[0] < refractory) {
                int[] last = beats.get(beats.size() - 1);
                if (Math.abs(x[r]) > Math.abs(x[last[0]])) {
                    last[0] = r;
                    last[1] = qrsWidth(x, r, fs);
                }
                continue;
            }
            beats.add(new int[]{r, qrsWidth(x, r, fs)});
        }
        return beats;
    }

    /** Samples around the R peak where the signal stays above 30 % of its amplitude. */
    private static int qrsWidth(double[] x, int r, int fs) {
        double level = 0.3 * Math.abs(x[r]);
        int limit = (int) (0.2 * fs);
        int a = r, b = r;
        while (a > 0 && r - a < limit && Math.abs(x[a - 1]) > level) a--;
        while (b < x.length - 1 && b - r < limit && Math.abs(x[b + 1]) > level) b++;
        return b - a + 1;
    }

    private static EcgNewEntity classify(List<int[]> beats, int fs) {
        EcgNewEntity entity = new EcgNewEntity();
        double usualWidth = medianWidth(beats) / (double) fs;
        List<Double> normalRr = new ArrayList<>();
        int pvcRun = 0;
        boolean runCounted = false;
        boolean inTachy = false, inBrady = false;
        for (int k = 1; k < beats.size(); k++) {
            double rr = (beats.get(k)[0] - beats.get(k - 1)[0]) / (double) fs;
            double nextRr = k + 1 < beats.size() ? (beats.get(k + 1)[0] - beats.get(k)[0]) / (double) fs : Double.MAX_VALUE;
            double width = beats.get(k)[1] / (double) fs;
            if (rr > ARREST_S) {
                entity.arrest++;
            }
            double ref = mean(normalRr);
            boolean premature = normalRr.size() >= 3 && rr < PREMATURE_RATIO * ref && nextRr > PAUSE_RATIO * rr;
            boolean wide = width > WIDE_QRS_S || width > WIDE_QRS_RATIO * usualWidth;
            if (premature && wide) {
                entity.RR_Pvc++;
                pvcRun++;
                if (pvcRun >= 3 && !runCounted && 60 / rr > 100) {
                    entity.vt++;
                    runCounted = true;
                }
            } else {
                pvcRun = 0;
                runCounted = false;
                if (premature) {
                    entity.RR_Apb++;
                }
            }
            if (premature) {
                continue;
            }
            normalRr.add(rr);
            if (normalRr.size() > EPISODE_BEATS) {
                normalRr.remove(0);
            }
            if (rr <= ARREST_S && normalRr.size() == EPISODE_BEATS) {
                double hr = 60 / mean(normalRr);
                if (hr > 100) {
                    if (!inTachy) entity.RR_Tachycardia++;
                    inTachy = true;
                } else {
                    inTachy = false;
                }
                if (hr < 60) {
                    if (!inBrady) entity.RR_Bradycardia++;
                    inBrady = true;
                } else {
                    inBrady = false;
                }
            }
        }
        return entity;
    }

    private static int medianWidth(List<int[]> beats) {
        if (beats.isEmpty()) return 0;
        int[] widths = new int[beats.size()];
        for (int i = 0; i < widths.length; i++) widths[i] = beats.get(i)[1];
        java.util.Arrays.sort(widths);
        return widths[widths.length / 2];
    }

    private static double mean(List<Double> values) {
        if (values.isEmpty()) return 0;
        double s = 0;
        for (double v : values) s += v;
        return s / values.size();
    }
}
