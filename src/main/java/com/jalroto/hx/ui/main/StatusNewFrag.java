/*
 * Drives a live monitoring screen: ECG frames from a Bluetooth data listener are drawn on an
 * EcgView, while heart rate, a running step total, warnings and battery level arrive as EventBus
 * messages. A start button opens a recording session through SportManager and a location
 * foreground service, and a confirmation dialog ends it. The isPause flag, set by resume, pause,
 * hide and show, the connection state and the session button, decides whether incoming ECG frames
 * are drawn. Connection and session state are shared with other code through static
 * StatusConstants flags such as BLE_CONNECT and IS_START_ECG.
 */
package com.jalroto.hx.ui.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.service.LocationForegoundService;
import com.jalroto.hx.ui.base.BaseFrag;
import com.jalroto.hx.ui.report.StatisticsAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.SportManager;
import com.jalroto.hx.view.EcgView;
import com.jalroto.hx.view.TopbarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StatusNewFrag extends BaseFrag implements View.OnClickListener {
    public final String TAG = StatusNewFrag.class.getSimpleName();

    public static StatusNewFrag newInstance() {
        return new StatusNewFrag();
    }
    /**
     * Time base for the staleness check in UIHandler; heart rate and steps are reset once it is
     * more than 10 seconds old.
     */
    private long hrvTime = 0;

    private TextView btnStart,tvTips,tvPower;
    private TopbarView topbarView;
    private TextView tvHeartRate, tvStep;
    private EcgView ecgView;

    /**
     * True while a recording session runs; it decides whether the start button opens a session or
     * asks to end one.
     */
    private boolean isStart = false;
    private View mRootView;
    /**
     * Stays null until the first session starts; both stop paths call stopService inside a try, so
     * a failure is only printed.
     */
    private Intent serviceIntent = null;
    private SportManager sportManager;
    /**
     * Starts true so nothing is drawn before the first onResume works out the real state.
     */
    private boolean isPause = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is cached, so a view created again reuses the same widgets and initView
        // runs only once.
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.f_status_new, null);
        initView(mRootView);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = new UIHandler(this);
        // Built here rather than in onCreateView because the framework calls this after the view
        // exists, so tvTips is already found.
        sportManager = new SportManager(getActivity(),tvTips);
        ecgView.setEcgType(BleConstants.LIVE_SECOND_FRAME, BleConstants.EXCEPTION_XDT_GAINK);
        // Registered for the fragment's whole life and unregistered in onDestroy: a view created
        // again (back from the back stack) finds it registered. onMessageEvent is delivered on
        // the main thread, so it can touch views directly.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            Log.e(TAG, "into hide");
            isPause = true;
        } else {
            Log.e(TAG, "into show");
            isPause = false;
        }

    }

    public void onResume() {
        super.onResume();
        Log.e(TAG, "into onResume");
        // A tab hidden behind another stays paused until onHiddenChanged shows it.
        isPause = isHidden();
        // Shows the last known battery level at once when a device is still connected, rather than
        // waiting for the next battery message.
        if (StatusConstants.BLE_CONNECT && StatusConstants.CUR_BATTERY_VALUE > 0) {
            tvPower.setVisibility(View.VISIBLE);
            setPower(StatusConstants.CUR_BATTERY_VALUE);
            isPause = isHidden();
        }
        // Registering the listener here and clearing it in onPause means ECG frames reach this
        // fragment only while it is resumed.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(afterFilterbleDataChangeListener);
    }

    public void onPause() {
        super.onPause();
        Log.e(TAG, "into onPause");
        isPause = true;
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(null);
    }

    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        try {
            getActivity().stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView(View view) {
        topbarView = view.findViewById(R.id.topbar);
        topbarView.setRightIcon(R.drawable.home_shebei, this);
        topbarView.setLeftIcon(R.drawable.home_tongji, this);
        tvHeartRate = (TextView) view.findViewById(R.id.tv_heart);
        tvStep = (TextView) view.findViewById(R.id.tv_step);
        ecgView = (EcgView) view.findViewById(R.id.ecgView);
        btnStart = (TextView) view.findViewById(R.id.tv_start);
        btnStart.setOnClickListener(this);
        tvTips = (TextView) view.findViewById(R.id.tv_tips);
        tvPower = (TextView) view.findViewById(R.id.tv_power);
        tvPower.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // The top bar was given this listener in initView, so its left and right ids arrive here
        // next to the start button.
        switch (view.getId()) {
            case R.id.left_layer:
                startActivity(new Intent(getActivity(), StatisticsAct.class));
                break;
            case R.id.right_layer:
                // The device screen opens only when Bluetooth is on; otherwise a toast explains
                // why nothing happens.
                if (BleUtil.checkBluetoothiSOpen(getActivity())) {
                    startActivity(BleDeviceActivity.createIntent(getActivity()));
                } else {
                    AppToastUtil.showShortToast(getContext(), getString(R.string.err_ble_open_msg));
                }
                break;
            case R.id.tv_start:
                if (!isStart) {
                    // A session can only start with a connected device; the flag is read from the
                    // shared constants, not from this fragment.
                    if (!StatusConstants.BLE_CONNECT) {
                        AppToastUtil.showShortToast(getContext(), getString(R.string.ble_has_no_connect));
                        return;
                    }
                    // The step display is reset to 0 so updateSynthesizeData adds new deltas to a
                    // fresh total instead of the placeholder.
                    tvStep.setText("0");
                    StatusConstants.IS_START_ECG = true;
                    StatusConstants.isChangerDevice = true;
                    sportManager.startRecord();
                    isStart = true;
                    isPause = false;
                    startService();
                    btnStart.setText(getString(R.string.index_end));
                    tvTips.setVisibility(View.VISIBLE);
                } else {
                    showEndDialog();
                }
                break;
        }
    }

    /**
     * A new Intent is kept in serviceIntent so the same service can be stopped later from the
     * dialog or onDestroy.
     */
    private void startService() {
        serviceIntent = new Intent();
        serviceIntent.setClass(getActivity(), LocationForegoundService.class);
        getActivity().startService(serviceIntent);
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared ECG flag whenever the view is torn down, even if a session was still
        // running.
        StatusConstants.IS_START_ECG = false;
    }

    private void showEndDialog() {
        DialogHelper.showHintDialog2(getActivity(), getString(R.string.index_tips1), getString(R.string.cancel), getString(R.string.confirm), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Runs only on the confirm button; the cancel button gets no callback, so the
                // session keeps running.
                StatusConstants.IS_START_ECG = false;
                isStart = false;
                isPause = true;
                btnStart.setText(getString(R.string.index_start));
                tvTips.setText("");
                sportManager.stopRecord();
                try {
                    getActivity().stopService(serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }, null, R.color.main_theme_color);
    }

    private void updateEcgData(int[] ecgData) {
        // Frames are dropped while the fragment is detached or paused, so a hidden or backgrounded
        // tab does no drawing.
        if (isAdded() && !isPause) {
            ecgView.addEcgOnGroupData(ecgData);
        }
    }

    private UIHandler handler;

    /**
     * Non-static inner class, so it reads this fragment's views and hrvTime directly; the fragment
     * field only serves the attached check.
     */
    private class UIHandler extends Handler {
        private Fragment fragment;

        public UIHandler(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (fragment == null) {
                return;
            }
            if (!fragment.isAdded()) {
                return;
            }
            try {
                long nowTime = System.currentTimeMillis();
                // Whole seconds since hrvTime; for example 12500 ms gives 12, which is above 10
                // and resets both displays to the placeholder.
                int second = (int) ((nowTime - hrvTime) / 1000);
                if (second > 10) {
                    tvStep.setText(getString(R.string.num_default));
                    tvHeartRate.setText(getString(R.string.num_default));
                }
                // Drops any pending message of type 1 so a queued check does not run again
                // straight after this one.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void updateSynthesizeData(SynthesizeEntity synthesizeEntity){
        if (synthesizeEntity != null) {
            tvHeartRate.setText(String.valueOf(synthesizeEntity.hr));
            try {
                // The step total lives only in the TextView: it is read back, added to and written
                // again on each message.
                String curStepStr = tvStep.getText().toString();
                int curStep = 0;
                // An empty text or the placeholder counts as 0; for example a shown 120 plus a
                // step delta of 5 becomes 125.
                if (!TextUtils.isEmpty(curStepStr) && !TextUtils.equals(getString(R.string.num_default), curStepStr)) {
                    curStep = Integer.parseInt(curStepStr);
                }
                curStep += synthesizeEntity.step;
                tvStep.setText(String.valueOf(curStep));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called even when parsing the step text failed, since that failure is caught above
            // and heart rate is already set.
            sportManager.calculationSport(synthesizeEntity);
        }
    }



    /**
     * Receives the filtered ECG frames while registered in onResume and simply forwards them to
     * the pause-aware drawer.
     */
    private BleServiceProxy.BleDataChangeListener afterFilterbleDataChangeListener = new BleServiceProxy.BleDataChangeListener() {
        @Override
        public void onBleDataChange(int[] ecgData) {
            updateEcgData(ecgData);
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent msgEvent) {
        switch (msgEvent.messageType) {
            case msgType_Synthesize:
                updateSynthesizeData(msgEvent.Synthesize);
                break;
            case msgType_Connect:
                deviceDisconnect(msgEvent.singleValue);
                break;
            case msgType_Warm:
                // A value of 1 means too fast and uses the fast threshold; any other value is
                // treated as too slow.
                String warnTips = msgEvent.singleValue == 1 ? String.format(getString(R.string.setting_fast_label), String.valueOf(StatusConstants.WARM_FAST_HEART)) : String.format(getString(R.string.setting_slow_label), String.valueOf(StatusConstants.WARM_SLOW_HEART));
                showTopTips(warnTips);
                break;
            case msgType_BatteryPercent:
                // A battery message makes the level visible even if onResume hid it because no
                // value was known yet.
                tvPower.setVisibility(View.VISIBLE);
                setPower(msgEvent.singleValue);
                break;
        }
    }

    private void setPower(int value){
        tvPower.setText(value+"%");
        Drawable drawable = null;
        // Levels 0 to 20, 21 to 70 and 71 to 100 pick three icons; for example 45 takes the middle
        // one. Values outside 0 to 100 still update the text but keep the old icon.
        if(value >= 0 && value <= 20){
            drawable = getResources().getDrawable(R.drawable.shaodian);
        }else if(value > 20 && value <= 70){
            drawable = getResources().getDrawable(R.drawable.zhongdian);
        }else if(value > 70 && value <= 100){
            drawable = getResources().getDrawable(R.drawable.duodian);
        }
        if(drawable != null){
            // setCompoundDrawables uses the drawable's bounds, so they must be set first or the
            // icon would not show.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvPower.setCompoundDrawables(drawable,null,null,null);
        }

    }

    private void showTopTips(String tips) {
        if(topbarView != null){
            topbarView.setTopTips(tips);
        }
    }
    private void deviceDisconnect(int values) {
        try {
            // 0 marks a lost connection: readings go to the placeholder, drawing stops and the
            // battery is hidden. 1 resumes drawing; other values change nothing.
            if (values == 0) {
                tvStep.setText(getString(R.string.num_default));
                tvHeartRate.setText(getString(R.string.num_default));
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                isPause = true;
                tvPower.setVisibility(View.GONE);
            } else if (values == 1) {
                isPause = false;
                tvPower.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
