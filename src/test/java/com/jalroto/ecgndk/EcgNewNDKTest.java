/*
 * Runs the native ECG analysis on a recorded trace of 150 samples per second, read from a test
 * resource, and checks the beat and rhythm counters it returns. sampleRecording parses the
 * resource into one double array. Both tests pass that array to EcgNewNDK.getEcgResult with the
 * same gain constant. The second test also builds a partly silenced copy, and checks that a
 * 299-sample length or a zero sample rate gives null instead of a result.
 */
package com.jalroto.ecgndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The arrhythmia analysis over the stand-in device's sample recording (30 s at 150/s). */
public class EcgNewNDKTest {

    private static double[] sampleRecording() throws Exception {
        List<Double> samples = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                EcgNewNDKTest.class.getResourceAsStream("/com/ble/ble/standin_device_data.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Lines starting with # are skipped. Every other line must hold a colon, and only
                // the whitespace-separated numbers after the first colon are kept, so a line
                // without a colon, or an empty line, throws ArrayIndexOutOfBoundsException.
                if (line.startsWith("#")) continue;
                for (String s : line.split(":")[1].trim().split("\\s+")) samples.add(Double.valueOf(s));
            }
        }
        // Unboxed into a primitive array because getEcgResult takes a double[].
        double[] data = new double[samples.size()];
        for (int i = 0; i < data.length; i++) data[i] = samples.get(i);
        return data;
    }

    @Test
    public void countsThePrematureBeatAndTheFastEpisodeOfTheRecording() throws Exception {
        double[] ecg = sampleRecording();

        EcgNewEntity result = EcgNewNDK.getEcgResult(ecg, ecg.length, 150, BleConstants.EXCEPTION_XDT_GAINK);

        // 75/min with one wide premature beat near 6 s, 115/min from 12 s to 22 s
        assertEquals(1, result.RR_Pvc);
        assertEquals(0, result.RR_Apb);
        assertEquals(1, result.RR_Tachycardia);
        assertEquals(0, result.RR_Bradycardia);
        assertEquals(0, result.arrest);
        assertEquals(0, result.vt);
    }

    @Test
    public void slowBeatsAndPausesAreCountedAndShortInputGivesNoResult() throws Exception {
        double[] ecg = sampleRecording();
        // every other second of the 75/min part silenced: pauses over 2 s and a slow rate
        double[] slow = Arrays.copyOf(ecg, 12 * 150);
        // For s = 1, 3, …, 11 the samples from s*150 up to (s+1)*150 are zeroed. In the
        // 1800-sample, 12-second copy that silences seconds 1, 3, 5, 7, 9 and 11, leaving signal
        // only in the six even seconds.
        for (int s = 1; s < 12; s += 2) Arrays.fill(slow, s * 150, (s + 1) * 150, 0);

        EcgNewEntity result = EcgNewNDK.getEcgResult(slow, slow.length, 150, BleConstants.EXCEPTION_XDT_GAINK);

        assertEquals(true, result.arrest > 0);
        // 299 samples at 150 per second is just under 2 s of signal.
        assertNull(EcgNewNDK.getEcgResult(ecg, 299, 150, BleConstants.EXCEPTION_XDT_GAINK));
        assertNull(EcgNewNDK.getEcgResult(ecg, ecg.length, 0, BleConstants.EXCEPTION_XDT_GAINK));
    }
}
