/*
 * Fills the top block of a sport report. It has four rows: a status score, average heart rate,
 * step count and an arrhythmia count. Each row shows a number, a verdict string, a face icon and a
 * color. loadReportData passes each SportEntity field to its setter, and the setters can also be
 * called on their own. Each setter puts its value into one of two or three bands with fixed
 * thresholds and applies that band's color to the label, the value and both side texts of the row.
 * setReportWarm parses the arrhythmia data from JSON with Gson and turns premature-beat counts
 * into per-minute rates using the session time.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.entity.ArhythmiaEntity;
import com.jalroto.hx.entity.SportEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * 运动报告 顶部数据
 */
public class ReportTopView extends RelativeLayout {
    private ImageView ivHR;
    private ImageView ivStep;
    private ImageView ivHeart;

    private TextView tvStatus;
    private TextView tvHRLabel;
    private TextView tvStepLabel;
    private TextView tvHeartLabel;

    private TextView tvStatusScore;
    private TextView tvHR;
    private TextView tvHR1;
    private TextView tvHR2;

    private TextView tvStep;
    private TextView tvStep1;
    private TextView tvStep2;


    private TextView tvHeart;
    private TextView tvHeart1;
    private TextView tvHeart2;

    public ReportTopView(Context context) {
        super(context);
        initView(context);
    }

    public ReportTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ReportTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Binds every row's views once. All setters write into these fields and assume they are bound.
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.v_top_chat, this);
        tvStatus = (TextView) view.findViewById(R.id.tv_status);
        tvStatusScore = (TextView) view.findViewById(R.id.tv_status_score);
        tvHRLabel = (TextView) view.findViewById(R.id.tv_avg_label);
        tvHR = (TextView) view.findViewById(R.id.tv_avg);
        tvHR1 = (TextView) view.findViewById(R.id.tv_avg1);
        tvHR2 = (TextView) view.findViewById(R.id.tv_avg2);
        ivHR = (ImageView) view.findViewById(R.id.iv_avg);
        tvStepLabel = (TextView) view.findViewById(R.id.tv_step_label);
        tvStep = (TextView) view.findViewById(R.id.tv_step);
        tvStep1 = (TextView) view.findViewById(R.id.tv_step1);
        tvStep2 = (TextView) view.findViewById(R.id.tv_step2);
        ivStep = (ImageView) view.findViewById(R.id.iv_step);
        tvHeartLabel = (TextView) view.findViewById(R.id.tv_heart_label);
        tvHeart = (TextView) view.findViewById(R.id.tv_heart);
        tvHeart1 = (TextView) view.findViewById(R.id.tv_heart1);
        tvHeart2 = (TextView) view.findViewById(R.id.tv_heart2);
        ivHeart = (ImageView) view.findViewById(R.id.iv_heart);
    }

    /**
     * 加载数据
     *
     * @param data
     */
    public void loadReportData(SportEntity data) {
        // A null entity leaves every row as it was.
        if (data != null) {
            setReportStatus(data.xlm);
            setReportAVG(data.ahr);
            setReportStep(data.steps);
            setReportWarm(data.arhythmia, data.time);
        }
    }


    /**
     * 设置运动状态
     *
     * @param xlmValue
     */
    public void setReportStatus(int xlmValue) {
        tvStatusScore.setText(String.valueOf(xlmValue));
        // Three bands: 0 to 49 is red, 50 to 69 uses the goal color, and anything else is green.
        // For example, 49 is red, 50 uses the goal color and 70 is green. A negative score also
        // falls into the green branch.
        if (xlmValue >= 0 && xlmValue < 50) {
            tvStatusScore.setTextColor(getResources().getColor(R.color.text_color_red));
            tvStatus.setTextColor(getResources().getColor(R.color.text_color_red));
            tvStatus.setText(getResources().getString(R.string.report_status_1));
        } else if (xlmValue >= 50 && xlmValue < 70) {
            tvStatusScore.setTextColor(getResources().getColor(R.color.default_goal_color));
            tvStatus.setTextColor(getResources().getColor(R.color.default_goal_color));
            tvStatus.setText(getResources().getString(R.string.report_status_2));
        } else {
            tvStatusScore.setTextColor(getResources().getColor(R.color.text_color_green));
            tvStatus.setTextColor(getResources().getColor(R.color.text_color_green));
            tvStatus.setText(getResources().getString(R.string.report_status_3));
        }
    }

    /**
     * 平均心率
     *
     * @param ahrValue
     */
    public void setReportAVG(int ahrValue) {
        tvHR.setText(String.valueOf(ahrValue));
        // Below 50 and above 100 are both red with different verdict text. Values from 50 to 100
        // inclusive are green, so 100 is normal and 101 is high.
        if (ahrValue < 50) {//心率过低
            tvHR2.setText(getResources().getString(R.string.index_hr_1));
            ivHR.setImageResource(R.drawable.jusang);
            tvHRLabel.setTextColor(getResources().getColor(R.color.text_color_red));
            tvHR.setTextColor(getResources().getColor(R.color.text_color_red));
            tvHR1.setTextColor(getResources().getColor(R.color.text_color_red));
            tvHR2.setTextColor(getResources().getColor(R.color.text_color_red));
        } else if (ahrValue > 100) {//心率过高
            tvHR2.setText(getResources().getString(R.string.index_hr_2));
            ivHR.setImageResource(R.drawable.jusang);
            tvHRLabel.setTextColor(getResources().getColor(R.color.text_color_red));
            tvHR.setTextColor(getResources().getColor(R.color.text_color_red));
            tvHR1.setTextColor(getResources().getColor(R.color.text_color_red));
            tvHR2.setTextColor(getResources().getColor(R.color.text_color_red));
        } else { //平均心率正常
            tvHR2.setText(getResources().getString(R.string.index_hr_3));
            ivHR.setImageResource(R.drawable.daxiao);
            tvHRLabel.setTextColor(getResources().getColor(R.color.text_color_green));
            tvHR.setTextColor(getResources().getColor(R.color.text_color_green));
            tvHR1.setTextColor(getResources().getColor(R.color.text_color_green));
            tvHR2.setTextColor(getResources().getColor(R.color.text_color_green));
        }
    }

    /**
     * 步数
     *
     * @param stepValue
     */
    public String setReportStep(int stepValue) {
        // Sets the row and also returns a tip string built from the count, which this view does
        // not show itself. The bands are: below 3000 is red, 3000 to 9999 uses the goal color, and
        // 10000 or more is green. The two lower bands share the same verdict text and differ only
        // in icon and color.
        String step;
        tvStep.setText(String.valueOf(stepValue));
        if (stepValue < 3000) {
            tvStep2.setText(getResources().getString(R.string.index_avg_1));
            ivStep.setImageResource(R.drawable.jusang);
            tvStepLabel.setTextColor(getResources().getColor(R.color.text_color_red));
            tvStep.setTextColor(getResources().getColor(R.color.text_color_red));
            tvStep1.setTextColor(getResources().getColor(R.color.text_color_red));
            tvStep2.setTextColor(getResources().getColor(R.color.text_color_red));
            // The tip template is filled with the step count as text. For example, 2500 goes into
            // step_top_tip1.
            step = String.format(getResources().getString(R.string.step_top_tip1), String.valueOf(stepValue));
        } else if (stepValue >= 3000 & stepValue < 10000) {
            tvStep2.setText(getResources().getString(R.string.index_avg_1));
            ivStep.setImageResource(R.drawable.weixiao);
            tvStepLabel.setTextColor(getResources().getColor(R.color.default_goal_color));
            tvStep.setTextColor(getResources().getColor(R.color.default_goal_color));
            tvStep1.setTextColor(getResources().getColor(R.color.default_goal_color));
            tvStep2.setTextColor(getResources().getColor(R.color.default_goal_color));
            step = String.format(getResources().getString(R.string.step_top_tip2), String.valueOf(stepValue));
        } else {
            tvStep2.setText(getResources().getString(R.string.index_avg_2));
            ivStep.setImageResource(R.drawable.daxiao);
            tvStepLabel.setTextColor(getResources().getColor(R.color.text_color_green));
            tvStep.setTextColor(getResources().getColor(R.color.text_color_green));
            tvStep1.setTextColor(getResources().getColor(R.color.text_color_green));
            tvStep2.setTextColor(getResources().getColor(R.color.text_color_green));
            step = String.format(getResources().getString(R.string.step_top_tip3), String.valueOf(stepValue));
        }
        return step;
    }

    /**
     * 心脏疾病
     *
     * @param arhythmiaJson 心律失常数据(JSON)
     * @param time          时长(秒)
     */
    public void setReportWarm(String arhythmiaJson, int time) {
        // Null or empty JSON returns early, leaving the heart row unchanged.
        if (TextUtils.isEmpty(arhythmiaJson)) return;
        Gson gson = new Gson();
        // The whole string is parsed into one ArhythmiaEntity. Malformed JSON makes Gson throw
        // instead of returning.
        ArhythmiaEntity data = gson.fromJson(arhythmiaJson, new TypeToken<ArhythmiaEntity>() {
        }.getType());
        // A null parse result is replaced with a default entity, so the code below can read it
        // without a null check.
        data = data == null ? new ArhythmiaEntity() : data;
        int total = data.getTotal();
        tvHeart.setText(String.valueOf(total));
        // A total of zero means the green verdict. The per-type counts are only examined when the
        // total is nonzero.
        if (total == 0) {
            tvHeart2.setText(getResources().getString(R.string.index_avg_5));
            ivHeart.setImageResource(R.drawable.daxiao);
            tvHeartLabel.setTextColor(getResources().getColor(R.color.text_color_green));
            tvHeart.setTextColor(getResources().getColor(R.color.text_color_green));
            tvHeart1.setTextColor(getResources().getColor(R.color.text_color_green));
            tvHeart2.setTextColor(getResources().getColor(R.color.text_color_green));
        } else {
            // A missing category counts as 0 rather than failing.
            int tachycardia = data.tachycardia == null ? 0 : data.tachycardia.count;
            int bradycardia = data.bradycardia == null ? 0 : data.bradycardia.count;
            int apb = data.apb == null ? 0 : data.apb.count;
            int pvc = data.pvc == null ? 0 : data.pvc.count;
            int arrest = data.arrest == null ? 0 : data.arrest.count;
            int vt = data.vt == null ? 0 : data.vt.count;
            // Converts the duration from seconds to minutes, keeping the fraction. For example,
            // time = 150 gives rate = 2.5, and apb = 30 then gives apbRate = 12, which is not over
            // 12. A zero duration leaves both rates 0.
            float rate = time / 60f;
            float apbRate = 0;
            float pvcRate = 0;
            if (rate != 0) {
                apbRate = apb / rate;
                pvcRate = pvc / rate;
            }
            // The row turns red if any one rule is met: more than 10 tachycardia, more than 5
            // bradycardia, apb or pvc above 12 per minute, or at least one arrest or vt. For
            // example, time = 600 with pvc = 130 gives 13 per minute, which is red. If no rule is
            // met, the row uses the goal color.
            if (tachycardia > 10 || bradycardia > 5 || apbRate > 12 || pvcRate > 12 || arrest >= 1 || vt >= 1) {
                tvHeart2.setText(getResources().getString(R.string.index_avg_3));
                ivHeart.setImageResource(R.drawable.jusang);
                tvHeartLabel.setTextColor(getResources().getColor(R.color.text_color_red));
                tvHeart.setTextColor(getResources().getColor(R.color.text_color_red));
                tvHeart1.setTextColor(getResources().getColor(R.color.text_color_red));
                tvHeart2.setTextColor(getResources().getColor(R.color.text_color_red));
            } else {
                tvHeart2.setText(getResources().getString(R.string.index_avg_4));
                ivHeart.setImageResource(R.drawable.weixiao);
                tvHeartLabel.setTextColor(getResources().getColor(R.color.default_goal_color));
                tvHeart.setTextColor(getResources().getColor(R.color.default_goal_color));
                tvHeart1.setTextColor(getResources().getColor(R.color.default_goal_color));
                tvHeart2.setTextColor(getResources().getColor(R.color.default_goal_color));
            }
        }
    }
}
