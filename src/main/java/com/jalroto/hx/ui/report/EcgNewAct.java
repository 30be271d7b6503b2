/*
 * Replays a recorded ECG: it reads the recording's times, heart-rate markers and encoded data from
 * the launching intent, parses the data in a background task, then drives the waveform view
 * alongside a one-second playback clock. loadData stores the times through calTime and starts
 * ParseEcgAsync. The parse manager's readEcgComplete callback closes the loading dialog, starts
 * drawing and derives the total duration, the time-axis labels and the pixel offsets of the high
 * and low markers. A Handler message with what 1 ticks each second to advance sportTime and the
 * seek bar, while the toggle button and the seek bar pause, resume or reposition drawing through
 * isPause and setPercent.
 */
package com.jalroto.hx.ui.report;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.DateUtil;
import com.jalroto.hx.util.EcgParseManager;
import com.jalroto.hx.util.LoadDialogUtils;
import com.jalroto.hx.view.EcgNewView;

import java.util.List;

public class EcgNewAct extends BaseAct implements View.OnClickListener {

    private final String TAG = EcgNewAct.class.getSimpleName();
    private LinearLayout tagLayer;
    private TextView tvZhouLeft, tvZhouRight,
            btnHightEcg, btnLowEcg, tvDate, tvTime, tvTime1, tvTime2;
    private ImageView ivTag;
    private EcgNewView pv_ecg_path;
    private ImageView iv_ecg_toggle;
    private SeekBar sb_ecg_progress;
    private TextView tv_ecg_protime;
    /**
     * Playback length in whole seconds, set in readEcgComplete; it is also the seek bar maximum
     * and the point where the tick stops.
     */
    private int mAllTimeAtSecond = 0;
    private String mAllTimeString;//全体時間 秒
    /**
     * Width in dp of the time axis that marker offsets are scaled onto; a marker halfway through
     * the recording lands 110 dp along it.
     */
    private int pbViewWidth = 220;
    /**
     * The two margins are pixel left margins for the marker tag and stay 0 until computed.
     * timeLeft is the duration in seconds from the intent and caps the parsed duration. ecgType 0
     * selects 150 for the view, and any other value selects 250.
     */
    private int hrHighMargin, hrLowMargin, timeLeft, ecgType = 0;
    private EcgParseManager ecgParseManager;
    private LoadDialogUtils loadDialogUtils;
    private boolean isLocal = false;
    /**
     * Timestamps in milliseconds, as the /1000 and *1000 conversions below assume; 0 when the
     * extras are missing.
     */
    private long highTime, lowTime, startTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_ecg_new);
        initView();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the parse file, stops drawing and drops any pending tick, so the handler does
        // not keep updating views after destruction.
        if (ecgParseManager != null) {
            ecgParseManager.closeReadFile();
        }
        if (pv_ecg_path != null) {
            pv_ecg_path.pauseDraw();
        }
        if (handler != null && handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    private void initView() {
        tagLayer = findViewById(R.id.tag_layer);
        tvZhouLeft = findViewById(R.id.tv_zhou_left);
        tvZhouRight = findViewById(R.id.tv_zhou_right);
        btnHightEcg = findViewById(R.id.btn_high_ecg);
        btnHightEcg.setOnClickListener(this);
        btnLowEcg = findViewById(R.id.btn_low_ecg);
        btnLowEcg.setOnClickListener(this);
        ivTag = findViewById(R.id.iv_tag);
        tvDate = findViewById(R.id.tv_tag_date);
        tvTime = findViewById(R.id.tv_tag_time);
        tvTime1 = findViewById(R.id.tv_time);
        tvTime2 = findViewById(R.id.tv_time2);
        pv_ecg_path = findViewById(R.id.pv_ecg_path);
        iv_ecg_toggle = findViewById(R.id.iv_ecg_toggle);
        sb_ecg_progress = findViewById(R.id.sb_ecg_progress);
        tv_ecg_protime = findViewById(R.id.tv_ecg_protime);
        iv_ecg_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawECG();
            }
        });
        sb_ecg_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The position is applied only when the finger lifts, so the per-second setProgress
            // calls from the tick never reposition drawing.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setPercent(seekBar.getProgress());
            }
        });
        ecgParseManager = new EcgParseManager(this, new EcgParseManager.ParseCallback() {
            @Override
            public void parseOfflineFinish(List<SynthesizeEntity> ecgList) {

            }

            @Override
            public void readEcgComplete(final int length) {
                // runOnUiThread keeps the view updates on the main thread whichever thread invokes
                // the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDialogUtils.closeDialog();
                        startEcgData(length);
                        try {
                            // length counts frames, so dividing by the frames per second gives
                            // whole seconds. The result is capped by timeLeft, so when the intent
                            // carried no "time" the duration becomes 0.
                            int timeSec = length / BleConstants.oneSecondFrame;
                            if (timeSec > timeLeft) timeSec = timeLeft;
                            if (startTime > 0) {
                                long endTime = startTime + timeSec * 1000;
                                tvZhouLeft.setText(DateUtil.getTimeFormat(startTime, "HH:mm"));
                                tvZhouRight.setText(DateUtil.getTimeFormat(endTime, "HH:mm"));
                                String tvTime2Str = DateUtil.timeFormartHR(startTime) + "至"
                                        + DateUtil.timeFormartHR(endTime);
                                tvTime2.setText(tvTime2Str);
                                // A marker's offset is its seconds after the start scaled onto
                                // pbViewWidth, plus 36 dp. For example, 600 s into a 1200 s
                                // recording gives 600*220/1200 = 110 dp. Markers at or before the
                                // start, or under 1 dp, keep margin 0.
                                long hrHighMarginTime = highTime - startTime;
                                if (hrHighMarginTime > 0 && timeSec > 0) {
                                    int hightWidth = (int) ((hrHighMarginTime / 1000) * pbViewWidth / timeSec);
                                    if (hightWidth > 0) {
                                        hrHighMargin = CommonUtil.dip2px(EcgNewAct.this, hightWidth)
                                                + CommonUtil.dip2px(EcgNewAct.this, 36);
                                    }
                                }
                                long hrLowMarginTime = lowTime - startTime;
                                if (hrLowMarginTime > 0 && timeSec > 0) {
                                    int lowWidth = (int) ((hrLowMarginTime / 1000) * pbViewWidth / timeSec);
                                    if (lowWidth > 0) {
                                        hrLowMargin = CommonUtil.dip2px(EcgNewAct.this, lowWidth)
                                                + CommonUtil.dip2px(EcgNewAct.this, 36);
                                    }
                                }
                            }
                            String realTime = DateUtil.getRealTime(EcgNewAct.this, timeSec);
                            // Appended to the duration text calTime already placed there.
                            tvTime1.append(realTime);
                            mAllTimeAtSecond = timeSec;
                            mAllTimeString = DateUtil.secToTime(mAllTimeAtSecond);
                            // Seek bar units are seconds, so progress and sportTime compare
                            // directly with mAllTimeAtSecond.
                            tv_ecg_protime.setText("0'0/" + mAllTimeString);
                            sb_ecg_progress.setMax(mAllTimeAtSecond);
                        } catch (Exception e) {
                            // Any failure is only printed; by this point the dialog is already
                            // closed and drawing has already started.
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void ecgReadFile() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDialogUtils.closeDialog();
                    }
                });
            }
        });
    }

    private void loadData() {
        loadDialogUtils = new LoadDialogUtils(this);
        ecgType = getIntent().getIntExtra("ecgType", 0);
        isLocal = getIntent().getBooleanExtra("local", false);
        // The second argument is a gain constant from the BLE library, passed unchanged.
        pv_ecg_path.setEcgType(ecgType == 0 ? 150 : 250, BleConstants.EXCEPTION_XDT_GAINK);
        long hrTimeHighMsec = getIntent().getLongExtra("hrHighTime", 0);
        long hrTimeLowMsec = getIntent().getLongExtra("hrLowTime", 0);
        int hrHigh = getIntent().getIntExtra("hrHigh", 0);
        btnHightEcg.append("(" + hrHigh + ")");
        int hrLow = getIntent().getIntExtra("hrLow", 0);
        btnLowEcg.append("(" + hrLow + ")");
        // These locals shadow the fields of the same name; calTime copies them in.
        int timeLeft = getIntent().getIntExtra("time", 0);
        long startTime = getIntent().getLongExtra("startTime", 0);
        calTime(timeLeft, startTime, hrTimeHighMsec, hrTimeLowMsec);
        //解析数据
        String ecgData = getIntent().getStringExtra("ec");
        // Without an "ec" extra nothing is parsed or drawn. The pause icon is set up front because
        // playback starts on its own once parsing completes.
        if (!TextUtils.isEmpty(ecgData)) {
            loadDialogUtils.startLoading(getString(R.string.loading_parse_msg));
            iv_ecg_toggle.setImageResource(R.drawable.suspend_icon);
            new ParseEcgAsync().execute(ecgData);
        }
    }

    @SuppressLint("StaticFieldLeak")
    class ParseEcgAsync extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... data) {
            // A recording not uploaded yet is replayed from its local file.
            if (isLocal && new java.io.File(data[0]).exists()) {
                ecgParseManager.parseRealEcgFile(new java.io.File(data[0]), true);
                return null;
            }
            // Otherwise the extra is treated as encoded replay data and decoded according to
            // ecgType.
            ecgParseManager.parseReplayEcg(ecgType, data[0]);
            return null;
        }
    }

    /**
     * Stores the marker and start times for the later offset calculation, and shows the intent's
     * duration before parsing finishes.
     */
    private void calTime(int timeLeft, long startTime, long timeHight, long timeLow) {
        this.highTime = timeHight;
        this.lowTime = timeLow;
        this.timeLeft = timeLeft;
        this.startTime = startTime;
        if (timeLeft > 0) {
            String realTime = DateUtil.secToTime(this, timeLeft);
            tvTime1.setText(realTime);
        }
    }

    @Override
    public void onClick(View v) {
        // Highlights the chosen button, resets the other one, and moves the tag to that marker's
        // time and offset.
        switch (v.getId()) {
            case R.id.btn_high_ecg:
                btnHightEcg.setBackgroundResource(R.drawable.ecg_blue_select);
                btnHightEcg.setTextColor(getResources().getColor(R.color.white));
                btnLowEcg.setBackgroundResource(R.drawable.ecg_blue_default);
                btnLowEcg.setTextColor(getResources().getColor(R.color.main_theme_color));
                setClickTime(btnHightEcg, hrHighMargin, highTime);
                break;
            case R.id.btn_low_ecg:
                btnHightEcg.setBackgroundResource(R.drawable.ecg_blue_default);
                btnHightEcg.setTextColor(getResources().getColor(R.color.main_theme_color));
                btnLowEcg.setBackgroundResource(R.drawable.ecg_blue_select);
                btnLowEcg.setTextColor(getResources().getColor(R.color.white));
                setClickTime(btnLowEcg, hrLowMargin, lowTime);
                break;
        }
    }

    /**
     * Shows the event's date and time, then places the arrow ivTag at the marker offset. tagLayer
     * is treated as 70 dp wide and is centred on the arrow only when the offset exceeds half that
     * width; otherwise it keeps its previous margin. For example, with 210 px for 70 dp and a
     * margin of 300 px, the layer's left margin becomes 195 px.
     */
    private void setClickTime(TextView tvHightOrLowEcg, int margin, long time) {
        tvDate.setText(DateUtil.getTimeFormat(time, "yyyy.MM.dd"));
        tvTime.setText(DateUtil.getTimeFormat(time, "HH:mm:ss"));
        if (margin > 0) {
            RelativeLayout.LayoutParams ivTagParams = (RelativeLayout.LayoutParams) ivTag.getLayoutParams();
            ivTagParams.leftMargin = margin;
            ivTag.setLayoutParams(ivTagParams);
            ivTag.setVisibility(View.VISIBLE);
            int tagHalfWidth = CommonUtil.dip2px(this, 70) / 2;
            if (margin > tagHalfWidth) {
                RelativeLayout.LayoutParams llTagParams = (RelativeLayout.LayoutParams) tagLayer.getLayoutParams();
                llTagParams.leftMargin = margin - tagHalfWidth;
                tagLayer.setLayoutParams(llTagParams);
            }
            tagLayer.setVisibility(View.VISIBLE);
        } else {
            // A zero margin, meaning no usable offset was computed, falls back to a fixed 40 dp
            // position.
            RelativeLayout.LayoutParams ivTagParams = (RelativeLayout.LayoutParams) ivTag.getLayoutParams();
            ivTagParams.leftMargin = CommonUtil.dip2px(this, 40);
            ivTag.setLayoutParams(ivTagParams);
            ivTag.setVisibility(View.VISIBLE);
            tagLayer.setVisibility(View.VISIBLE);
        }
    }

    //    进行数据处理
    private int sportTime = 0;
    private boolean isPause = false;//判断心电图是否暂停
    /**
     * Static frame list handed to the view when drawing starts.
     */
    public static List<Integer> ecgActList;
    // 使用Handler处理结果
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The next tick is queued only inside this branch, so pausing ends the chain. The
            // message queued on the end-of-playback pass is consumed without effect.
            if (!isPause) {
                sportTime++;
                String sportTimeString = DateUtil.secToTime(sportTime);
                tv_ecg_protime.setText(sportTimeString + "/" + mAllTimeString);
                sb_ecg_progress.setProgress(sportTime);
                if (sportTime >= mAllTimeAtSecond) {
                    // At the end, drawing rewinds to frame 0 and sportTime to 0, the seek bar
                    // returns to the start and playback pauses.
                    setPercent(0);
                    sb_ecg_progress.setProgress(sportTime);
                    isPause = true;
                    iv_ecg_toggle.setImageResource(R.drawable.play_icon);
                    pv_ecg_path.pauseDraw();
                }
                //再次监听
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    /**
     * A frame count of 0 leaves both the clock and the drawing idle.
     */
    private void startEcgData(int ecgIndex) {
        if (ecgIndex > 0) {
            handler.sendEmptyMessage(1);
            pv_ecg_path.drawOfflineEcg(ecgActList);
        }
    }

    /**
     * 判断心电是否暂停绘制
     */
    private void toggleDrawECG() {
        if (!isPause) {
            isPause = true;
            iv_ecg_toggle.setImageResource(R.drawable.play_icon);
            pv_ecg_path.pauseDraw();
        } else {
            isPause = false;
            iv_ecg_toggle.setImageResource(R.drawable.suspend_icon);
            // Restarts from 0 when the clock sits exactly at the end.
            if (sportTime == mAllTimeAtSecond) {
                setPercent(0);
                sb_ecg_progress.setProgress(sportTime);
            }
            pv_ecg_path.startDraw();
            // Pending ticks are cleared first, so resuming never leaves two tick chains running
            // and advancing twice a second.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }


    /**
     * 更新视图
     *
     * @param time
     */
    private void setPercent(int time) {
        // Converts seconds to a frame index for the view. For example, 10 s gives 10 *
        // oneSecondFrame.
        sportTime = time;
        int timeIndex = time * BleConstants.oneSecondFrame;//计算上下标索引
        pv_ecg_path.setDrawIndex(timeIndex);
    }


}
