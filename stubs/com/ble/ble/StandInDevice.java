package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.util.BleUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the ECG device itself, reached through the vendor SDK stand-in {@link BleService}.
 * <p>
 * It holds the GATT services the library uses (command write, command replies, ECG, synthesized
 * data, Device Information, Battery), answers each command written to it with the reply the
 * library parses, and, while their notifications are on, streams ECG packets (10 samples, low
 * byte first) and the 15-byte synthesized packet from a data file.
 * <p>
 * Data file: the setting (system property) {@value #DATA_PROPERTY} names it; without it the
 * classpath resource com/ble/ble/standin_device_data.txt is used. One line per second:
 * {@code hr steps breathe sdnn pnn50 rmssd signal temp : ecg samples...} (steps is the device's
 * running count; the number of samples is the sample rate). The file plays in a loop; on each
 * later pass the file's own advance in steps (last line's count less the first's) is added once
 * per pass completed, so the count never falls. The ECG goes out every second, the
 * synthesized packet every {@value #SYNTH_STEP_SECONDS}th second (the app's heart-rate step), with
 * that second's values. The setting {@value #SPEED_PROPERTY} (default 1) speeds the stream up.
 * <p>
 * After it acknowledges a bind or a release the device restarts: it drops the link and advertises
 * again.
 */
public class StandInDevice {

    public static final String DATA_PROPERTY = "ble.standin.data";
    public static final String SPEED_PROPERTY = "ble.standin.speed";
    /** Seconds between two synthesized (heart-rate/steps) packets. */
    static final int SYNTH_STEP_SECONDS = 4;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Sensor ids the self-check reports: heart, acceleration, flash. */
    private static final int HEART_ID = 115, ACC_ID = 51, FLASH_ID = 24;

    public final String mac;
    public final String name;
    public String hardwareVersion = "V1.0";
    public String softwareVersion = "V0.4.0";
    public String modelNumber = "AMSU-E1";
    public int battery = 86;

    /** Bound user's token (first bytes of the encrypted user id), null when unbound. */
    byte[] bindToken;
    int loginWay;
    public int userId, sex, age, height, weight, zoneLow, zoneHigh;
    public int[] clock;
    public int lightMode = 1, lightStart = 8, lightEnd = 22;
    public String wifiName = "", wifiPwd = "";
    public int storageTotalKb = 128 * 1024;
    long storedBytes;
    /** The last command written, as hex. */
    public volatile String lastCommand = "";
    public volatile boolean inDfuMode;
    /** Set by an acknowledged bind or release: the device then restarts, dropping the link. */
    volatile boolean restarting;

    private final StringBuilder pendingName = new StringBuilder(), pendingPwd = new StringBuilder();
    private int pendingNameLen, pendingPwdLen;
    final Set<UUID> notifying = Collections.synchronizedSet(new HashSet<UUID>());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private int dataLine;

    public StandInDevice(String mac, String name) {
        this.mac = mac;
        this.name = name;
        BluetoothGattService main = new BluetoothGattService(BleConstants.DEVICE_CHAR_UUID_1, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(characteristic(BleConstants.DEVICE_CHAR_UUID_2,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false));
        main.addCharacteristic(characteristic(BleConstants.DEVICE_CHAR_UUID_3, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true));
        main.addCharacteristic(characteristic(BleConstants.DEVICE_CHAR_UUID_4, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true));
        main.addCharacteristic(characteristic(BleConstants.DEVICE_CHAR_UUID_6, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true));
        BluetoothGattService info = new BluetoothGattService(BleConstants.READ_INFO_SER_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(BleConstants.READ_HARDINFO_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ, false));
        info.addCharacteristic(characteristic(BleConstants.READ_SOFTINFO_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ, false));
        info.addCharacteristic(characteristic(BleConstants.READ_MODELINFO_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ, false));
        BluetoothGattService battery = new BluetoothGattService(BleConstants.READ_BATTERY_SER_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(BleConstants.READ_BATTERY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true));
        services.add(main);
        services.add(info);
        services.add(battery);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** The device's GATT services, for the phone's GATT layer to discover. */
    public List<BluetoothGattService> getServices() {
        return services;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) return c;
        }
        return null;
    }

    public boolean isBound() {
        return bindToken != null;
    }

    /** Marks the device bound to the user whose encrypted id starts with token. */
    public void setBoundToken(byte[] token) {
        bindToken = token == null ? null : Arrays.copyOf(token, BleUtil.ADV_TOKEN_LENGTH);
    }

    /** Advertising data: flags, complete local name, manufacturer data with the bind state. */
    public byte[] advertisement() {
        byte[] nameBytes = name.getBytes(UTF8);
        byte[] adv = new byte[3 + 2 + nameBytes.length + 5 + BleUtil.ADV_TOKEN_LENGTH];
        int i = 0;
        adv[i++] = 2; adv[i++] = 0x01; adv[i++] = 0x06;
        adv[i++] = (byte) (nameBytes.length + 1); adv[i++] = 0x09;
        System.arraycopy(nameBytes, 0, adv, i, nameBytes.length);
        i += nameBytes.length;
        adv[i++] = (byte) (4 + BleUtil.ADV_TOKEN_LENGTH); adv[i++] = (byte) 0xFF;
        adv[i++] = (byte) BleUtil.ADV_COMPANY_ID; adv[i++] = (byte) (BleUtil.ADV_COMPANY_ID >> 8);
        adv[i++] = (byte) (bindToken == null ? 0 : 1);
        if (bindToken != null) {
            System.arraycopy(bindToken, 0, adv, i, BleUtil.ADV_TOKEN_LENGTH);
        }
        return adv;
    }

    /** Value of a readable characteristic, or null. */
    byte[] read(UUID uuid) {
        if (BleConstants.READ_HARDINFO_CHAR_UUID.equals(uuid)) return hardwareVersion.getBytes(UTF8);
        if (BleConstants.READ_SOFTINFO_CHAR_UUID.equals(uuid)) return softwareVersion.getBytes(UTF8);
        if (BleConstants.READ_MODELINFO_CHAR_UUID.equals(uuid)) return modelNumber.getBytes(UTF8);
        if (BleConstants.READ_BATTERY_CHAR_UUID.equals(uuid)) return new byte[]{(byte) battery};
        return null;
    }

    /**
     * Handles a command written to the command characteristic and returns the replies to notify on
     * the reply characteristic (possibly none).
     */
    List<byte[]> onCommand(byte[] cmd) {
        lastCommand = hex(cmd);
        List<byte[]> replies = new ArrayList<>();
        int c0 = cmd.length > 0 ? cmd[0] & 0xFF : 0, c1 = cmd.length > 1 ? cmd[1] & 0xFF : 0;
        int op = (c0 << 8) | c1;
        switch (op) {
            case 0x4137: // bind: 2B + 16 bytes encrypted user id + login way
                if (cmd.length < 20) {
                    replies.add(ok(cmd, "ERR"));
                    break;
                }
                byte[] token = Arrays.copyOfRange(cmd, 3, 3 + BleUtil.ADV_TOKEN_LENGTH);
                if (bindToken != null && !Arrays.equals(bindToken, token)) {
                    replies.add(ok(cmd, "ERR"));
                } else {
                    bindToken = token;
                    loginWay = cmd[19];
                    replies.add(ok(cmd, "OK"));
                    restarting = true;
                }
                break;
            case 0x4336: // user info: sex, age, height, weight
                sex = u(cmd, 3); age = u(cmd, 4); height = u(cmd, 5); weight = u(cmd, 6);
                replies.add(ok(cmd, "OK"));
                break;
            case 0x4332: // user id, int low byte first
                userId = u(cmd, 3) | (u(cmd, 4) << 8) | (u(cmd, 5) << 16) | (u(cmd, 6) << 24);
                replies.add(ok(cmd, "OK"));
                break;
            case 0x4338: // heart rate zone
                zoneLow = u(cmd, 3); zoneHigh = u(cmd, 4);
                replies.add(ok(cmd, "OK"));
                break;
            case 0x4436: // time: year (2 bytes), month, day, hour, minute, second
                clock = new int[]{u(cmd, 3) | (u(cmd, 4) << 8), u(cmd, 5), u(cmd, 6), u(cmd, 7), u(cmd, 8), u(cmd, 9)};
                replies.add(ok(cmd, "OK"));
                break;
            case 0x433B: // light mode query: mode, end, start
                replies.add(new byte[]{0x43, 0x3B, 0x2B, (byte) lightMode, (byte) lightEnd, (byte) lightStart});
                break;
            case 0x433A: // light mode: mode, end, start
                lightMode = u(cmd, 3); lightEnd = u(cmd, 4); lightStart = u(cmd, 5);
                replies.add(ok(cmd, "OK"));
                break;
            case 0x4140: // server address for live display
                replies.add(ok(cmd, "OK"));
                break;
            case 0x4432: // Wi-Fi name: length, up to 16 bytes per packet; length 00 continues
                if (appendText(cmd, pendingName, true)) {
                    wifiName = pendingName.toString();
                    replies.add(ok(cmd, "OK"));
                }
                break;
            case 0x4434: // Wi-Fi password, same framing
                if (appendText(cmd, pendingPwd, false)) {
                    wifiPwd = pendingPwd.toString();
                    replies.add(ok(cmd, "OK"));
                }
                break;
            case 0x4433:
                replies.add(text(0x33, wifiName));
                break;
            case 0x4435:
                replies.add(text(0x35, wifiPwd));
                break;
            case 0x443B: { // storage: used and total kB, 4 bytes each, low byte first
                int used = (int) (storedBytes / 1024);
                byte[] r = new byte[12];
                r[0] = 0x44; r[1] = 0x3B; r[2] = 0x2B;
                for (int i = 0; i < 4; i++) {
                    r[3 + i] = (byte) (used >> (8 * i));
                    r[7 + i] = (byte) (storageTotalKb >> (8 * i));
                }
                replies.add(r);
                break;
            }
            case 0x4131: { // self-check: 9 status bytes, then the three sensor ids
                byte[] r = new byte[15];
                r[0] = 0x41; r[1] = 0x31; r[2] = 0x2B;
                r[3] = (byte) battery;
                r[12] = (byte) HEART_ID; r[13] = (byte) ACC_ID; r[14] = (byte) FLASH_ID;
                replies.add(r);
                break;
            }
            case 0x413A: // unbind
                bindToken = null;
                replies.add(ok(cmd, "OK"));
                restarting = true;
                break;
            case 0x443D: // clear the stored data
                storedBytes = 0;
                replies.add(ok(cmd, "OK"));
                break;
            case 0x4231: // enter firmware update mode: the link drops
                inDfuMode = true;
                break;
            default:
                break;
        }
        return replies;
    }

    /** Reassembles a name or password; true when complete. */
    private boolean appendText(byte[] cmd, StringBuilder into, boolean isName) {
        int len = u(cmd, 3);
        if (len > 0) {
            into.setLength(0);
            if (isName) pendingNameLen = len; else pendingPwdLen = len;
        }
        into.append(new String(cmd, 4, Math.max(0, cmd.length - 4), UTF8));
        int expected = isName ? pendingNameLen : pendingPwdLen;
        return into.toString().getBytes(UTF8).length >= expected;
    }

    private static byte[] text(int op, String value) {
        byte[] b = value.getBytes(UTF8);
        int n = Math.min(b.length, 16);
        byte[] r = new byte[4 + n];
        r[0] = 0x44; r[1] = (byte) op; r[2] = 0x2B; r[3] = (byte) b.length;
        System.arraycopy(b, 0, r, 4, n);
        return r;
    }

    private static byte[] ok(byte[] cmd, String word) {
        byte[] w = word.getBytes(UTF8);
        byte[] r = new byte[3 + w.length];
        r[0] = cmd[0]; r[1] = cmd[1]; r[2] = 0x2B;
        System.arraycopy(w, 0, r, 3, w.length);
        return r;
    }

    private static int u(byte[] b, int i) {
        return i < b.length ? b[i] & 0xFF : 0;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    // ---- data stream -------------------------------------------------------------------------

    /** One second of data from the data file. */
    static class Second {
        int[] synth = new int[8]; // hr steps breathe sdnn pnn50 rmssd signal temp
        int[] ecg;
    }

    private static List<Second> data;
    private static String dataPath;

    /** The data of the file the setting names now (loaded once per file). */
    static synchronized List<Second> data() {
        String path = System.getProperty(DATA_PROPERTY, "");
        if (data == null || !path.equals(dataPath)) {
            data = load(path);
            dataPath = path;
        }
        return data;
    }

    private static List<Second> load(String path) {
        List<Second> seconds = new ArrayList<>();
        try (InputStream in = path.length() > 0 ? new FileInputStream(path)
                : StandInDevice.class.getResourceAsStream("standin_device_data.txt")) {
            if (in == null) return seconds;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split(":");
                Second s = new Second();
                String[] head = parts[0].trim().split("\\s+");
                for (int i = 0; i < s.synth.length && i < head.length; i++) s.synth[i] = Integer.parseInt(head[i]);
                String[] samples = parts.length > 1 && !parts[1].trim().isEmpty() ? parts[1].trim().split("\\s+") : new String[0];
                s.ecg = new int[samples.length];
                for (int i = 0; i < samples.length; i++) s.ecg[i] = Integer.parseInt(samples[i]);
                seconds.add(s);
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("stand-in device data: " + e, e);
        }
        return seconds;
    }

    static long periodMs() {
        double speed = Double.parseDouble(System.getProperty(SPEED_PROPERTY, "1"));
        return Math.max(1, Math.round(1000 / speed));
    }

    /**
     * The packets of the next second: ECG packets (if on), then, every {@value #SYNTH_STEP_SECONDS}th
     * second, the synthesized packet (if on).
     */
    List<Object[]> nextSecond() {
        List<Object[]> out = new ArrayList<>();
        List<Second> seconds = data();
        if (seconds.isEmpty()) return out;
        int pass = dataLine / seconds.size();
        Second s = seconds.get(dataLine++ % seconds.size());
        if (notifying.contains(BleConstants.DEVICE_CHAR_UUID_4)) {
            for (int i = 0; i < s.ecg.length; i += 10) {
                int n = Math.min(10, s.ecg.length - i);
                byte[] p = new byte[2 * n];
                for (int j = 0; j < n; j++) {
                    p[2 * j] = (byte) s.ecg[i + j];
                    p[2 * j + 1] = (byte) (s.ecg[i + j] >> 8);
                }
                out.add(new Object[]{BleConstants.DEVICE_CHAR_UUID_4, p});
            }
        }
        storedBytes += 2L * s.ecg.length;
        if (dataLine % SYNTH_STEP_SECONDS == 0 && notifying.contains(BleConstants.DEVICE_CHAR_UUID_6)) {
            int[] v = s.synth;
            byte[] p = new byte[15];
            // a running count: each pass completed adds the file's own advance, so it never falls at the loop
            int steps = v[1] + pass * (seconds.get(seconds.size() - 1).synth[1] - seconds.get(0).synth[1]);
            p[0] = (byte) v[0];
            for (int i = 0; i < 4; i++) p[1 + i] = (byte) (steps >> (8 * i));
            p[5] = (byte) v[2];
            p[6] = (byte) v[3]; p[7] = (byte) (v[3] >> 8);
            p[8] = (byte) v[4]; p[9] = (byte) (v[4] >> 8);
            p[10] = (byte) v[5]; p[11] = (byte) (v[5] >> 8);
            p[12] = (byte) v[6];
            p[13] = (byte) v[7]; p[14] = (byte) (v[7] >> 8);
            out.add(new Object[]{BleConstants.DEVICE_CHAR_UUID_6, p});
        }
        return out;
    }
}
