/*
 * Shows a detail screen for five categories, each picked by one of five tab-like buttons that all
 * redraw one shared set of text views and a progress bar. onCreate binds the views and hands off
 * to initData, which reads five float scores from the launching Intent, builds five styled
 * treatment texts for the device locale, caches the two button colors and opens category 0. After
 * that, each button tap goes through onClick to switchContent, which recolors the buttons, colors
 * the score red or green against a per-category constant, and swaps in that category's strings and
 * cached text. Nothing is reloaded after startup, so every tap redraws the page from values fixed
 * in initData.
 */
package com.jalroto.hx.ui.report;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.DateUtil;

import java.util.Locale;

/**
 * Registers itself as the click listener of all five buttons, so onClick must tell them apart by
 * view id.
 */
public class DiseaseDetailAct extends BaseAct implements View.OnClickListener {

    private ProgressBar pb_record;
    private TextView tvValue;
    private TextView tvDesc;
    private TextView tvZhiliao;
    private TextView tvXiguan;
    private TextView tvOther;

    private TextView btnGuan;
    private TextView btnGao;
    private TextView btnNao;
    private TextView btnXin;
    private TextView btnDong;

    /**
     * Button text colors loaded once in initData; setBtnSelect reads them on every switch, so they
     * must be set before the first switchContent call.
     */
    private int selectTextColor;
    private int deafultTextColor;

    /**
     * Styled treatment texts indexed 1 to 5 by category; they stay null until initZhiliao runs and
     * stay null for good when the locale language is neither "zh" nor "en".
     */
    private Spanned zhliao1 = null;
    private Spanned zhliao2 = null;
    private Spanned zhliao3 = null;
    private Spanned zhliao4 = null;
    private Spanned zhliao5 = null;

    /**
     * Scores taken from the launching Intent; a missing extra leaves 0.
     */
    private float userGuan = 0.0f;
    private float userGao = 0.0f;
    private float userDong = 0.0f;
    private float userXin = 0.0f;
    private float userNao = 0.0f;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_disease_detail);
        pb_record = findViewById(R.id.pb_record);
        // Progress runs from 0 to 50, and ProgressBar clamps larger values, so any score of 50 or
        // more shows a full bar.
        pb_record.setMax(50);

        btnGuan = findViewById(R.id.btn_guan);
        btnGuan.setOnClickListener(this);
        btnGao = findViewById(R.id.btn_gao);
        btnGao.setOnClickListener(this);
        btnNao = findViewById(R.id.btn_nao);
        btnNao.setOnClickListener(this);
        btnXin = findViewById(R.id.btn_xin);
        btnXin.setOnClickListener(this);
        btnDong = findViewById(R.id.btn_dong);
        btnDong.setOnClickListener(this);

        tvValue = findViewById(R.id.tv_value);
        tvDesc = findViewById(R.id.tv_desc);
        tvZhiliao = findViewById(R.id.tv_zhiliao);
        tvXiguan = findViewById(R.id.tv_xiguan);
        tvOther = findViewById(R.id.tv_other);
        // Runs only after every view above is bound, because initData ends by drawing category 0
        // into them.
        initData();
    }

    private void initData() {
        // Must run before switchContent(0), since case 0 reads zhliao1.
        initZhiliao();
        selectTextColor = getResources().getColor(R.color.main_theme_color);
        deafultTextColor = getResources().getColor(R.color.default_text_color_gray);
        userGuan = getIntent().getFloatExtra("guan", 0);
        userGao = getIntent().getFloatExtra("gao", 0);
        userDong = getIntent().getFloatExtra("dong", 0);
        // The extra key here is "xinli", not "xin", so a caller must use that exact key for
        // category 3.
        userXin = getIntent().getFloatExtra("xinli", 0);
        userNao = getIntent().getFloatExtra("nao", 0);

        // Draws category 0 as the opening page, matching btnGuan being the first button
        // highlighted.
        switchContent(0);
    }

    /**
     * Highlights exactly the button whose position equals index and resets the other four; any
     * index outside 0 to 4 leaves all five in the default color.
     */
    private void setBtnSelect(int index) {
        btnGuan.setTextColor(index == 0 ? selectTextColor : deafultTextColor);
        btnGao.setTextColor(index == 1 ? selectTextColor : deafultTextColor);
        btnNao.setTextColor(index == 2 ? selectTextColor : deafultTextColor);
        btnXin.setTextColor(index == 3 ? selectTextColor : deafultTextColor);
        btnDong.setTextColor(index == 4 ? selectTextColor : deafultTextColor);
    }

    /**
     * Redraws the shared views for one category: 0 guan, 1 gao, 2 nao, 3 xin, 4 dong, which
     * differs from the field order. An index outside 0 to 4 matches no case, so only the button
     * colors change.
     */
    private void switchContent(int index) {
        setBtnSelect(index);
        switch (index) {
            case 0:
                // Strictly greater means a score equal to the constant still counts as green; only
                // a value above it turns the text and bar red.
                if (userGuan > Constants.AVG_GUANXINBING) {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_red));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_red_bg));
                } else {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_green));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_green_bg));
                }
                // The label string, the score as formatted by DateUtil.getUnitsNum and a literal
                // "%" are joined into one line.
                tvValue.setText(getString(R.string.guanxinbing) + DateUtil.getUnitsNum(userGuan) + "%");
                // The cast truncates toward zero, so a score of 23.8 draws 23 of the 50 steps.
                pb_record.setProgress((int) userGuan);
                tvDesc.setText(getString(R.string.disease_detail_1));
                tvXiguan.setText(getString(R.string.disease_detail_5));
                tvOther.setText(getString(R.string.disease_detail_7));
                // Null when no treatment text was built for the locale, and a TextView shows null
                // text as empty.
                tvZhiliao.setText(zhliao1);
                break;
            case 1:
                // Same red/green rule as case 0, against its own constant.
                if (userGao > Constants.AVG_GAOXUEYA) {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_red));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_red_bg));
                } else {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_green));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_green_bg));
                }
                tvValue.setText(getString(R.string.gaoxueya) + DateUtil.getUnitsNum(userGao) + "%");
                pb_record.setProgress((int) userGao);
                tvDesc.setText(getString(R.string.disease_detail_8));
                tvXiguan.setText(getString(R.string.disease_detail_9));
                tvOther.setText(getString(R.string.disease_detail_10));
                tvZhiliao.setText(zhliao2);
                break;
            case 2:
                // Category 2 is driven by userNao and the "nao" strings, though its button is the
                // third in setBtnSelect.
                if (userNao > Constants.AVG_NAOCU) {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_red));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_red_bg));
                } else {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_green));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_green_bg));
                }
                tvValue.setText(getString(R.string.naozuzhong) + DateUtil.getUnitsNum(userNao) + "%");
                pb_record.setProgress((int) userNao);
                tvDesc.setText(getString(R.string.disease_detail_nao_1));
                tvXiguan.setText(getString(R.string.disease_detail_nao_2));
                tvOther.setText(getString(R.string.disease_detail_nao_3));
                tvZhiliao.setText(zhliao3);
                break;
            case 3:
                // Compared with AVG_XINLI, matching the "xinli" Intent key read in initData.
                if (userXin > Constants.AVG_XINLI) {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_red));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_red_bg));
                } else {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_green));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_green_bg));
                }
                tvValue.setText(getString(R.string.xinli) + DateUtil.getUnitsNum(userXin) + "%");
                pb_record.setProgress((int) userXin);
                tvDesc.setText(getString(R.string.disease_detail_xin_1));
                tvXiguan.setText(getString(R.string.disease_detail_xin_2));
                tvOther.setText(getString(R.string.disease_detail_xin_3));
                tvZhiliao.setText(zhliao4);
                break;
            case 4:
                // Last case; userDong is read into the fourth field but shown at index 4.
                if (userDong > Constants.AVG_DONGMAI) {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_red));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_red_bg));
                } else {
                    tvValue.setTextColor(getResources().getColor(R.color.text_color_green));
                    pb_record.setProgressDrawable(getResources().getDrawable(R.drawable.progress_green_bg));
                }
                tvValue.setText(getString(R.string.dongmai) + DateUtil.getUnitsNum(userDong) + "%");
                pb_record.setProgress((int) userDong);
                tvDesc.setText(getString(R.string.disease_detail_dong_1));
                tvXiguan.setText(getString(R.string.disease_detail_dong_2));
                tvOther.setText(getString(R.string.disease_detail_dong_3));
                // Uses zhliao5, the final text built in initZhiliao.
                tvZhiliao.setText(zhliao5);
                break;
        }
    }

    /**
     * Picks one set of five HTML strings by the default locale, checked once per Activity
     * creation. Language "zh" with country "TW" or "HK" gets the traditional-script set, any other
     * "zh" country gets the simplified set, "en" also gets the simplified set, and any other
     * language builds nothing.
     */
    private void initZhiliao() {
        String language = Locale.getDefault().getLanguage();
        if (TextUtils.equals(language, "zh")) {//更具地区显示简体和繁体
            String country = Locale.getDefault().getCountry();
            if (TextUtils.equals(country, "TW") || TextUtils.equals(country, "HK")) {
                // Each string wraps its body text in one dark gray font tag and a single figure in
                // red, so Html.fromHtml yields a Spanned with two colors.
                zhliao1 = Html.fromHtml("<font color=#202020>治療包括藥物如阿司匹林，降脂藥等和其他手段以減少心肌缺血和恢復或改善冠脈血流。不完全統計，在華南地區，可能院內外1年產生的醫療費用為</font><font color=#ff0000>142,680</font><font color=#202020>元。</font>");
                zhliao2 = Html.fromHtml("<font color=#202020>治療包括生活方式改變和使用降壓藥物，以及其他並發癥的治療。據不完全統計，在華南地區，可能院內外1年產生的醫療費用為</font><font color=#ff0000>45,054</font><font color=#202020>元。</font>");
                zhliao3 = Html.fromHtml("<font color=#202020>治療可能包括可減少血栓或溶栓的藥物，有時需行手術或血管成形術。據不完全統計，在華南地區，可能院內外1年產生的醫療費用為</font><font color=#ff0000>136,080</font><font color=#202020>元。</font>");
                zhliao4 = Html.fromHtml("<font color=#202020>醫生常常會集中精力治療引起心力衰竭的病因，改變生活方式，以及通過藥物治療和手術或其他幹預方式治療心力衰竭。據不完全統計，在華南地區，可能院內外1年產生的醫療費用為</font><font color=#ff0000>146,080</font><font color=#202020>元。</font>");
                zhliao5 = Html.fromHtml("<font color=#202020>治療包括藥物和其他手段以減少心肌缺血和恢復或改善冠脈血流。在廣東地區，院內治療可能1年產生的醫療費用為</font><font color=#ff0000>98,700</font><font color=#202020>元。</font>");
            } else {
                zhliao1 = Html.fromHtml("<font color=#202020>治疗包括药物如阿司匹林，降脂药等和其他手段以减少心肌缺血和恢复或改善冠脉血流。不完全统计，在华南地区，可能院内外1年产生的医疗费用为</font><font color=#ff0000>142,680</font><font color=#202020>元。</font>");
                zhliao2 = Html.fromHtml("<font color=#202020>治疗包括生活方式改变和使用降压药物，以及其他并发症的治疗。据不完全统计，在华南地区，可能院内外1年产生的医疗费用为</font><font color=#ff0000>45,054</font><font color=#202020>元。</font>");
                zhliao3 = Html.fromHtml("<font color=#202020>治疗可能包括可减少血栓或溶栓的药物，有时需行手术或血管成形术。据不完全统计，在华南地区，可能院内外1年产生的医疗费用为</font><font color=#ff0000>136,080</font><font color=#202020>元。</font>");
                zhliao4 = Html.fromHtml("<font color=#202020>医生常常会集中精力治疗引起心力衰竭的病因，改变生活方式，以及通过药物治疗和手术或其他干预方式治疗心力衰竭。据不完全统计，在华南地区，可能院内外1年产生的医疗费用为</font><font color=#ff0000>146,080</font><font color=#202020>元。</font>");
                zhliao5 = Html.fromHtml("<font color=#202020>治疗包括药物和其他手段以减少心肌缺血和恢复或改善冠脉血流。在广东地区，院内治疗可能1年产生的医疗费用为</font><font color=#ff0000>98,700</font><font color=#202020>元。</font>");
            }
        } else if (TextUtils.equals(language, "en")) {
            // The same simplified-script strings as the "zh" branch; changing one set does not
            // change the other.
            zhliao1 = Html.fromHtml("<font color=#202020>治疗包括药物如阿司匹林，降脂药等和其他手段以减少心肌缺血和恢复或改善冠脉血流。不完全统计，在华南地区，可能院内外1年产生的医疗费用为</font><font color=#ff0000>142,680</font><font color=#202020>元。</font>");
            zhliao2 = Html.fromHtml("<font color=#202020>治疗包括生活方式改变和使用降压药物，以及其他并发症的治疗。据不完全统计，在华南地区，可能院内外1年产生的医疗费用为</font><font color=#ff0000>45,054</font><font color=#202020>元。</font>");
            zhliao3 = Html.fromHtml("<font color=#202020>治疗可能包括可减少血栓或溶栓的药物，有时需行手术或血管成形术。据不完全统计，在华南地区，可能院内外1年产生的医疗费用为</font><font color=#ff0000>136,080</font><font color=#202020>元。</font>");
            zhliao4 = Html.fromHtml("<font color=#202020>医生常常会集中精力治疗引起心力衰竭的病因，改变生活方式，以及通过药物治疗和手术或其他干预方式治疗心力衰竭。据不完全统计，在华南地区，可能院内外1年产生的医疗费用为</font><font color=#ff0000>146,080</font><font color=#202020>元。</font>");
            zhliao5 = Html.fromHtml("<font color=#202020>治疗包括药物和其他手段以减少心肌缺血和恢复或改善冠脉血流。在广东地区，院内治疗可能1年产生的医疗费用为</font><font color=#ff0000>98,700</font><font color=#202020>元。</font>");
        }
    }

    @Override
    public void onClick(View v) {
        // Maps each button id to its category index; clicks from any other view fall through with
        // no change.
        switch (v.getId()) {
            case R.id.btn_guan:
                // Index 0 here must match the case and setBtnSelect position that btnGuan uses.
                switchContent(0);
                break;
            case R.id.btn_gao:
                switchContent(1);
                break;
            case R.id.btn_nao:
                switchContent(2);
                break;
            case R.id.btn_xin:
                switchContent(3);
                break;
            case R.id.btn_dong:
                switchContent(4);
                break;
        }
    }
}
