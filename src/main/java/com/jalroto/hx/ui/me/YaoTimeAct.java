/*
 * Builds one checkbox per entry of WEEK_LABELS and ticks those whose 1-based position, as a
 * string, appears in the "weeks" JSON extra. Save collects the ticked positions back into a JSON
 * string array plus a display string, returns both as RESULT_OK and finishes.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.view.TopbarView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 用药提醒的重复日期：周一到周日多选。
 * 传入 "weeks"（JSON 数组，如 ["1","3"]，可为空）；保存时返回 "result"（新的 JSON 数组）和 "showList"（显示文字）。
 */
public class YaoTimeAct extends BaseAct {

    /**
     * Array order defines the day numbers: index 0 is stored as "1" and index 6 as "7".
     */
    private static final int[] WEEK_LABELS = {R.string.week_1, R.string.week_2, R.string.week_3,
            R.string.week_4, R.string.week_5, R.string.week_6, R.string.week_7};
    /**
     * Parallel to WEEK_LABELS; position i holds the box for day i + 1.
     */
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_yao_time);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getString(R.string.yao_time_title));
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        List<String> weeks = null;
        String weeksJson = getIntent().getStringExtra("weeks");
        // A missing, empty or unparsable extra leaves weeks null and every box unchecked; a parse
        // error is only printed.
        if (!TextUtils.isEmpty(weeksJson)) {
            try {
                weeks = new Gson().fromJson(weeksJson, new TypeToken<List<String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LinearLayout llWeeks = (LinearLayout) findViewById(R.id.ll_weeks);
        // 50 dp converted to pixels, so each row is 150 px at density 3.
        int height = (int) (50 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < WEEK_LABELS.length; i++) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(getString(WEEK_LABELS[i]));
            // Matching is by string, so the box at i = 2 is ticked only if the list contains "3".
            checkBox.setChecked(weeks != null && weeks.contains(String.valueOf(i + 1)));
            llWeeks.addView(checkBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            checkBoxes.add(checkBox);
        }
    }

    private void save() {
        List<String> weeks = new ArrayList<>();
        StringBuilder showList = new StringBuilder();
        // With the first and third boxes ticked, result is ["1","3"] and showList joins their
        // labels with "、"; with none ticked, the extras are "[]" and "".
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                weeks.add(String.valueOf(i + 1));
                if (showList.length() > 0) {
                    showList.append("、");
                }
                showList.append(getString(WEEK_LABELS[i]));
            }
        }
        Intent intent = new Intent();
        intent.putExtra("result", new Gson().toJson(weeks));
        intent.putExtra("showList", showList.toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
