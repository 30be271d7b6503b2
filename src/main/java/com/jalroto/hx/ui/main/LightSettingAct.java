/*
 * A screen for choosing the device light mode: default, unsleep, or timed with start and end
 * hours. The chosen mode is kept as the device code in selectType. The hours are written straight
 * into the shared StatusConstants fields when picked from a bottom dialog. Save sends mode and
 * hours over BLE only when connected. The mode is committed to StatusConstants only when the
 * device answers with a light message on the EventBus, after which the screen closes.
 */
package com.jalroto.hx.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.view.BottomSelectDialog;
import com.jalroto.hx.view.TopbarView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LightSettingAct extends BaseAct implements View.OnClickListener {

    private View select1, select2, select3, timeStartLayer, timeEndLayer;
    private TextView tvTimeStart, tvTimeEnd;
    /**
     * Holds the device code sent on save, not the row index. The default row sends 1 and the
     * unsleep row sends 0, the reverse of loadViewByType's indexes.
     */
    private int selectType = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_light_setting);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLightType();
            }
        });
        select1 = findViewById(R.id.iv_select_1);
        select2 = findViewById(R.id.iv_select_2);
        select3 = findViewById(R.id.iv_select_3);

        timeStartLayer = findViewById(R.id.time_start_layer);
        timeEndLayer = findViewById(R.id.time_end_layer);

        tvTimeStart = (TextView) findViewById(R.id.tv_time_start);
        tvTimeEnd = (TextView) findViewById(R.id.tv_time_end);

        findViewById(R.id.default_layer).setOnClickListener(this);
        findViewById(R.id.unsleep_layer).setOnClickListener(this);
        findViewById(R.id.time_layer).setOnClickListener(this);
        findViewById(R.id.time_start_layer).setOnClickListener(this);
        findViewById(R.id.time_end_layer).setOnClickListener(this);

        // Registering here is paired with unregistering in onDestroy, so the device reply reaches
        // only a live screen.
        EventBus.getDefault().register(this);

        // selectType starts from the stored code so an unchanged save resends it. The code maps to
        // a row as 0 to unsleep, 1 to default and 2 to timed. Any other value marks no row but is
        // still sent.
        selectType = StatusConstants.SER_LIGHT_SETTING;
        if (StatusConstants.SER_LIGHT_SETTING == 0) {
            loadViewByType(1);
        } else if (StatusConstants.SER_LIGHT_SETTING == 1) {
            loadViewByType(0);
        } else if (StatusConstants.SER_LIGHT_SETTING == 2) {
            loadViewByType(2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. The stored mode changes only when this reply arrives, so a save
     * with no device answer leaves SER_LIGHT_SETTING as it was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.messageType) {
            case msgType_Light:
                StatusConstants.SER_LIGHT_SETTING = selectType;
                AppToastUtil.showShortToast(LightSettingAct.this, getString(R.string.setting_succ));
                finish();
                break;
        }
    }

    /**
     * type is the row index: 0 default, 1 unsleep, 2 timed. Only the timed row reveals the start
     * and end rows.
     */
    private void loadViewByType(int type) {
        switch (type) {
            case 0:
                timeStartLayer.setVisibility(View.GONE);
                timeEndLayer.setVisibility(View.GONE);
                select1.setVisibility(View.VISIBLE);
                select2.setVisibility(View.GONE);
                select3.setVisibility(View.GONE);
                break;
            case 1:
                timeStartLayer.setVisibility(View.GONE);
                timeEndLayer.setVisibility(View.GONE);
                select1.setVisibility(View.GONE);
                select2.setVisibility(View.VISIBLE);
                select3.setVisibility(View.GONE);
                break;
            case 2:
                timeStartLayer.setVisibility(View.VISIBLE);
                timeEndLayer.setVisibility(View.VISIBLE);

                select1.setVisibility(View.GONE);
                select2.setVisibility(View.GONE);
                select3.setVisibility(View.VISIBLE);
                // A stored hour above 24 leaves the label as laid out rather than showing an
                // out-of-range value.
                if (StatusConstants.SER_LIGHT_START <= 24) {
                    tvTimeStart.setText(StatusConstants.SER_LIGHT_START + getString(R.string.hour_label));
                }

                if (StatusConstants.SER_LIGHT_END <= 24) {
                    tvTimeEnd.setText(StatusConstants.SER_LIGHT_END + getString(R.string.hour_label));
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.default_layer:
                loadViewByType(0);
                // Each row sets the code that sendLightType will send, paired with the row index
                // drawn above.
                selectType = 1;
                break;
            case R.id.unsleep_layer:
                loadViewByType(1);
                selectType = 0;
                break;
            case R.id.time_layer:
                loadViewByType(2);
                selectType = 2;
                break;
            case R.id.time_start_layer:
                // The first argument tells the dialog callback which hour to write: 0 start, 1
                // end.
                chooseTimeDialog(0, StatusConstants.SER_LIGHT_START);
                break;
            case R.id.time_end_layer:
                chooseTimeDialog(1, StatusConstants.SER_LIGHT_END);
                break;
        }

    }

    /**
     * Builds the choices "1" to "24". Because index always equals i, the preselected position is
     * value - 1; for example, value 7 gives position 6. A value outside 1 to 24 falls back to
     * position 0, which is "1".
     */
    private void chooseTimeDialog(final int type, int value) {
        String title = getString(R.string.choose_time);
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        int selectIndex = 0;
        for (int i = 1; i <= 24; i++) {
            index++;
            if (value == i) {
                selectIndex = index - 1;
            }
            list.add(i + "");
        }

        showSelectDialog(title, selectIndex, list, new BottomSelectDialog.IBottomDialogInteface() {

            @Override
            public void confirmClick(String selectTxt) {
                // The picked text is always one of the listed numbers, so the parse cannot fail.
                // The hour goes into StatusConstants at once, before save and whether or not the
                // device later accepts it.
                int value = Integer.parseInt(selectTxt);
                if (type == 0) {
                    StatusConstants.SER_LIGHT_START = value;
                    tvTimeStart.setText(selectTxt + getString(R.string.hour_label));
                } else {
                    StatusConstants.SER_LIGHT_END = value;
                    tvTimeEnd.setText(selectTxt + getString(R.string.hour_label));
                }
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    private void showSelectDialog(String title, int selectIndex, ArrayList<String> list, BottomSelectDialog.IBottomDialogInteface iBottomDialogInteface) {
        final BottomSelectDialog dialog = new BottomSelectDialog(this, R.style.BottomDialog);
        dialog.initData(title, list, selectIndex, iBottomDialogInteface);
        dialog.show();
        // The window attributes are changed after show(), stretching the dialog to screen width
        // and pinning it to the bottom.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = CommonUtil.getScreenWidth(this); // 宽度设置为屏幕
        dialog.getWindow().setAttributes(p); // 设置生效
        dialog.getWindow().setGravity(Gravity.BOTTOM);// 设置对话框位置
    }

    private void sendLightType() {
        // Start and end hours are sent with every mode, not only the timed one. When BLE is
        // disconnected, only a toast appears and nothing is sent.
        if (StatusConstants.BLE_CONNECT) {
            DeviceCmdUtil.sendLightModel(selectType, StatusConstants.SER_LIGHT_START, StatusConstants.SER_LIGHT_END);
        } else {
            AppToastUtil.showShortToast(this, getString(R.string.ble_has_no_connect));
        }

    }
}
