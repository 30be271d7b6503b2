/*
 * Shows a firmware update progress dialog, created on the UI thread by the constructor. Download
 * progress comes first; a done flag then switches its text to the update step and resets it to 0.
 * Every update goes through runOnUiThread and is skipped while the dialog is still null. A call
 * that runs before the dialog exists does nothing, and so does every call when the activity was
 * finishing at construction.
 */
package com.jalroto.amsu_lib_ble2.util.deviceUpdate;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.Utils;
import com.jalroto.amsu_lib_ble2.R;

/**
 * 固件升级进度对话框: download progress first, then the update progress. Its methods may be
 * called from any thread.
 */
public class DeviceUpdateDialog {

    private final Activity activity;
    private MaterialDialog dialog;

    public DeviceUpdateDialog(final Activity activity) {
        this.activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is created for a finishing activity, so dialog stays null and later
                // calls do nothing.
                if (activity.isFinishing()) return;
                dialog = Utils.showProgressDialog(activity, activity.getString(R.string.ble_device_download), false);
            }
        });
    }

    /** Download progress in bytes; done switches the dialog to the update step. */
    public void downloadProgress(final long current, final long total, final boolean done) {
        onUi(new Runnable() {
            @Override
            public void run() {
                if (done) {
                    dialog.setContent(activity.getString(R.string.ble_device_updateing));
                    dialog.setProgress(0);
                } else if (total > 0) {
                    // Percent from bytes: 512 of 2048 gives 25. A total of 0 or less skips the
                    // update instead of dividing by zero.
                    dialog.setProgress((int) (current * 100 / total));
                }
            }
        });
    }

    /** Update progress in percent. */
    public void bleUpdateProgress(final int percent) {
        onUi(new Runnable() {
            @Override
            public void run() {
                dialog.setContent(activity.getString(R.string.ble_device_updateing));
                dialog.setProgress(percent);
            }
        });
    }

    /** The update ended (completed, aborted or failed). */
    public void bleUpdateOver() {
        dismiss();
    }

    public void dismiss() {
        onUi(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });
    }

    private void onUi(final Runnable r) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check runs on the UI thread, where dialog is assigned.
                if (dialog != null) r.run();
            }
        });
    }
}
