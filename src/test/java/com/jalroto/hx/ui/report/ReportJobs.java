package com.jalroto.hx.ui.report;

import com.jalroto.hx.TestSupport;
import com.jalroto.hx.request.*;

import org.json.*;

import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;


/** Sport records read back through the app's own client (its session), and the device's ECG files. */
public final class ReportJobs {

    private ReportJobs() {
    }

    /** GET through OkHttpManager (its session); the payload of an OK reply. */
    public static Object get(String url, Map<String, Object> params) throws Exception {
        return TestSupport.call("GET", url, params).get("errDesc");
    }

    /** The sport record with this timestamp, once the server holds it (the screens post it asynchronously). */
    public static JSONObject awaitRecord(long timestamp) throws Exception {
        Map<String, Object> page = new HashMap<>();
        page.put("page", "1");
        page.put("recordNumber", "10");
        int[] id = {0};
        TestSupport.idleUntil("record at " + timestamp, () -> {
            JSONArray list = (JSONArray) get(HttpConstants.SPORT_LIST_URL, page);
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getLong("timestamp") == timestamp) id[0] = list.getJSONObject(i).getInt("id");
            }
            return id[0] > 0;
        });
        return sport(id[0]);
    }

    public static JSONObject sport(int id) throws Exception {
        return ((JSONObject) get(HttpConstants.SPORT_COMMON_URL + id, new HashMap<String, Object>())).getJSONObject("sport");
    }

    /** The stand-in device's recording (30 s: 75/min, one premature beat near 6 s, 115/min from 12 s to 22 s). */
    public static List<int[]> deviceSeconds() throws IOException {
        List<int[]> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ReportJobs.class.getResourceAsStream("/com/ble/ble/standin_device_data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                String[] head = line.split(":")[0].trim().split("\\s+");
                String[] ecg = line.split(":")[1].trim().split("\\s+");
                int[] v = new int[8 + ecg.length]; // hr steps breathe sdnn pnn50 rmssd signal temp, then 150 samples
                for (int i = 0; i < 8; i++) v[i] = Integer.parseInt(head[i]);
                for (int i = 0; i < ecg.length; i++) v[8 + i] = Integer.parseInt(ecg[i]);
                lines.add(v);
            }
        }
        return lines;
    }

    /** The recording as the phone writes it live: the file head (150/s), then two-byte samples. */
    public static File realTimeFile(File file) throws IOException {
        FileWriteHelper writer = FileWriteHelper.getFileWriteHelper();
        writer.startRecordingToFile(file.getPath(), null, true);
        for (int[] second : deviceSeconds()) writer.writeEcgDataToFile(java.util.Arrays.copyOfRange(second, 8, second.length));
        writer.stopRecordingToFileAndGetEcgFileName();
        return file;
    }

    /** The recording as the device stores it: 1024-byte packets of 2 s at 250/s, values in odd/even pairs. */
    public static File offlineFile(File file) throws IOException {
        List<int[]> seconds = deviceSeconds();
        int n = seconds.size() * 250 / 500;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int p = 0; p < n; p++) {
                byte[] b = new byte[1024];
                le(b, 0, n, 2);
                le(b, 2, p + 1, 2);
                int[] v = seconds.get(Math.min(2 * p, seconds.size() - 1));
                if ((p + 1) % 2 == 1) {
                    b[12] = (byte) v[0];
                    le(b, 13, v[1], 4);
                    b[17] = (byte) v[2];
                    le(b, 18, v[3], 2);
                    le(b, 20, v[4], 2);
                    le(b, 22, v[5], 2);
                } else {
                    le(b, 8, 2 * p, 4);
                    b[12] = (byte) v[6];
                    le(b, 13, v[7], 2);
                }
                for (int i = 0; i < 500; i++) { // 150/s resampled to 250/s
                    int t = (p * 500 + i) * 150;
                    int[] sec = seconds.get(t / 250 / 150);
                    le(b, 24 + 2 * i, sec[8 + (t / 250) % 150], 2);
                }
                out.write(b);
            }
        }
        return file;
    }

    private static void le(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) b[at + i] = (byte) (value >> (8 * i));
    }
}
