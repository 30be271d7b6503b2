package com.jalroto.amsu_lib_ble2.util;

import android.os.Environment;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 心电文件录制.
 * <p>
 * An ECG file is a {@link #HEAD_LENGTH}-byte head followed by the raw samples, two bytes each, low
 * byte first. Head: 'E' 'C', sample rate (2 bytes, low first), start time in ms (8 bytes, low
 * first), 4 bytes reserved.
 */
public class FileWriteHelper {

    private static final String TAG = "FileWriteHelper";
    public static final int HEAD_LENGTH = 16;

    private static FileWriteHelper mInstance;

    private OutputStream ecgOut;
    private String ecgFilePath;
    private String accFilePath;

    /** The head of an ECG file. */
    public static class EcgFileHead {
        public int sampleFre;
        public long startTime;
    }

    public static synchronized FileWriteHelper getFileWriteHelper() {
        if (mInstance == null) {
            mInstance = new FileWriteHelper();
        }
        return mInstance;
    }

    /**
     * A new local file name under external storage hx/record/: type 1 ECG (.ecg), 2 acceleration
     * (.acc).
     */
    public static String getClolthDeviceLocalFileName(int type) {
        File dir = new File(Environment.getExternalStorageDirectory(), "hx/record");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return new File(dir, name + (type == 2 ? ".acc" : ".ecg")).getAbsolutePath();
    }

    /**
     * Starts writing the live samples to ecgFilePath (a recording in progress is closed first).
     * The acceleration file is created empty: the device sends no acceleration data.
     */
    public synchronized void startRecordingToFile(String ecgFilePath, String accFilePath, boolean isWriteHead) {
        closeEcg();
        this.ecgFilePath = ecgFilePath;
        this.accFilePath = accFilePath;
        try {
            File ecg = new File(ecgFilePath);
            if (ecg.getParentFile() != null) {
                ecg.getParentFile().mkdirs();
            }
            ecgOut = new BufferedOutputStream(new FileOutputStream(ecg));
            if (isWriteHead) {
                writeEcgFileHead(ecgOut, BleConstants.LIVE_SECOND_FRAME, System.currentTimeMillis());
            }
            if (accFilePath != null) {
                new FileOutputStream(accFilePath).close();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "startRecordingToFile:" + e);
            closeEcg();
        }
    }

    /** Appends samples while recording; does nothing otherwise. */
    public synchronized void writeEcgDataToFile(int[] data) {
        if (ecgOut == null || data == null) {
            return;
        }
        try {
            for (int value : data) {
                ecgOut.write(value & 0xFF);
                ecgOut.write((value >> 8) & 0xFF);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "writeEcgDataToFile:" + e);
        }
    }

    /** Ends the recording and returns {ecg path, acc path}. */
    public synchronized String[] stopRecordingToFileAndGetEcgFileName() {
        closeEcg();
        return new String[]{ecgFilePath, accFilePath};
    }

    public static EcgFileHead readEcgFileHead(DataInputStream dis) throws IOException {
        byte[] head = new byte[HEAD_LENGTH];
        dis.readFully(head);
        EcgFileHead fileHead = new EcgFileHead();
        fileHead.sampleFre = (head[2] & 0xFF) | ((head[3] & 0xFF) << 8);
        long time = 0;
        for (int i = 7; i >= 0; i--) {
            time = (time << 8) | (head[4 + i] & 0xFF);
        }
        fileHead.startTime = time;
        return fileHead;
    }

    private static void writeEcgFileHead(OutputStream out, int sampleFre, long startTime) throws IOException {
        byte[] head = new byte[HEAD_LENGTH];
        head[0] = 'E';
        head[1] = 'C';
        head[2] = (byte) sampleFre;
        head[3] = (byte) (sampleFre >> 8);
        for (int i = 0; i < 8; i++) {
            head[4 + i] = (byte) (startTime >> (8 * i));
        }
        out.write(head);
    }

    private void closeEcg() {
        if (ecgOut != null) {
            try {
                ecgOut.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close:" + e);
            }
            ecgOut = null;
        }
    }
}
