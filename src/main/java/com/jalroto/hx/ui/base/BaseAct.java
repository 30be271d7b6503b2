/*
 * Base for the app's activities. On every resume it records itself as the app's current activity,
 * and it drops touch presses that start within a second of the last accepted one. It can also
 * raise a modal firmware-update prompt that leads to DeviceUpdateAct. Subclasses assign the public
 * topbarView and loadingPager fields themselves, and showTips does nothing until topbarView is
 * set. The update dialog is built on whatever activity MPApp reports as current, so it relies on
 * onResume having run first.
 */
package com.jalroto.hx.ui.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

import com.jalroto.hx.MPApp;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.main.DeviceUpdateAct;
import com.jalroto.hx.view.LoadingPager;
import com.jalroto.hx.view.TopbarView;

/**
 * 基类Action -- 无UI视图
 */
public class BaseAct extends FragmentActivity {

    public TopbarView topbarView;
    public LoadingPager loadingPager;
    private AlertDialog alertDialog;
    private boolean isShowUpdateDialog = false;
    private long lastClickTime;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is filtered; move and up events always go on to the views.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isFastDoubleClick()) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MPApp.getInstance().setCurrentActivity(this);
    }

    /**
     * double click judgement
     *
     * @return whether this touch follows the last one within a second
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example: with an accepted tap at 5000 ms, a down at 5600 gives a gap of 600 and is
        // swallowed, and lastClickTime stays at 5000. A down at 6100 then gives 1100 and is
        // accepted. A negative gap, as after a clock change, is also accepted.
        if (0 <= timeD && timeD <= 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public void showTips(String tips) {
        if (topbarView != null) {
            topbarView.setTopTips(tips);
        }
    }

    /**
     * @param isNeedUpdate 是否需要更新
     * @param qiangzhi     是否强制更新
     * @param newFirmware  固件版本
     */
    public void showUpdateDialog(final boolean isNeedUpdate, final boolean qiangzhi, final String newFirmware, final String newFirmwarePath, final String remark) {
        // The dialog needs the current activity as its window context, and before any activity has
        // resumed there is none, so nothing is shown.
        if (MPApp.getCurrentActivity() == null) return;
        //版本新，不更新
        if (!isNeedUpdate) {
            return;
        }
        // Once a dialog has been shown here, it stays the one that hideUpdateDialog dismisses.
        if (isShowUpdateDialog) {
            return;
        }
        // The forced variant has only the update button and cannot be cancelled, so the user can
        // only go on to the update screen. The optional variant adds a later button that merely
        // dismisses.
        if (qiangzhi) {
            alertDialog = new AlertDialog.Builder(MPApp.getCurrentActivity())
                    .setTitle(getString(R.string.find_new_version))
                    .setMessage(getString(R.string.new_firmware_version_updated))
                    .setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoUpdateAct(isNeedUpdate, qiangzhi, newFirmware, newFirmwarePath, remark);
                        }
                    })
                    .create();
        } else {
            alertDialog = new AlertDialog.Builder(MPApp.getCurrentActivity())
                    .setTitle(getString(R.string.find_new_version))
                    .setMessage(getString(R.string.new_firmware_version_updated))
                    .setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoUpdateAct(isNeedUpdate, qiangzhi, newFirmware, newFirmwarePath, remark);
                        }
                    }).setNegativeButton(getString(R.string.update_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        if (alertDialog != null && !isShowUpdateDialog) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
            // The dialog's buttons exist only after show(), so they are recoloured here rather
            // than through the builder.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.main_theme_color));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.main_theme_color));
            isShowUpdateDialog = true;
        }
    }

    private void gotoUpdateAct(boolean isNeedUpdate, boolean qiangzhi, String newFirmware, String newFirmwarePath, String remark) {

        // All five values travel as extras under fixed keys. The intent starts from this activity,
        // not from the one the dialog was built on.
        Intent intent = new Intent(BaseAct.this, DeviceUpdateAct.class);
        intent.putExtra("isNeedUpdate", isNeedUpdate);
        intent.putExtra("newFirmware", newFirmware);
        intent.putExtra("newFirmwarePath", newFirmwarePath);
        intent.putExtra("qiangzhi", qiangzhi);
        intent.putExtra("remark", remark);
        startActivity(intent);
    }

    /**
     * Does nothing if no prompt has been built yet; it does not clear isShowUpdateDialog.
     */
    public void hideUpdateDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
