/*
 * Collects heart-rate, HRV, breathing, temperature and step samples from a live ECG recording,
 * turns them into averages and scores, and hands the result to the report screen or the server.
 * startRecord resets the samples, loads the user's body data, starts the device recording and a
 * one-second handler tick. calculationSport appends samples only while the static isStartRecord
 * flag is set. stopRecord computes the summary and calls parseLocalEcgFileComplete, which adds the
 * arrhythmia score and opens ReportDetailNewAct. Every 180 ticks the running state is saved to
 * shared preferences; uploadCache rebuilds a session from that JSON and posts it, and
 * parseOfflineFile feeds parseOfflineResult, which sends an update for an existing record.
 */
package com.jalroto.hx.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.entity.ArhythmiaEntity;
import com.jalroto.hx.entity.RealCacheEntity;
import com.jalroto.hx.entity.SportEntity;
import com.jalroto.hx.entity.UpdateTodayEvent;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.report.ReportDetailNewAct;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 运动记录
 */
public class SportManager {

    private final String TAG = "SportManager";
    private TextView tvTime;
    private Activity context;
    /**
     * Elapsed seconds. The handler adds one per tick, but stopRecord and uploadCache replace it
     * with four seconds per heart-rate sample, and the offline path replaces it with allPackage
     * times two.
     */
    private int time;
    /**
     * Start of the live recording in milliseconds; calHRData turns sample indexes into absolute
     * times from this value.
     */
    private long timestamp;
    private float distance;
    private float height;
    /**
     * Half the user's height divided by 100, set in getUserInfo. Step counts are multiplied by it
     * to give distance.
     */
    private double stride;
    private float weight;
    private float bfr;
    /**
     * Text from DateUtil.getUnitsNum of 0.026 × steps × weight / 50. It is parsed back to a float
     * for SportEntity, and 0 is used if parsing fails.
     */
    private String calorie;
    /**
     * Holds 20 + 10·ln(average RMSSD), written only when that average is above zero. For example,
     * an average of 40 gives 20 + 36.89, which truncates to 56.
     */
    private int fatigueIndex;
    private int steps;
    private String fatBurningEfficiency;
    /**
     * JSON array of the four heart-rate zone shares from calXiaolv, with the lowest zone first.
     */
    private String activityIntensity;
    private String sportdateFormat;
    //呼吸
    private int respiratoryRateAvg;
    private String respiratoryRate;
    //心电
    private int arhythmiaTimes;
    /**
     * Overall score: 40% ecgScore, 30% pilaoScore, 20% sportSocre and 10% bmiScore.
     */
    private int xlm;
    private String ec;
    private String arhythmia;
    /**
     * clearData does not reset these component scores; each is rewritten only when its inputs
     * allow.
     */
    private int ecgScore = 0;
    private int pilaoScore = 0;
    private int sportSocre = 0;
    private int bmiScore = 0;
    /**
     * Sent as "id" in the PUT from doRequestUpdate.
     */
    private int offlineReportId;
    //血温
    private int shellTemperatureAvg;
    private String shellTemperature;
    //心率
    private String hr;
    private int ahr;
    private int maxhr = 0;
    private long maxhrTime;
    private int minhr = 0;
    private long minhrTime;
    // 实时心电文件地址
    private String localECPath = "";
    /**
     * Holds one heart-rate value per sample. Index i is treated as 4·i seconds after the start
     * when the max/min times are computed.
     */
    private ArrayList<Integer> hrList = new ArrayList<>();
    //压力数据
    private String sdnn;
    private String pnn50;
    private String rmssd;
    private ArrayList<Integer> sdnnList = new ArrayList<>();
    private ArrayList<Integer> pnn50List = new ArrayList<>();
    private ArrayList<Integer> rmssdList = new ArrayList<>();
    private ArrayList<Integer> breatheList = new ArrayList<>();
    private ArrayList<Integer> tempList = new ArrayList<>();
    private EcgParseManager ecgParseManager; //心电解析
    private UserInfoEntity userInfoEntity;
    /**
     * Set to 220 minus the user's age in getUserInfo. calXiaolv places heart rates into zones by
     * fractions of this value.
     */
    private int MHR;//最大心率
    private float userBMI = 0;
    /**
     * Name returned by BleServiceProxy.startRecording. It is saved in the cache, and uploadCache
     * later uses it as a file path.
     */
    private String ecgFileName = "";
    private String remark = "";
    //体质数据
    private String bloodType;
    private String chronicIllnessHistory;
    private String otherMedicalHistory;
    private String medicationHistory;
    private String allergicHistory;
    private String menstrualCycle;
    private String fbg;
    private String bp;
    /**
     * Start time of the offline data; the offline max/min heart-rate times and the entity
     * timestamp are based on it.
     */
    private long offlineStartTime;
    /**
     * Static, so one flag is shared by every instance; both the handler tick and calculationSport
     * check it.
     */
    private static boolean isStartRecord = false;

    public SportManager(final Activity context, TextView tvTime) {
        this.tvTime = tvTime;
        this.context = context;
        // The parse callbacks reach the UI only when the activity is a ReportDetailNewAct. Offline
        // results go through parseOfflineResult first, while ecgReadFile passes null to
        // loadSportData.
        ecgParseManager = new EcgParseManager(context, new EcgParseManager.ParseCallback() {
            @Override
            public void readEcgComplete(int readEcgLength) {

            }

            @Override
            public void parseOfflineFinish(List<SynthesizeEntity> entityList) {
                if (context != null && context instanceof ReportDetailNewAct) {
                    SportEntity data = parseOfflineResult(entityList);
                    ((ReportDetailNewAct) context).loadSportData(data);
                }
            }

            @Override
            public void ecgReadFile() {
                if (context instanceof ReportDetailNewAct) {
                    ((ReportDetailNewAct) context).loadSportData(null);
                }
            }
        });
    }

    /**
     * Sent as remark by both doRequestAddSport and doRequestUpdate.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Set this before the offline parse finishes, because the update request from
     * parseOfflineResult reads it.
     */
    public void setOfflineReportId(int offlineReportId) {
        this.offlineReportId = offlineReportId;
    }

    /**
     * 解析离线心电文件
     */
    public void parseOfflineFile(String ecgFileName, long startTime) {
        // Must be stored before parsing starts, because parseOfflineResult anchors the heart-rate
        // times and timestamp to it.
        offlineStartTime = startTime;
        ecgParseManager.parseEcgOfflineData(ecgFileName);
    }

    public void startRecord() {
        // Drops samples, totals and extremes left from an earlier session; scores and JSON
        // summaries are kept.
        clearData();
        // Loads stride and weight first, so calculationSport and the later formulas use this
        // user's values.
        getUserInfo();
        // The flag goes on before the first tick is posted, because the handler ignores messages
        // while it is off.
        isStartRecord = true;
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
        if (tvTime != null) {
            tvTime.setText(String.format(context.getString(R.string.index_has_time), "0"));
        }
        //开始心电测试
        ecgFileName = BleServiceProxy.getInstance().startRecording();
        timestamp = System.currentTimeMillis();
        sportdateFormat = DateUtil.timeToStr(timestamp);
    }

    public void stopRecord() {
        try {
            getUserInfo();
            //生成心电
            String[] paths = BleServiceProxy.getInstance().stopRecording();
            // Clearing the flag stops calculationSport from adding samples. Removing the pending
            // message ends the one-second repost loop.
            isStartRecord = false;
            if (handler != null && handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            Gson gson = new Gson();
            // For example, 1000 steps and a weight of 60 give 0.026 × 1000 × 60 / 50 = 31.2.
            calorie = DateUtil.getUnitsNum((float) (0.026 * steps * weight / 50));
            calXiaolv(hrList);
            ahr = DataUtil.getAVG(hrList);
            hr = gson.toJson(hrList);
            // Duration is recomputed from the sample count at four seconds each, so 450 samples
            // give 1800.
            time = hrList.size() * 4;
            if (rmssdList != null && rmssdList.size() > 0) {
                int rmssdValue = DataUtil.getAVG(rmssdList);
                if (rmssdValue > 0) {
                    fatigueIndex = (int) (20 + 10 * Math.log(rmssdValue));
                }
            }
            // Averages and JSON replace earlier values only when samples exist; otherwise the
            // previous ones remain.
            if (tempList != null && tempList.size() > 0) {
                shellTemperatureAvg = DataUtil.getAVG(tempList);
                shellTemperature = gson.toJson(tempList);
            }
            if (breatheList != null && breatheList.size() > 0) {
                respiratoryRateAvg = DataUtil.getAVG(breatheList);
                respiratoryRate = gson.toJson(breatheList);
            }
            sdnn = gson.toJson(sdnnList);
            pnn50 = gson.toJson(pnn50List);
            rmssd = gson.toJson(rmssdList);
            //自主
            calPilao(rmssdList);
            calBMIScore(userBMI);
            //生成文件
            if (paths.length == 2) {
                localECPath = paths[0];
                parseLocalEcgFileComplete(localECPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a session from JSON in the shape written by updateCache, recomputes the derived
     * values and sends them to the server.
     */
    public void uploadCache(String data) {
        try {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<RealCacheEntity>() {
            }.getType();
            RealCacheEntity cache = gson.fromJson(data, type);
            if (cache != null) {
                // Runs before the calorie formula so weight comes from the current user. Later,
                // userBMI from the cache overrides the user's BMI.
                getUserInfo();
                timestamp = cache.timestamp;
                // Heart-rate extremes and their times are taken as cached, not recomputed with
                // calHRData.
                minhr = cache.minhr;
                minhrTime = cache.minhrTime;
                maxhr = cache.maxhr;
                maxhrTime = cache.maxhrTime;
                steps = cache.steps;
                distance = (float) cache.distance;
                calorie = DateUtil.getUnitsNum((float) (0.026 * steps * weight / 50));
                if (cache.hrList != null) {
                    // Duration comes only from the cached samples, at four seconds each; the
                    // cached time field is not read.
                    time = cache.hrList.size() * 4;
                    hrList.clear();
                    hrList.addAll(cache.hrList);
                    calXiaolv(hrList);
                    ahr = DataUtil.getAVG(hrList);
                    hr = gson.toJson(hrList);
                }
                if (cache.sdnnList != null) {
                    sdnnList.clear();
                    sdnnList.addAll(cache.sdnnList);
                }
                if (cache.pnn50List != null) {
                    pnn50List.clear();
                    pnn50List.addAll(cache.pnn50List);
                }
                if (cache.rmssdList != null) {
                    rmssdList.clear();
                    rmssdList.addAll(cache.rmssdList);
                    int rmssdValue = DataUtil.getAVG(rmssdList);
                    if (rmssdValue > 0) {
                        fatigueIndex = (int) (20 + 10 * Math.log(rmssdValue));
                    }
                }
                if (cache.tempList != null) {
                    tempList.clear();
                    tempList.addAll(cache.tempList);
                    shellTemperatureAvg = DataUtil.getAVG(tempList);
                    shellTemperature = gson.toJson(tempList);
                }
                if (cache.breatheList != null) {
                    breatheList.clear();
                    breatheList.addAll(cache.breatheList);
                    respiratoryRateAvg = DataUtil.getAVG(breatheList);
                    respiratoryRate = gson.toJson(breatheList);
                }
                sdnn = gson.toJson(sdnnList);
                pnn50 = gson.toJson(pnn50List);
                rmssd = gson.toJson(rmssdList);
                //自主
                calPilao(rmssdList);

                userBMI = cache.userBMI;
                calBMIScore(userBMI);
                // The cached ECG name is used as a path. If the file exists, it is parsed for
                // arrhythmia counts here and uploaded further down.
                localECPath = cache.ecgFileName;
                ArhythmiaEntity arhythmiaEntity = null;
                //本地文件解析
                if (!TextUtils.isEmpty(localECPath)) {
                    File file = new File(localECPath);
                    if (file.exists()) {
                        arhythmiaEntity = ecgParseManager.parseRealEcgFile(file, false);
                    }
                }
                if (arhythmiaEntity != null) {
                    arhythmiaTimes = arhythmiaEntity.getTotal();
                    // More than 100 arrhythmias gives 0; otherwise each one costs a point, so 30
                    // gives 70.
                    if (arhythmiaTimes > 100) {
                        ecgScore = 0;
                    } else {
                        ecgScore = 100 - arhythmiaTimes;
                    }
                    Gson gs = new Gson();
                    arhythmia = gs.toJson(arhythmiaEntity);
                }
                //综合评分
                xlm = (int) (ecgScore * 0.4 + pilaoScore * 0.3 + sportSocre * 0.2 + bmiScore * 0.1);
                // With a path, doRequestUpload sends the file and adds the sport record only after
                // a 200 reply. Without one, the record is added with an empty ECG url.
                if (!TextUtils.isEmpty(localECPath)) {
                    doRequestUpload(localECPath);
                } else {
                    doRequestAddSport("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Data that cannot be parsed is cleared from the cache, so it is not read again.
            SharedPreferencesUtil.putStringValueFromSP(Constants.REAL_CACHE_KEY, "");
        }
    }

    /**
     * 解析实时心电文件
     */
    private void parseLocalEcgFileComplete(String path) {
        // Finishes the live path: it adds the arrhythmia score, packs all summary fields into a
        // SportEntity and opens ReportDetailNewAct with it. Nothing is uploaded from here.
        ArhythmiaEntity arhythmiaEntity = null;
        //本地文件解析
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                arhythmiaEntity = ecgParseManager.parseRealEcgFile(file, false);
            }
        }
        if (arhythmiaEntity != null) {
            arhythmiaTimes = arhythmiaEntity.getTotal();
            if (arhythmiaTimes > 100) {
                ecgScore = 0;
            } else {
                ecgScore = 100 - arhythmiaTimes;
            }
            Gson gson = new Gson();
            arhythmia = gson.toJson(arhythmiaEntity);
        }
        //综合评分
        xlm = (int) (ecgScore * 0.4 + pilaoScore * 0.3 + sportSocre * 0.2 + bmiScore * 0.1);

        SportEntity entity = new SportEntity();
        entity.time = time;
        entity.timestamp = timestamp;
        entity.distance = distance;
        // A missing or non-numeric calorie string becomes 0 rather than aborting the report.
        try {
            entity.calorie = Float.parseFloat(calorie);
        } catch (Exception e) {
            entity.calorie = 0;
        }
        entity.fatigueIndex = fatigueIndex;
        entity.steps = steps;
        try {
            entity.fatBurningEfficiency = Float.parseFloat(fatBurningEfficiency);
        } catch (Exception e) {
            entity.fatBurningEfficiency = 0;
        }
        entity.activityIntensity = activityIntensity;
        entity.activityIntensity = activityIntensity;
        entity.respiratoryRateAvg = respiratoryRateAvg;
        entity.arhythmiaTimes = arhythmiaTimes;
        entity.xlm = xlm;
        entity.shellTemperatureAvg = shellTemperatureAvg;
        entity.shellTemperature = shellTemperature;
        entity.respiratoryRate = respiratoryRate;
        entity.hr = hr;
        entity.ahr = ahr;
        entity.sdnn = sdnn;
        entity.pnn50 = pnn50;
        entity.rmssd = rmssd;
        entity.arhythmia = arhythmia;
        entity.latitudeLongitude = "";
        // ec carries the local file path here, not an uploaded url.
        entity.ec = path;
        // This must run before the extremes are copied, because it recomputes them from hrList and
        // timestamp.
        calHRData(timestamp);
        entity.maxhr = maxhr;
        entity.minhr = minhr;
        entity.maxhrTime = maxhrTime;
        entity.minhrTime = minhrTime;
        // The extras mark the data as live (off_line 0), to be analysed, and based on the local
        // ECG file.
        Intent intent = new Intent(context, ReportDetailNewAct.class);
        intent.putExtra("off_line", 0);
        intent.putExtra("is_analyze", 1);
        intent.putExtra("entity", entity);
        intent.putExtra("local", "yes");//是否使用了本地心电文件分析
        context.startActivity(intent);
        // The entity holds only numbers and JSON strings, so clearing the lists after the screen
        // starts leaves it unchanged.
        clearData();
    }

    /**
     * Resets only the raw sample lists, distance, steps, duration and heart-rate extremes.
     * Averages, scores and JSON strings keep their values.
     */
    private void clearData() {
        time = 0;
        distance = 0;
        hrList.clear();
        sdnnList.clear();
        rmssdList.clear();
        pnn50List.clear();
        breatheList.clear();
        tempList.clear();
        steps = 0;
        maxhr = 0;
        maxhrTime = 0;
        minhr = 0;
        minhrTime = 0;

    }


    /**
     * 计算各种实时运动数据
     */
    public void calculationSport(SynthesizeEntity entity) {
        // Called once per incoming sample. With a height of 170, stride is 0.85, so a sample with
        // 10 steps adds 8.5 to distance.
        if (isStartRecord && entity != null) {
            sdnnList.add(entity.sdnn);
            rmssdList.add(entity.rmssd);
            pnn50List.add(entity.pnn50);
            breatheList.add(entity.breathe);
            tempList.add(entity.temp);
            // Samples are kept only while a recording runs. Each step adds one stride to distance.
            distance = (float) (distance + entity.step * stride);
            steps += entity.step;
            hrList.add(entity.hr);
        }
    }

    /**
     * Timer for live recording. Each message while recording adds one second, updates the minute
     * label every 60 and saves the cache every 180, then reposts itself after 1000 ms. It stops
     * reposting when the flag is off or the activity is finishing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //判断界面是否存在
            if (msg.what == 1 && isStartRecord) {
                if (context == null || context.isFinishing()) {
                    return;
                }
                try {
                    time++;
                    // The label shows whole minutes, so it changes only on multiples of 60
                    // seconds.
                    if (time % 60 == 0 && tvTime != null) {
                        int realTime = time / 60;
                        tvTime.setText(String.format(context.getString(R.string.index_has_time), String.valueOf(realTime)));
                    }
                    if (time % 180 == 0) {
                        updateCache();
                    }
                    handler.sendEmptyMessageDelayed(1, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isStartRecord) {
                time++;
                if (time % 60 == 0 && context != null && tvTime != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int realTime = time / 60;
                            tvTime.setText(String.format(context.getString(R.string.index_has_time), String.valueOf(realTime)));
                        }
                    });
                }
                if (time % 180 == 0) {
                    updateCache();
                }
            }
        }
    };

    /**
     * 更新本地缓存数据,保存当前记录的各种数据
     */
    private void updateCache() {
        // Serialises at once, so the live lists it references can keep growing after the call.
        // uploadCache reads back this same shape from REAL_CACHE_KEY.
        Gson gson = new Gson();
        RealCacheEntity entity = new RealCacheEntity();
        entity.time = time;
        entity.timestamp = timestamp;
        entity.distance = distance;
        entity.steps = steps;
        entity.hrList = hrList;
        entity.sdnnList = sdnnList;
        entity.pnn50List = pnn50List;
        entity.rmssdList = rmssdList;
        entity.breatheList = breatheList;
        entity.tempList = tempList;
        entity.userBMI = userBMI;
        entity.ecgFileName = ecgFileName;
        // Refreshes the extremes from the samples gathered so far before they are stored.
        calHRData(timestamp);
        entity.minhr = minhr;
        entity.minhrTime = minhrTime;
        entity.maxhr = maxhr;
        entity.maxhrTime = maxhrTime;
        String data = gson.toJson(entity);
        SharedPreferencesUtil.putStringValueFromSP(Constants.REAL_CACHE_KEY, data);
    }

    /**
     * 计算最大,最小心率和对应的时间
     * 根据记录的开始时间计算对应的时间点
     */
    private void calHRData(long startTime) {
        // Ignores non-positive readings; the first positive value starts both min and max. For
        // example, start T with [0, 80, 120, 70] gives max 120 at T+8000 and min 70 at T+12000.
        if (hrList != null) {
            maxhr = 0;
            maxhrTime = 0;
            minhr = 0;
            minhrTime = 0;
            int size = hrList.size();
            int max = 0;
            int min = 0;
            for (int i = 0; i < size; i++) {
                int value = hrList.get(i);
                if (value > 0) {
                    if (minhr == 0) {
                        minhr = value;
                        min = i;
                    }
                    if (maxhr == 0) {
                        maxhr = value;
                        max = i;
                    }
                    if (value < minhr) {
                        minhr = value;
                        min = i;
                    }
                    if (value > maxhr) {
                        maxhr = value;
                        max = i;
                    }
                }
            }
            // With no positive sample, both extremes stay 0 and both times equal startTime. On
            // ties, the earliest index wins because only strict comparisons update it.
            maxhrTime = startTime + max * 4 * 1000;
            minhrTime = startTime + min * 4 * 1000;
        }
    }

    /**
     * 解析离线
     *
     * @param entityList 离线数据列表
     */
    private SportEntity parseOfflineResult(List<SynthesizeEntity> entityList) {
        // Samples are appended to the current lists and compared with the current minhr/maxhr.
        // This relies on clearData having reset them; an empty or null list returns a blank entity
        // and sends nothing.
        getUserInfo();
        SportEntity entity = new SportEntity();
        if (entityList != null && entityList.size() > 0) {
            int size = entityList.size();
            int max = 0;
            int min = 0;
            for (int i = 0; i < size; i++) {
                SynthesizeEntity en = entityList.get(i);
                //取第一条数据的心律失常统计与总时长
                if (i == 0) {
                    arhythmiaTimes = en.getTotal();
                    ArhythmiaEntity arhythmiaEntity = new ArhythmiaEntity();
                    arhythmiaEntity.setLocalEcgData(en.RR_Tachycardia, en.RR_Bradycardia, en.RR_Apb, en.RR_Pvc, en.arrest,
                            en.vt);
                    Gson gson = new Gson();
                    arhythmia = gson.toJson(arhythmiaEntity);
                    // Offline duration comes from the first entry's package count, so allPackage
                    // 900 gives 1800.
                    time = en.allPackage * 2;
                    entity.time = time;
                }
                sdnnList.add(en.sdnn);
                rmssdList.add(en.rmssd);
                pnn50List.add(en.pnn50);
                breatheList.add(en.breathe);
                tempList.add(en.temp);
                // Each entry overwrites steps and distance, so the last entry's step value decides
                // both.
                steps = en.step;
                distance = (float) (en.step * stride);
                int hr = en.hr;
                hrList.add(hr);
                if (hr > 0) {
                    if (minhr == 0) {
                        minhr = hr;
                        min = i;
                    }
                    if (maxhr == 0) {
                        maxhr = hr;
                        max = i;
                    }
                    if (hr < minhr) {
                        minhr = hr;
                        min = i;
                    }
                    if (hr > maxhr) {
                        maxhr = hr;
                        max = i;
                    }
                }
            }
            // Times count four seconds per entry from offlineStartTime, as in calHRData.
            maxhrTime = offlineStartTime + max * 4 * 1000;
            minhrTime = offlineStartTime + min * 4 * 1000;
            Gson gson = new Gson();
            // The field gets the current time, but the entity below uses offlineStartTime.
            timestamp = System.currentTimeMillis();
            calorie = DateUtil.getUnitsNum((float) (0.026 * steps * weight / 50));
            calXiaolv(hrList);
            ahr = DataUtil.getAVG(hrList);
            this.hr = gson.toJson(hrList);
            if (rmssdList != null && rmssdList.size() > 0) {
                int rmssdValue = DataUtil.getAVG(rmssdList);
                if (rmssdValue > 0) {
                    fatigueIndex = (int) (20 + 10 * Math.log(rmssdValue));
                }
            }
            if (tempList != null && tempList.size() > 0) {
                shellTemperatureAvg = DataUtil.getAVG(tempList);
                shellTemperature = gson.toJson(tempList);
            }
            if (breatheList != null && breatheList.size() > 0) {
                respiratoryRateAvg = DataUtil.getAVG(breatheList);
                respiratoryRate = gson.toJson(breatheList);
            }
            sdnn = gson.toJson(sdnnList);
            pnn50 = gson.toJson(pnn50List);
            rmssd = gson.toJson(rmssdList);
            //自主
            calPilao(rmssdList);
            calBMIScore(userBMI);
            if (arhythmiaTimes > 100) {
                ecgScore = 0;
            } else {
                ecgScore = 100 - arhythmiaTimes;
            }
            // Unlike the live path, this rounds, so a weighted sum of 74.5 gives 75.
            xlm = Math.round((float) (ecgScore * 0.4 + pilaoScore * 0.3 + sportSocre * 0.2 + bmiScore * 0.1));
            entity.activityIntensity = activityIntensity;
            entity.xlm = xlm;
            try {
                entity.fatBurningEfficiency = Float.parseFloat(fatBurningEfficiency);
            } catch (Exception e) {
                entity.fatBurningEfficiency = 0;
            }
            entity.ahr = ahr;
            entity.arhythmia = arhythmia;
            entity.arhythmiaTimes = arhythmiaTimes;
            try {
                entity.calorie = Float.parseFloat(calorie);
            } catch (Exception e) {
                entity.calorie = 0;
            }
            entity.distance = distance;

            entity.hr = gson.toJson(hrList);
            entity.sdnn = gson.toJson(sdnnList);
            entity.pnn50 = gson.toJson(pnn50List);
            entity.shellTemperature = gson.toJson(tempList);
            entity.rmssd = gson.toJson(rmssdList);

            entity.ahr = ahr;
            entity.maxhr = maxhr;
            entity.minhr = minhr;
            entity.maxhrTime = maxhrTime;
            entity.minhrTime = minhrTime;
            entity.fatigueIndex = fatigueIndex;
            entity.steps = steps;
            entity.shellTemperatureAvg = shellTemperatureAvg;
            entity.respiratoryRate = gson.toJson(breatheList);
            entity.respiratoryRateAvg = respiratoryRateAvg;
            entity.timestamp = offlineStartTime;
            // The update request is built from the fields before clearData resets the lists.
            doRequestUpdate();
            clearData();
        }
        return entity;
    }


    /**
     * 计算燃脂效率
     * 4个区：1.心率<=50% MHR，燃脂15%
     * 2.心率50%~70% MHR，燃脂100%
     * 3.心率70%~80% MHR，燃脂60%
     * 4.心率>=80% MHR，燃脂25%
     * MHR:最大心率=220 - age
     */
    private void calXiaolv(List<Integer> hrList) {
        // Sorts positive heart rates into four zones of MHR: at most 50%, between 50% and 70%, 70%
        // to under 80%, and 80% and above. For age 30 (MHR 190), the bounds are 95, 133 and 152.
        if (hrList != null && hrList.size() > 0) {
            double hr0 = 0;
            double hr1 = 0;
            double hr2 = 0;
            double hr3 = 0;
            for (int hr : hrList) {
                if (hr > 0) {
                    if (hr <= 0.5 * MHR) {
                        hr0++;
                    } else if (hr > 0.5 * MHR && hr < 0.7 * MHR) {
                        hr1++;
                    } else if (hr >= 0.7 * MHR && hr < 0.8 * MHR) {
                        hr2++;
                    } else if (hr >= 0.8 * MHR) {
                        hr3++;
                    }
                }
            }
            double sum = hr0 + hr1 + hr2 + hr3;
            // With no positive sample, fatBurningEfficiency, activityIntensity and sportSocre keep
            // their previous values.
            if (sum != 0) {
                hr0 = DateUtil.setUnitsFloatValue((float) (hr0 / sum), 3);
                hr1 = DateUtil.setUnitsFloatValue((float) (hr1 / sum), 3);
                hr2 = DateUtil.setUnitsFloatValue((float) (hr2 / sum), 3);
                hr3 = DateUtil.setUnitsFloatValue((float) (hr3 / sum), 3);
                // The zones are weighted 0.15, 1, 0.6 and 0.25. Shares of 0.2, 0.5, 0.2 and 0.1
                // give 0.03 + 0.5 + 0.12 + 0.025 = 0.675.
                fatBurningEfficiency = DateUtil.getUnitsNum((float) (hr0 * 0.15f + hr1 * 1d + hr2 * 0.6f + hr3 * 0.25f));
                List<Double> activityData = new ArrayList<>();
                activityData.add(hr0);
                activityData.add(hr1);
                activityData.add(hr2);
                activityData.add(hr3);
                Gson gson = new Gson();
                activityIntensity = gson.toJson(activityData);
                // The score stays 100 unless at least 83% of samples are in the lowest zone. After
                // that it falls linearly, so 0.9 gives 0.1 × 100 / 0.17 ≈ 59, and 1.0 gives 0.
                if (hr0 < 0.83) {
                    sportSocre = 100;
                } else {
                    sportSocre = Math.round((float) ((1 - hr0) * 100 / 0.17));
                }
            }
        }
    }


    /**
     * 计算自主神经评分
     */
    private void calPilao(List<Integer> rmssdList) {
        // Each positive RMSSD is scored as 20 + 10·ln(value) and truncated. That gives low for
        // values up to 7, center for 8 to 54, and high from 55.
        int low = 0;
        int center = 0;
        int high = 0;
        if (rmssdList != null && rmssdList.size() > 0) {
            for (int rmssd : rmssdList) {
                if (rmssd > 0) {
                    int score = (int) (20 + 10 * Math.log(rmssd));
                    if (score >= 0 && score < 40) {
                        low++;
                    } else if (score >= 40 && score < 60) {
                        center++;
                    } else if (score >= 60) {
                        high++;
                    }
                }
            }
        }
        int sum = low + center + high;
        // The score is high plus half of center, as a percentage. For example, 2 high, 1 center
        // and 1 low give 2.5 × 100 / 4 = 62.5, which rounds to 63. With no positive value,
        // pilaoScore keeps its previous value.
        if (sum > 0) {
            pilaoScore = Math.round((float) ((high + center * 0.5) * 100 / sum));
        }
    }

    /**
     * 计算BMI评分
     */
    private void calBMIScore(float bmi) {
        // A BMI under 23 scores 100 and one above 30 scores 0. In between it falls by 14 per unit,
        // so 25 gives 72 and 30 gives 2.
        if (bmi < 23) {
            bmiScore = 100;
        } else if (bmi > 30) {
            bmiScore = 0;
        } else {
            bmiScore = (int) (422 - bmi * 14);
        }
    }


    /**
     * 文件上传
     */
    public void doRequestUpload(String filepath) {
        // An empty path skips the file upload and adds the sport record directly with an empty
        // url.
        if (filepath != null && !TextUtils.isEmpty(filepath)) {
            try {
                //文件上传
                OkHttpManager manager = OkHttpManager.getInstance();
                HashMap<String, File> fileParams = new HashMap<>();
                File file = new File(filepath);
                fileParams.put("ecFile", file);
                // Sends the file as the "ecFile" part with no other form fields.
                manager.postFiles(HttpConstants.UPLOAD_ECG_URL, new HashMap<>(), fileParams, new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int retCode = jsonObject.optInt("ret");
                            // Only ret 200 continues. The file url is read from errDesc and
                            // becomes ec in the sport record; other replies and failures only log,
                            // so the cached session stays.
                            if (retCode == 200) {
                                String fileUrl = jsonObject.optString("errDesc");
                                if (fileUrl == null) {
                                    fileUrl = "";
                                }
                                doRequestAddSport(fileUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.i("SportManager", "onError:" + e);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i("SportManager", "onError:" + e);
            }
        } else {
            doRequestAddSport("");
        }
    }

    /**
     * 公式计算需要用到年龄和身高,体重信息
     */
    private void getUserInfo() {
        // With no stored user, an empty UserInfoEntity is used in its place. Height 170 gives a
        // stride of 0.85, and age 30 gives MHR 190.
        userInfoEntity = UserUtil.getUser();
        if (userInfoEntity == null) {
            userInfoEntity = new UserInfoEntity();
        }
        height = userInfoEntity.height;//身高
        stride = height * 0.5 / 100d;//步幅
        weight = userInfoEntity.weight;//体重
        bfr = userInfoEntity.bfr;
        bloodType = userInfoEntity.bloodType;
        chronicIllnessHistory = userInfoEntity.chronicIllnessHistory;
        otherMedicalHistory = userInfoEntity.otherMedicalHistory;
        medicationHistory = userInfoEntity.medicationHistory;
        allergicHistory = userInfoEntity.allergicHistory;
        menstrualCycle = userInfoEntity.menstrualCycle;
        fbg = userInfoEntity.fbg;
        bp = userInfoEntity.bp;
        MHR = 220 - userInfoEntity.age;
        userBMI = userInfoEntity.bmi;
    }

    /**
     * 上传运动服务器
     */
    private void doRequestAddSport(String url) {
        // Sends every summary field plus the user's body and history fields. ec is the url given
        // by the caller.
        Map<String, Object> params = new HashMap<>();
        params.put("time", time);
        params.put("timestamp", timestamp);
        params.put("distance", distance);
        params.put("calorie", calorie);
        params.put("ahr", ahr);
        params.put("maxhr", maxhr);
        params.put("minhr", minhr);
        params.put("maxhrTime", maxhrTime);
        params.put("minhrTime", minhrTime);
        params.put("fatigueIndex", fatigueIndex);
        params.put("steps", steps);
        params.put("fatBurningEfficiency", fatBurningEfficiency);
        params.put("activityIntensity", activityIntensity);
        params.put("respiratoryRateAvg", respiratoryRateAvg);
        params.put("arhythmiaTimes", arhythmiaTimes);
        params.put("xlm", xlm);
        params.put("shellTemperatureAvg", shellTemperatureAvg);
        params.put("ec", url);
        params.put("shellTemperature", shellTemperature);
        params.put("respiratoryRate", respiratoryRate);
        params.put("hr", hr);
        params.put("sdnn", sdnn);
        params.put("pnn50", pnn50);
        params.put("rmssd", rmssd);
        params.put("arhythmia", arhythmia);
        params.put("latitudeLongitude", "");
        params.put("height", height);
        params.put("weight", weight);
        params.put("bfr", bfr);
        params.put("bloodType", bloodType);
        params.put("chronicIllnessHistory", chronicIllnessHistory);
        params.put("otherMedicalHistory", otherMedicalHistory);
        params.put("medicationHistory", medicationHistory);
        params.put("allergicHistory", allergicHistory);
        params.put("menstrualCycle", menstrualCycle);
        params.put("fbg", fbg);
        params.put("bp", bp);
        params.put("remark", remark);
        //网络请求
        OkHttpManager.getInstance().postByAsyn(HttpConstants.SPORT_ADD_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d("SportManager", result);
                    JSONObject jsonObject = new JSONObject(result);
                    int ret = jsonObject.optInt("ret");
                    // Only an OK or 201 reply clears the cached session and refreshes today's
                    // report. Any other reply, or a failure, keeps it for uploadCache.
                    if (ret == HttpConstants.serverRequestOK || ret == 201) {
                        SharedPreferencesUtil.putStringValueFromSP(Constants.REAL_CACHE_KEY, "");
                        EventBus.getDefault().post(new UpdateTodayEvent());
                    }
                } catch (Exception e) {
                    LogUtil.e("SportManager", "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.e("SportManager", "register fail:" + e.toString());
            }
        });
    }

    /**
     * 更新运动
     */
    private void doRequestUpdate() {
        // Sends a PUT with the recomputed offline summary to the record with offlineReportId. It
        // sends no body or history fields and does not touch the cache.
        Map<String, Object> params = new HashMap<>();
        params.put("id", offlineReportId);
        params.put("distance", distance);
        params.put("calorie", calorie);
        params.put("time", time);
        params.put("ahr", ahr);
        params.put("maxhr", maxhr);
        params.put("minhr", minhr);
        params.put("maxhrTime", maxhrTime);
        params.put("minhrTime", minhrTime);
        params.put("fatigueIndex", fatigueIndex);
        params.put("steps", steps);
        params.put("fatBurningEfficiency", fatBurningEfficiency);
        params.put("activityIntensity", activityIntensity);
        params.put("respiratoryRateAvg", respiratoryRateAvg);
        params.put("arhythmiaTimes", arhythmiaTimes);
        params.put("xlm", xlm);
        params.put("shellTemperatureAvg", shellTemperatureAvg);
        params.put("shellTemperature", shellTemperature);
        params.put("respiratoryRate", respiratoryRate);
        params.put("hr", hr);
        params.put("sdnn", sdnn);
        params.put("pnn50", pnn50);
        params.put("rmssd", rmssd);
        params.put("arhythmia", arhythmia);
        params.put("latitudeLongitude", "");
        params.put("remark", remark);
        //网络请求
        OkHttpManager.getInstance().putByAsyn(HttpConstants.SPORT_UPDATE_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d("SportManager", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    // The server's errDesc is shown as a toast whatever ret is.
                    AppToastUtil.showShortToast(context, errDesc);
                } catch (Exception e) {
                    AppToastUtil.showShortToast(context, context.getString(R.string.network_error));
                    LogUtil.e("SportManager", "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(context, context.getString(R.string.network_error));
                LogUtil.e("SportManager", "register fail:" + e.toString());
            }
        });
    }
}
