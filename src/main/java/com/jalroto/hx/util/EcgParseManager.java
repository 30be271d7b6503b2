/*
 * Fetches ECG recordings into hx/ecg under external storage, reusing a cached copy when possible,
 * and decodes them into 16-bit samples. Decoded samples either go to the replay screen through the
 * static EcgNewAct.ecgActList or are run through native arrhythmia analysis. parseReplayEcg and
 * parseEcgOfflineData compare the server's Content-Length with the local file size, download when
 * they differ, and then call parseRealEcgFile (header-prefixed format) or parseEcgOfflineFile
 * (1024-byte packets). Each parse path first sets the global BleConstants.oneSecondFrame and
 * initialises the shared filter before any high-pass and low-pass filtering. Outcomes reach
 * ParseCallback, and closeReadFile empties the shared sample list.
 */
package com.jalroto.hx.util;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.BaseDataUtil;
import com.jalroto.amsu_lib_ble2.util.EcgFilterUtil;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.ecgndk.EcgNewEntity;
import com.jalroto.ecgndk.EcgNewNDK;
import com.jalroto.hx.entity.ArhythmiaEntity;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.report.EcgNewAct;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EcgParseManager {

    private final String TAG = "EcgParseManager";
    /**
     * Used only to post callbacks onto the UI thread with runOnUiThread.
     */
    private Activity context;
    /**
     * May be null; every callback site checks it first, so without a callback, results and
     * failures are simply not reported.
     */
    private ParseCallback parseCallback;
    /**
     * Shared filter instance; both parse paths call Initfilter with the current sample rate before
     * any miniEcgFilterHp or miniEcgFilterLp call.
     */
    private EcgFilterUtil ecgFilterUtil;
    /**
     * Closed by closeReadFile, which guards each stream for null and closes them in separate try
     * blocks so one failing close does not skip the other.
     */
    private FileInputStream fileInputStream;
    private DataInputStream dataInputStream;

    public EcgParseManager(Activity context, ParseCallback parseCallback) {
        this.fileInputStream = null;
        this.dataInputStream = null;
        this.context = context;
        this.parseCallback = parseCallback;
        this.ecgFilterUtil = EcgFilterUtil.getInstance();
    }

    /**
     * Releases the held streams and empties the sample list shared with EcgNewAct, so samples
     * stored there by an earlier replay parse are dropped. Errors while closing are logged and
     * swallowed.
     */
    public void closeReadFile(){
        try{
            if(null != fileInputStream){
                fileInputStream.close();
            }
        } catch (Exception e){
            e.printStackTrace();
            LogUtil.e("EcgAct", e.toString());
        }
        try{
            if(null != dataInputStream){
                dataInputStream.close();
            }
        } catch (Exception e){
            e.printStackTrace();
            LogUtil.e("EcgAct", e.toString());
        }
        
        // ecgActList is a static field that the replay parsers assign, so it is null-checked
        // before clearing.
        if(null != EcgNewAct.ecgActList){
            EcgNewAct.ecgActList.clear();
        }
    }

    /**
     * @param type  0-实时  其他-离线
     */
    public void parseReplayEcg(final int type, String url) {
        // Builds the cache directory one level at a time, because mkdir creates only the last path
        // element.
        File filePath = new File(Environment.getExternalStorageDirectory(), "hx");
        if (!filePath.exists()) {
            filePath.mkdir();
        }
        File fileEcg = new File(filePath, "ecg");
        if (!fileEcg.exists()) {
            fileEcg.mkdir();
        }

        // An empty URL or the literal text "null" is reported as a read failure immediately, with
        // no download attempted.
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            readFailed();
            return;
        }
        String dbUrl = url;
        // The cache file is named by everything after the last slash. For example, a URL ending in
        // /records/r01.ecg gives r01.ecg, and a URL with no slash is used whole because
        // lastIndexOf returns -1.
        String filNam = dbUrl.substring(dbUrl.lastIndexOf("/") + 1);
        final File newFile = new File(fileEcg.getPath() + "/" + filNam);
        if (newFile.exists()) {
            try {
                // A cached copy is reused only if its size equals the server's Content-Length.
                // HttpURLConnection returns -1 when the length is unknown, which never matches a
                // real file size and so forces a fresh download.
                URL urlLength = new URL(dbUrl);
                HttpURLConnection connection = (HttpURLConnection) urlLength.openConnection();
                int length = connection.getContentLength();
                if (length == (int) newFile.length()) {
                    // Type 0 selects the header-prefixed real-time format and any other value the
                    // packet-based offline format. Both are parsed as replay, so samples are
                    // filtered and handed to the screen.
                    if (type == 0) {
                        parseRealEcgFile(newFile, true);
                    } else {
                        parseEcgOfflineFile(newFile, true);
                    }
                } else {
                    // When the size differs, the file is fetched again into the same directory and
                    // name, and it is parsed inside the listener on whichever thread OkHttpManager
                    // invokes it.
                    OkHttpManager.getInstance().download(dbUrl, fileEcg.getPath(), filNam, new OkHttpManager.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            if (type == 0) {
                                parseRealEcgFile(file, true);
                            } else {
                                parseEcgOfflineFile(file, true);
                            }
                        }

                        @Override
                        public void onDownloading(int progress) {
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            e.printStackTrace();
                            if (parseCallback != null) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseCallback.ecgReadFile();
                                    }
                                });
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                readFailed();
            }
        } else {
            // With no cached file, the recording is always downloaded first and then parsed with
            // the same type choice.
            OkHttpManager.getInstance().download(dbUrl, fileEcg.getPath(), filNam, new OkHttpManager.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    if (type == 0) {
                        parseRealEcgFile(file, true);
                    } else {
                        parseEcgOfflineFile(file, true);
                    }
                }

                @Override
                public void onDownloading(int progress) {
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    e.printStackTrace();
                    if (parseCallback != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseCallback.ecgReadFile();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 实时心电文件解析
     */
    public ArhythmiaEntity parseRealEcgFile(File localFile, boolean isReplay) {
        FileInputStream fis = null;
        DataInputStream dis = null;
        ArhythmiaEntity arhythmiaEntity = new ArhythmiaEntity();
        List<Integer> ecg = new ArrayList<>();
        try {
            if (localFile != null) {
                fis = new FileInputStream(localFile);
                dis = new DataInputStream(fis);
                // The file starts with a header read by FileWriteHelper. Its sample rate becomes
                // the global BleConstants.oneSecondFrame, which both the filter and the native
                // analysis below use, so this step must come before Initfilter.
                BleConstants.oneSecondFrame = FileWriteHelper.readEcgFileHead(dis).sampleFre;
                ecgFilterUtil.Initfilter(BleConstants.oneSecondFrame);
                // Whatever remains after the header is read in one call and decoded as two-byte
                // samples. An odd trailing byte makes b[j + 1] go out of range, and the catch
                // below then ends parsing (a replay reports it through ecgReadFile).
                byte[] b = new byte[dis.available()];
                dis.read(b);
                for (int j = 0; j < b.length; j = j + 2) {
                    // Each byte pair is combined by BaseDataUtil into one 16-bit value. For
                    // example, a 5000-byte body after the header yields 2500 samples.
                    int com = BaseDataUtil.getShortByTwoBytes(b[j], b[j + 1]);
                    // Only replay output is filtered, high-pass first and then low-pass; the
                    // analysis branch passes raw samples to the native code.
                    if (isReplay) {
                        com = ecgFilterUtil.miniEcgFilterHp(com);
                        com = ecgFilterUtil.miniEcgFilterLp(com);
                    }
                    ecg.add(com);
                }

                // Replay publishes the samples through the static ecgActList and reports their
                // count. readEcgComplete runs directly on the current thread and is not posted to
                // the UI thread. Without a callback, nothing is published.
                if (isReplay) {
                    if (parseCallback != null) {
                        EcgNewAct.ecgActList = ecg;
                        parseCallback.readEcgComplete(ecg.size());
                    }
                } else if (ecg.size() > 0) {
                    // On the analysis path, samples are copied to doubles and passed with the
                    // sample rate and gain constant to the native detector. An empty body skips
                    // this and returns an entity with nothing set.
                    double[] data = getEcgIntArray(new ArrayList<>(ecg));
                    EcgNewEntity entity = EcgNewNDK.getEcgResult(data, data.length, BleConstants.oneSecondFrame, BleConstants.EXCEPTION_XDT_GAINK);
                    // A null native result leaves the returned entity at its defaults.
                    if (entity != null) {
                        arhythmiaEntity.setLocalEcgData(entity.RR_Tachycardia,entity.RR_Bradycardia,
                                entity.RR_Apb,entity.RR_Pvc,entity.arrest,entity.vt);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (isReplay) readFailed();
        }
        // Streams are closed after the try whether parsing succeeded or not, each in its own try
        // so a failing close does not skip the other.
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (dis != null) {
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arhythmiaEntity;
    }

    /**
     * This is the non-replay counterpart of parseReplayEcg for the packet format. It uses the same
     * cache check and download, but delivers the parsed list through parseOfflineFinish on the UI
     * thread. An empty or "null" URL returns silently with no callback at all.
     */
    public void parseEcgOfflineData(String url) {
        File filePath = new File(Environment.getExternalStorageDirectory(), "hx");
        if (!filePath.exists()) {
            filePath.mkdir();
        }
        File fileEcg = new File(filePath, "ecg");
        if (!fileEcg.exists()) {
            fileEcg.mkdir();
        }

        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            return;
        }

        String dbUrl = url;
        String filNam = dbUrl.substring(dbUrl.lastIndexOf("/") + 1);
        final File newFile = new File(fileEcg.getPath() + "/" + filNam);
        if (newFile.exists()) {
            try {
                URL urlLength = new URL(dbUrl);
                HttpURLConnection connection = (HttpURLConnection) urlLength.openConnection();
                int length = connection.getContentLength();
                // When the cached file matches, parsing runs on the calling thread, and only the
                // result delivery is posted to the UI thread.
                if (length == (int) newFile.length()) {
                    List<SynthesizeEntity> synthesizeEntityList = parseEcgOfflineFile(newFile, false);
                    if (parseCallback != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseCallback.parseOfflineFinish(synthesizeEntityList);
                            }
                        });
                    }
                } else {
                    OkHttpManager.getInstance().download(dbUrl, fileEcg.getPath(), filNam, new OkHttpManager.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            // The list is parsed on the listener's thread and captured as final so
                            // the posted Runnable can deliver it.
                            final List<SynthesizeEntity> synthesizeEntityList = parseEcgOfflineFile(file, false);
                            if (parseCallback != null) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseCallback.parseOfflineFinish(synthesizeEntityList);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onDownloading(int progress) {
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            e.printStackTrace();
                            if (parseCallback != null) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseCallback.ecgReadFile();
                                    }
                                });
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                readFailed();
            }
        } else {
            OkHttpManager.getInstance().download(dbUrl, fileEcg.getPath(), filNam, new OkHttpManager.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    final List<SynthesizeEntity> synthesizeEntityList = parseEcgOfflineFile(file, false);
                    if (parseCallback != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseCallback.parseOfflineFinish(synthesizeEntityList);
                            }
                        });
                    }
                }

                @Override
                public void onDownloading(int progress) {
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    e.printStackTrace();
                    if (parseCallback != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseCallback.ecgReadFile();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Replay decoder for the packet format, reached through parseEcgOfflineFile, which sets the
     * 250 Hz rate and initialises the filter first. Each 1024-byte packet skips its 24 header
     * bytes and contributes the 500 samples in its last 1000 bytes, filtered high-pass and then
     * low-pass. Samples go to a copy in EcgNewAct.ecgActList and to readEcgComplete; nothing is
     * added to the returned list.
     */
    public List<SynthesizeEntity> parseEcgOfflineReplayFile(File localFile) {
        DataInputStream dis = null;
        FileInputStream fis = null;
        List<SynthesizeEntity> synthesizeEntityList = new ArrayList<>();
        try {
            if (localFile != null) {
                fis = new FileInputStream(localFile);
                dis = new DataInputStream(fis);
                List<Integer> ecgList = new ArrayList<>();
                while (dis.available() > 0) {
                    // A short final read leaves the rest of this fresh zero-filled buffer
                    // untouched, so a file whose size is not a multiple of 1024 gains trailing
                    // zero bytes that are decoded as samples.
                    byte[] b = new byte[1024];
                    dis.read(b);
                    byte[] ecg = new byte[1000];
                    // Offsets 24 to 1023 hold the ECG data. For example, a 10240-byte file gives
                    // 10 packets and 5000 samples.
                    System.arraycopy(b, 24, ecg, 0, 1000);
                    for (int j = 0; j < ecg.length; j = j + 2) {
                        int com = BaseDataUtil.getShortByTwoBytes(ecg[j], ecg[j + 1]);
                        com = ecgFilterUtil.miniEcgFilterHp(com);
                        com = ecgFilterUtil.miniEcgFilterLp(com);
                        ecgList.add(com);
                    }
                }

                if (parseCallback != null) {
                    EcgNewAct.ecgActList = new ArrayList<>(ecgList);
                    parseCallback.readEcgComplete(ecgList.size());
                }

            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            readFailed();
        }
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (dis != null) {
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return synthesizeEntityList;
    }

    /**
     * @param isReplay  true 回放
     */
    public List<SynthesizeEntity> parseEcgOfflineFile(File localFile, boolean isReplay) {
        DataInputStream dis = null;
        FileInputStream fis = null;
        // Packet files carry no rate in a header, so the global rate is fixed at 250 and the
        // filter is initialised for it before either branch, replacing any rate that
        // parseRealEcgFile set earlier.
        BleConstants.oneSecondFrame = 250;
        ecgFilterUtil.Initfilter(BleConstants.oneSecondFrame);
        List<SynthesizeEntity> synthesizeEntityList = new ArrayList<>();
        // Replay hands off completely and returns here, so the stream closes at the end of this
        // method are not reached on that path.
        if(isReplay) {
            return parseEcgOfflineReplayFile(localFile);
        } else {
            try {
                if (localFile != null) {
                    fis = new FileInputStream(localFile);
                    dis = new DataInputStream(fis);
                    // available() on a freshly opened file stream serves as the total length and
                    // decides between a single pass and chunked reading.
                    int length = dis.available();
                    // 20480000 bytes is exactly 20000 packets of 1024, so chunk boundaries fall on
                    // packet boundaries.
                    int oneMax = 20480000;
                    // 每包1024字节: 2字节总包数, 2字节序号, 20字节综合数据, 1000字节心电数据
                    if (length > oneMax) {
                        List<EcgNewEntity> entityList = new ArrayList<>();
                        // This is ceiling division. For example, 45,000,000 bytes gives two full
                        // chunks plus a 4,040,000-byte remainder, so max is 3.
                        int max = length / oneMax;
                        if (length % oneMax != 0) {
                            max += 1;
                        }
                        // The total packet count is taken once, from bytes 0 and 1 of the very
                        // first packet, and kept for every later packet and chunk.
                        int allPackage = 0;
                        for (int i = 0; i < max; i++) {
                            byte[] oneMaxData = new byte[oneMax];
                            int readLength = dis.read(oneMaxData);
                            Log.e("zyz", "oneMaxData=" + oneMaxData.length);
                            List<Integer> ecgList = new ArrayList<>();
                            // Declared per chunk, so each chunk starts without a pending entity
                            // and packet pairing restarts at every chunk boundary.
                            SynthesizeEntity synthesizeEntity = null;
                            // Only the packets that were read are walked, so the last, shorter
                            // chunk ends at the file's end and its unread zero tail is skipped.
                            for (int j = 0; j * 1024 < readLength; j++) {
                                byte[] temp = new byte[1024];
                                System.arraycopy(oneMaxData, j * 1024, temp, 0, 1024);
                                if (allPackage == 0) {
                                    byte[] packageLength = new byte[2];
                                    System.arraycopy(temp, 0, packageLength, 0, 2);
                                    allPackage = DataUtil.parseIntData(packageLength);
                                }
                                byte[] sequence = new byte[2];
                                System.arraycopy(temp, 2, sequence, 0, 2);
                                int sequenceNum = DataUtil.parseIntData(sequence);
                                byte[] synIf = new byte[20];
                                System.arraycopy(temp, 4, synIf, 0, 20);

                                // Packets pair up. An odd sequence number, or any packet when none
                                // is pending, starts a new entity; the next even-numbered packet
                                // completes it and only then appends it. For example, sequences 1,
                                // 2, 3, 4 yield two entities, and a trailing unpaired packet's
                                // entity is never added.
                                if (sequenceNum % 2 == 0 && synthesizeEntity != null) {
                                    byte[] serialNumber = new byte[4];
                                    System.arraycopy(synIf, 0, serialNumber, 0, 4);
                                    DataUtil.bytesToIntLittle(serialNumber, 0);
                                    // In the completing packet, synIf bytes 4 to 7 hold time as a
                                    // little-endian int, byte 8 holds singal, and bytes 9 to 10
                                    // hold temp.
                                    byte[] dataTime = new byte[4];
                                    System.arraycopy(synIf, 4, dataTime, 0, 4);
                                    synthesizeEntity.time = DataUtil.bytesToIntLittle(dataTime, 0);
                                    byte[] singal = new byte[1];
                                    System.arraycopy(synIf, 8, singal, 0, 1);
                                    synthesizeEntity.singal = Integer.parseInt(com.ble.api.DataUtil.byteArrayToHex(singal), 16);
                                    byte[] temp1 = new byte[2];
                                    System.arraycopy(synIf, 9, temp1, 0, 2);
                                    synthesizeEntity.temp = BaseDataUtil.bytesToShort(temp1);
                                    synthesizeEntityList.add(synthesizeEntity);
                                } else {
                                    synthesizeEntity = new SynthesizeEntity();
                                    // In the starting packet, synIf byte 8 is hr, bytes 9 to 12
                                    // are step (little-endian), byte 13 is breathe, and bytes 14
                                    // to 15, 16 to 17 and 18 to 19 are sdnn, pnn50 and rmssd.
                                    byte[] hr = new byte[1];
                                    System.arraycopy(synIf, 8, hr, 0, 1);
                                    int realHr = Integer.parseInt(com.ble.api.DataUtil.byteArrayToHex(hr), 16);
                                    synthesizeEntity.hr = realHr >= 0 ? realHr : 0;
                                    byte[] step = new byte[4];
                                    System.arraycopy(synIf, 9, step, 0, 4);
                                    synthesizeEntity.step = DataUtil.bytesToIntLittle(step, 0);
                                    byte[] breathe = new byte[1];
                                    System.arraycopy(synIf, 13, breathe, 0, 1);
                                    synthesizeEntity.breathe = Integer.parseInt(com.ble.api.DataUtil.byteArrayToHex(breathe), 16);
                                    byte[] sdnn = new byte[2];
                                    System.arraycopy(synIf, 14, sdnn, 0, 2);
                                    synthesizeEntity.sdnn = BaseDataUtil.bytesToShort(sdnn);
                                    byte[] pnn50 = new byte[2];
                                    System.arraycopy(synIf, 16, pnn50, 0, 2);
                                    synthesizeEntity.pnn50 = BaseDataUtil.bytesToShort(pnn50);
                                    byte[] rmssd = new byte[2];
                                    System.arraycopy(synIf, 18, rmssd, 0, 2);
                                    synthesizeEntity.rmssd = BaseDataUtil.bytesToShort(rmssd);
                                }
                                // ECG samples are kept unfiltered here, unlike on the replay path,
                                // and gathered across the whole chunk for one analysis.
                                byte[] ecg = new byte[1000];
                                System.arraycopy(temp, 24, ecg, 0, 1000);
                                for (int k = 0; k < ecg.length; k = k + 2) {
                                    int com = BaseDataUtil.getShortByTwoBytes(ecg[k], ecg[k + 1]);
                                    ecgList.add(com);
                                }
                            }

                            // One native analysis runs per chunk; a null result is stored too and
                            // skipped when summing.
                            double[] data = getEcgIntArray(ecgList);
                            EcgNewEntity entity = EcgNewNDK.getEcgResult(data, data.length, BleConstants.oneSecondFrame, BleConstants.EXCEPTION_XDT_GAINK);
                            ecgList.clear();
                            entityList.add(entity);
                        }
                        int apbCount = 0;
                        int bradycardiaCount = 0;
                        int tachycardiaCount = 0;
                        int pvcCount = 0;
                        int arrestCount = 0;
                        int vtCount = 0;
                        // Counts from every chunk are summed. For example, two chunks reporting 3
                        // and 2 for RR_Pvc give 5.
                        for (EcgNewEntity entity : entityList) {
                            if (entity != null) {
                                apbCount += entity.RR_Apb;
                                bradycardiaCount += entity.RR_Bradycardia;
                                tachycardiaCount += entity.RR_Tachycardia;
                                pvcCount += entity.RR_Pvc;
                                arrestCount += entity.arrest;
                                vtCount += entity.vt;
                            }
                        }
                        // The totals and allPackage are written only onto the first entity of the
                        // list.
                        synthesizeEntityList.get(0).RR_Apb = apbCount;
                        synthesizeEntityList.get(0).RR_Bradycardia = bradycardiaCount;
                        synthesizeEntityList.get(0).RR_Tachycardia = tachycardiaCount;
                        synthesizeEntityList.get(0).RR_Pvc = pvcCount;
                        synthesizeEntityList.get(0).arrest = arrestCount;
                        synthesizeEntityList.get(0).vt = vtCount;
                        synthesizeEntityList.get(0).allPackage = allPackage;
                    } else {
                        // Single-pass path for files up to one chunk: packets are read one
                        // 1024-byte block at a time while bytes remain, parsed with the same
                        // layout as above, and all samples are analysed in one native call.
                        List<Integer> ecgList = new ArrayList<>();
                        int allPackage = 0;
                        SynthesizeEntity synthesizeEntity = null;
                        while (dis.available() > 0) {
                            byte[] b = new byte[1024];
                            dis.read(b);
                            if (allPackage == 0) {
                                byte[] packageLength = new byte[2];
                                System.arraycopy(b, 0, packageLength, 0, 2);
                                allPackage = DataUtil.parseIntData(packageLength);
                            }
                            byte[] sequence = new byte[2];
                            System.arraycopy(b, 2, sequence, 0, 2);
                            int sequenceNum = DataUtil.parseIntData(sequence);
                            byte[] synIf = new byte[20];
                            System.arraycopy(b, 4, synIf, 0, 20);

                            if (sequenceNum % 2 == 0 && synthesizeEntity != null) {
                                byte[] serialNumber = new byte[4];
                                System.arraycopy(synIf, 0, serialNumber, 0, 4);
                                DataUtil.bytesToIntLittle(serialNumber, 0);
                                byte[] dataTime = new byte[4];
                                System.arraycopy(synIf, 4, dataTime, 0, 4);
                                synthesizeEntity.time = DataUtil.bytesToIntLittle(dataTime, 0);
                                byte[] singal = new byte[1];
                                System.arraycopy(synIf, 8, singal, 0, 1);
                                synthesizeEntity.singal = Integer.parseInt(com.ble.api.DataUtil.byteArrayToHex(singal), 16);
                                byte[] temp = new byte[2];
                                System.arraycopy(synIf, 9, temp, 0, 2);
                                synthesizeEntity.temp = BaseDataUtil.bytesToShort(temp);
                                synthesizeEntityList.add(synthesizeEntity);
                            } else {
                                synthesizeEntity = new SynthesizeEntity();
                                byte[] hr = new byte[1];
                                System.arraycopy(synIf, 8, hr, 0, 1);
                                int realHr = Integer.parseInt(com.ble.api.DataUtil.byteArrayToHex(hr), 16);
                                synthesizeEntity.hr = realHr >= 0 ? realHr : 0;
                                byte[] step = new byte[4];
                                System.arraycopy(synIf, 9, step, 0, 4);
                                synthesizeEntity.step = DataUtil.bytesToIntLittle(step, 0);
                                byte[] breathe = new byte[1];
                                System.arraycopy(synIf, 13, breathe, 0, 1);
                                synthesizeEntity.breathe = Integer.parseInt(com.ble.api.DataUtil.byteArrayToHex(breathe), 16);
                                byte[] sdnn = new byte[2];
                                System.arraycopy(synIf, 14, sdnn, 0, 2);
                                synthesizeEntity.sdnn = BaseDataUtil.bytesToShort(sdnn);
                                byte[] pnn50 = new byte[2];
                                System.arraycopy(synIf, 16, pnn50, 0, 2);
                                synthesizeEntity.pnn50 = BaseDataUtil.bytesToShort(pnn50);
                                byte[] rmssd = new byte[2];
                                System.arraycopy(synIf, 18, rmssd, 0, 2);
                                synthesizeEntity.rmssd = BaseDataUtil.bytesToShort(rmssd);
                            }
                            byte[] ecg = new byte[1000];
                            System.arraycopy(b, 24, ecg, 0, 1000);
                            for (int j = 0; j < ecg.length; j = j + 2) {
                                int com = BaseDataUtil.getShortByTwoBytes(ecg[j], ecg[j + 1]);
                                ecgList.add(com);
                            }
                        }

                        double[] data = getEcgIntArray(new ArrayList<>(ecgList));
                        EcgNewEntity entity = EcgNewNDK.getEcgResult(data, data.length, BleConstants.oneSecondFrame, BleConstants.EXCEPTION_XDT_GAINK);
                        // Summary fields are set only when analysis returned a result and at least
                        // one entity was completed and added.
                        if (entity != null && synthesizeEntityList.size() > 0) {
                            synthesizeEntityList.get(0).RR_Apb = entity.RR_Apb;
                            synthesizeEntityList.get(0).RR_Bradycardia = entity.RR_Bradycardia;
                            synthesizeEntityList.get(0).RR_Tachycardia = entity.RR_Tachycardia;
                            synthesizeEntityList.get(0).RR_Pvc = entity.RR_Pvc;
                            synthesizeEntityList.get(0).arrest = entity.arrest;
                            synthesizeEntityList.get(0).vt = entity.vt;
                            synthesizeEntityList.get(0).allPackage = allPackage;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (dis != null) {
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return synthesizeEntityList;
    }

    /** A file that could not be fetched or read is reported through ecgReadFile on the UI thread. */
    private void readFailed() {
        // Without a callback the failure is dropped. With one, the signal is posted because
        // callers include download listeners that may run off the UI thread.
        if (parseCallback != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parseCallback.ecgReadFile();
                }
            });
        }
    }

    /**
     * Converts the boxed samples, in order, to the double array that EcgNewNDK.getEcgResult takes;
     * an empty list gives an empty array.
     */
    private double[] getEcgIntArray(List<Integer> ecgList) {
        double[] data = new double[ecgList.size()];
        int length = ecgList.size();
        for (int i = 0; i < length; i++) {
            data[i] = ecgList.get(i);
        }
        return data;
    }

    public interface ParseCallback {
        /**
         * Failure signal, sent on the UI thread when a replay URL is empty, a download fails, or a
         * replay file cannot be read or decoded.
         */
        void ecgReadFile();

        /**
         * Replay success, carrying the number of samples now in EcgNewAct.ecgActList. It is called
         * directly on the parsing thread, not posted.
         */
        void readEcgComplete(int readEcgLength);

        /**
         * Offline analysis result, always posted to the UI thread. The list is empty when no
         * packet pair was completed.
         */
        void parseOfflineFinish(List<SynthesizeEntity> list);
    }
}
