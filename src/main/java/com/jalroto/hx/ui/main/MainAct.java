/*
 * The main tab host, with three nav buttons that each name a fragment class shown in one
 * container. A fragment is created on first selection, then hidden and shown on later switches.
 * Fragments restored after recreation are reattached to their buttons by tag. On start it
 * registers for EventBus messages and checks runtime permissions. BLE is started once permissions
 * are settled, and push messaging is set up for a stored user. EventBus messages from the BLE
 * layer drive connection toasts, heart-rate tips and Wi-Fi dialogs shown over the current
 * activity, as well as storing Wi-Fi credentials, the firmware version check and the zone dialog.
 * Back must be pressed twice within two seconds to exit.
 */
package com.jalroto.hx.ui.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.hx.MPApp;
import com.jalroto.hx.R;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.me.WIFIAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.ExampleUtil;
import com.jalroto.hx.util.UpdateManager;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.view.NavButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainAct extends BaseAct implements View.OnClickListener {

    private final String TAG = MainAct.class.getSimpleName();

    //定义 Fragment Class
    private IndexReportFrag indexReportFrag;//首页

    /**
     * Set by the first Back press and cleared by a runnable 2000 ms later; a second press while it
     * is set finishes the activity.
     */
    private boolean mIsExit;

    private NavButton btnReport;
    private NavButton btnIndex;
    private NavButton btnMe;
    /**
     * Null until the first doSelect, which lets the first selection run with no old tab to hide.
     */
    private NavButton mCurrentNav = null;

    private UpdateManager updateManager;
    /**
     * Assigned only when initBleData finds a stored user, hence the null check in onDestroy.
     */
    private BleMainProxy bleMainProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);
        initView();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (bleMainProxy != null) {
            bleMainProxy.unBindAll();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        // This static flag is true only while this activity is resumed, set before the superclass
        // call.
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    private void initView() {
        btnReport = (NavButton) findViewById(R.id.btn_report);
        indexReportFrag = IndexReportFrag.newInstance();
        btnReport.init(getString(R.string.index_report), R.drawable.baogao, R.drawable.baogao2, indexReportFrag.getClass());
        btnReport.setOnClickListener(this);

        btnIndex = (NavButton) findViewById(R.id.btn_status);
        btnIndex.init(getString(R.string.index_label), R.drawable.zhuangtai, R.drawable.zhuangtai2, StatusNewFrag.class);
        btnIndex.setOnClickListener(this);

        btnMe = (NavButton) findViewById(R.id.btn_me);
        btnMe.init(getString(R.string.index_me), R.drawable.wode, R.drawable.wode2, IndexMeFrag.class);
        btnMe.setOnClickListener(this);

        // Tab fragments restored with a recreated activity are taken back by their buttons and
        // hidden, so no second copy is added and only the selected tab shows.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Lookup uses the same tag that doTabChanged gives a fragment when adding it, so fragments
        // restored by the system are matched to their buttons.
        for (NavButton nav : new NavButton[]{btnReport, btnIndex, btnMe}) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag(nav.getTag());
            if (restored != null) {
                nav.setFragment(restored);
                ft.hide(restored);
            }
        }
        // This transaction is committed before doSelect opens its own. A restored report fragment
        // is hidden here and then shown again as the selected tab.
        ft.commit();

        //初始化默认显示Fragment
        doSelect(btnReport);
    }

    private void loadData() {
        // Registering before checkPermission means messages posted while initBleData runs inside
        // it can already reach onMessageEvent.
        EventBus.getDefault().register(this);
        updateManager = new UpdateManager(this);
        checkPermission();

        UserInfoEntity userInfoEntity = UserUtil.getUser();
        if (userInfoEntity != null) {
            registerMessageReceiver();
            JPushInterface.init(getApplicationContext());
            // The push alias is the stored user's id, sent with sequence number 1; with no stored
            // user, neither the receiver nor push is set up.
            JPushInterface.setAlias(this, 1, userInfoEntity.id);
        }

        // The warning switch and fast and slow limits are loaded into shared globals; the limits
        // are later shown in the msgType_Warm tip text.
        StatusConstants.IS_START_WARM = SharedPreferencesUtil.getBooleanValueFromSP(BleConstants.WARM_OPEN_KEY);
        StatusConstants.WARM_FAST_HEART = SharedPreferencesUtil.getIntValueFromSP(BleConstants.WARM_FAST_KEY);
        StatusConstants.WARM_SLOW_HEART = SharedPreferencesUtil.getIntValueFromSP(BleConstants.WARM_SLOW_KEY);
    }

    public void doRequestGetUserInfo() {
    }

    private void initBleData() {
        // Without a stored user, no BLE proxy is created and BLE stays idle.
        UserInfoEntity userInfoEntity = UserUtil.getUser();
        if (userInfoEntity != null) {
            BleConfiguration bleConfiguration = new BleConfiguration(30,
                    true,
                    1,
                    userInfoEntity.id,
                    StatusConstants.LoginWay.phone);
            bleMainProxy = BleMainProxy.getInstance();
            bleMainProxy.init(this,bleConfiguration);
        }
    }

    /**
     * 选中Butoon，分两种情况：
     * 1\在选中情况下，再次选择，什么也不做
     * 2\未选中情况下，刷新fragment
     */
    private void doSelect(NavButton nav) {
        // On the first call oldNav stays null. Selecting the already current button returns before
        // any transaction.
        NavButton oldNav = null;
        if (mCurrentNav != null) {
            oldNav = mCurrentNav;
            if (oldNav == nav) {
                return;
            }
        }
        doTabChanged(oldNav, nav);
        //记录当前点击的nav
        mCurrentNav = nav;

    }

    //切换Tab
    private void doTabChanged(NavButton oldNav, NavButton newNav) {
        // Hiding the old fragment and showing or adding the new one share a single commit, so the
        // tabs switch together.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (oldNav != null) {
            if (oldNav.getFragment() != null) {
                ft.hide(oldNav.getFragment());
            }
            oldNav.setSelected(false);
        }
        if (newNav != null) {
            if (newNav.getFragment() == null) {
                // The fragment is built from the button's class and added under the button's tag,
                // which initView later uses to find it after recreation.
                Fragment fragment = Fragment.instantiate(this,
                        newNav.getClx().getName(), null);
                ft.add(R.id.fl_content, fragment, newNav.getTag());
                newNav.setFragment(fragment);
            } else {
                ft.show(newNav.getFragment());
            }
            newNav.setSelected(true);
        }
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        if (v instanceof NavButton) {
            doSelect((NavButton) v);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: the first press shows the tip and sets mIsExit; a second press within 2000 ms
        // finishes; after 2000 ms, one press only shows the tip again. Returning true stops
        // default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsExit) {
                finish();
            } else {
                AppToastUtil.showShortToast(MainAct.this, getString(R.string.exit_tips));
                mIsExit = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mIsExit = false;
                    }
                }, 2000);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        switch (event.messageType) {
            case msgType_Connect:
                deviceDisconnect(event.singleValue);
                break;
            case msgType_Warm:
                // The tip is shown on whichever activity is current, so it appears over other
                // screens. A singleValue of 1 shows the fast limit, and any other value shows the
                // slow limit.
                BaseAct baseAct = MPApp.getCurrentActivity();
                if (baseAct != null) {
                    baseAct.showTips(event.singleValue == 1 ?
                            String.format(getString(R.string.setting_fast_label), String.valueOf(StatusConstants.WARM_FAST_HEART)) :
                            String.format(getString(R.string.setting_slow_label), String.valueOf(StatusConstants.WARM_SLOW_HEART)));
                }
                break;
            case msgType_Offline_WIFI_Data:
                // msg is expected as "name,password": "home,abc" stores name "home" and password
                // "abc", and parts past the second are ignored. Text without a comma stores
                // nothing. "nodata" or empty text clears both values and prompts for Wi-Fi setup.
                String offlineWIFID = event.msg;
                if (!TextUtils.equals("nodata", offlineWIFID) && !TextUtils.isEmpty(offlineWIFID)) {
                    if (offlineWIFID.contains(",")) {
                        String wifiArr[] = offlineWIFID.split(",");
                        if (wifiArr != null && wifiArr.length >= 2) {
                            String wifiname = wifiArr[0];
                            String wifipwd = wifiArr[1];
                            SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, wifiname);
                            SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, wifipwd);

                        }
                    }
                } else {
                    SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, "");
                    SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, "");
                    BaseAct baseActd = MPApp.getCurrentActivity();
                    if (baseActd != null) {
                        try {
                            // The static flag is set before the dialog appears, so while it stays
                            // true, later messages do not stack another dialog.
                            if (!isShowWifiDialog) {
                                isShowWifiDialog = true;
                                DialogHelper.showCommonNoNegativeDialog(
                                        baseActd,
                                        getString(R.string.me_wifi_warm),
                                        getString(R.string.me_wifi_warm_msg),
                                        getString(R.string.confirm),
                                        new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // The Wi-Fi screen is started from whichever
                                                // activity is current when the button is tapped.
                                                startActivity(new Intent(MPApp.getCurrentActivity(), WIFIAct.class));
                                                dialog.dismiss();
                                            }
                                        },
                                        R.color.main_theme_color);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.e(TAG, e.toString());
                        }

                    }
                }
                break;
            case msgType_DEVICE_INFO:
                // The firmware check runs only when connected and a current device is known, using
                // its model number and hardware version.
                if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null) {
                    updateManager.checkDeviceVersion(BleMainProxy.BLE_CUR_CONNECT.getModelNumber(), BleMainProxy.BLE_CUR_CONNECT.getHardWareVersion());
                }
                break;

            case msgType_Zone:
                // Both counts are stored before the connection check. Example: total 10000 and
                // used 7000 give 3000, which is below 3600 and shows the dialog once while
                // isShowZoneDialog is false.
                Constants.HAS_USER_NUM = event.singleValue;
                Constants.TOTAL_USER_NUM = event.testIndex;
                if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null) {
                    try {
                        int leng = Constants.TOTAL_USER_NUM - Constants.HAS_USER_NUM;
                        if (!isShowZoneDialog && leng < 3600) {
                            isShowZoneDialog = true;
                            DialogHelper.showHintDialogNoNegative(this,
                                    getString(R.string.zone_content),
                                    getString(R.string.confirm),
                                    new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }, R.color.main_theme_color);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, e.toString());
                    }
                }

                break;
        }
    }

    /**
     * These flags are static, so they belong to the class rather than to one MainAct instance.
     */
    public static boolean isShowZoneDialog = false;
    public static boolean isShowWifiDialog = false;

    private void deviceDisconnect(int connect) {
        //连接状态 1已连接 0未连接
        if (connect == 0) {
            //断开连接
            AppToastUtil.showShortToast(this, getString(R.string.disconnect));
            // Disconnecting also hides any update dialog that was open.
            if (updateManager != null) {
                updateManager.hideUpdateDialog();
            }
        } else if (connect == 1) {
            //连接成功
            AppToastUtil.showShortToast(this, getString(R.string.connection_successful));
        }
    }


    //for jiguang
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    public static boolean isForeground = false;
    private MessageReceiver mMessageReceiver;

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // A local broadcast, so only senders inside this app's process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {

                    // The message line is always added; the extras line is added only when extras
                    // is not empty.
                    String messge = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                    if (!ExampleUtil.isEmpty(extras)) {
                        showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, e.toString());
            }


        }
    }

    //for jiguang end

    //for permisson
    private static final int PERMISSION_REQUEST = 1;

    /**
     * All missing permissions from this list are requested together in one request.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    List<String> mPermissionList = new ArrayList<>();

    private void checkPermission() {
        // Cleared first so repeated checks do not accumulate entries.
        mPermissionList.clear();

        //判断哪些权限未授予
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        /**
         * 判断是否为空
         */
        if (mPermissionList.isEmpty()) {
            // When every permission is already granted, BLE starts at once; otherwise it starts in
            // onRequestPermissionsResult.
            initBleData();
        } else {//请求权限方法
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
        }
    }

    /**
     * 响应授权
     * 这里不管用户是否拒绝，都进入首页，不再重复申请权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // With matching request code, BLE initialisation runs after the permission dialog
            // closes, which is the second of the two paths into initBleData.
            initBleData();
        }
    }
}
