/*
 * Loads the alert switch and the two thresholds from SharedPreferences; a stored 0 counts as unset
 * and is replaced by the defaults. Toggling the switch or confirming a dialog value writes to both
 * SharedPreferences and the static StatusConstants fields, then refreshes the labels. The dialogs
 * offer values in steps of 5 within fixed ranges.
 */
package com.jalroto.hx.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.view.BottomSelectDialog;
import com.jalroto.hx.view.CommonItemView;
import com.jalroto.hx.view.TopbarView;

import java.util.ArrayList;

/**
 * 心率预警设置：开关和过快/过慢的心率值。
 * 每次修改立即写入 SP（WARM_OPEN_KEY、WARM_FAST_KEY、WARM_SLOW_KEY）和 StatusConstants，
 * 测量中的预警（BleServiceProxy）马上按新值判断，下次启动由 MainAct 读回。
 */
public class WarmAct extends BaseAct implements View.OnClickListener {

    /** 没有设置过时显示的默认值 */
    public static final int DEFAULT_FAST = 100;
    public static final int DEFAULT_SLOW = 50;

    private CommonItemView fastItem;
    private CommonItemView slowItem;
    /**
     * The current thresholds; after each saveValues they match what is stored and what is
     * displayed.
     */
    private int fast;
    private int slow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_warm);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getString(R.string.warm_title));

        boolean open = SharedPreferencesUtil.getBooleanValueFromSP(BleConstants.WARM_OPEN_KEY);
        fast = SharedPreferencesUtil.getIntValueFromSP(BleConstants.WARM_FAST_KEY);
        slow = SharedPreferencesUtil.getIntValueFromSP(BleConstants.WARM_SLOW_KEY);
        // A stored 0 is treated as unset, so a threshold can never be 0 on this screen.
        if (fast == 0) {
            fast = DEFAULT_FAST;
        }
        if (slow == 0) {
            slow = DEFAULT_SLOW;
        }

        Switch swWarm = (Switch) findViewById(R.id.sw_warm);
        swWarm.setChecked(open);
        swWarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtil.putBooleanValueToSP(BleConstants.WARM_OPEN_KEY, isChecked);
                StatusConstants.IS_START_WARM = isChecked;
                // Toggling also saves both thresholds, so on first use switching on persists the
                // defaults 100 and 50 even if neither was picked.
                saveValues();
            }
        });
        fastItem = (CommonItemView) findViewById(R.id.fast_item);
        fastItem.setOnClickListener(this);
        slowItem = (CommonItemView) findViewById(R.id.slow_item);
        slowItem.setOnClickListener(this);
        showValues();
    }

    private void showValues() {
        fastItem.setRightText(fast + getString(R.string.warm_unit));
        slowItem.setRightText(slow + getString(R.string.warm_unit));
    }

    private void saveValues() {
        SharedPreferencesUtil.putIntValueFromSP(BleConstants.WARM_FAST_KEY, fast);
        SharedPreferencesUtil.putIntValueFromSP(BleConstants.WARM_SLOW_KEY, slow);
        // The static fields are updated in the same step as the stored values, so a measurement
        // already running uses the new limits without rereading SharedPreferences.
        StatusConstants.WARM_FAST_HEART = fast;
        StatusConstants.WARM_SLOW_HEART = slow;
        showValues();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fast_item:
                // The ranges 90 to 180 and 30 to 80 do not overlap, so values picked here always
                // leave fast above slow.
                showSelectDialog(getString(R.string.warm_fast_label), 90, 180, fast, true);
                break;
            case R.id.slow_item:
                showSelectDialog(getString(R.string.warm_slow_label), 30, 80, slow, false);
                break;
            default:
        }
    }

    private void showSelectDialog(String title, int min, int max, int value, final boolean isFast) {
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        // index ends at the last step not above value. For fast = 100 the list is 90, 95, 100, …
        // and index is 2; a stored 102 also selects 100; a value below min leaves index 0.
        for (int i = min; i <= max; i += 5) {
            if (i <= value) {
                index = list.size();
            }
            list.add(String.valueOf(i));
        }
        BottomSelectDialog dialog = new BottomSelectDialog(this, R.style.BottomDialog);
        dialog.initData(title, list, index, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String selectTxt) {
                int picked = Integer.parseInt(selectTxt);
                if (isFast) {
                    fast = picked;
                } else {
                    slow = picked;
                }
                // The picked value is saved immediately, with no separate save button; cancelling
                // changes nothing.
                saveValues();
            }

            @Override
            public void cancelClick() {
            }
        });
        dialog.show();
        // Applied after show(); the window is widened to full screen width and anchored to the
        // bottom.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(p);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }
}
