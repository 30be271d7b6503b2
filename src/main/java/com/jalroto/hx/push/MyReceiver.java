/*
 * Receives JPush broadcast intents and dispatches on their action string. Each action is logged
 * together with a dump of its extras built by printBundle. A custom message is forwarded to
 * MainAct through a local broadcast. An opened notification whose extra JSON carries a positive
 * numeric id opens that report's detail screen. Registration, arrival, rich-push and connection
 * actions are only logged. All work runs inside one try block, so a failure ends in a log line.
 */
package com.jalroto.hx.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.ui.main.MainAct;
import com.jalroto.hx.ui.report.ReportDetailNewAct;
import com.jalroto.hx.util.ExampleUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // Any exception in this handler, including one from a null extras bundle, ends in the
            // catch below, which logs it and drops the broadcast.
            LogUtil.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            // The constant is on the left of each comparison, so a null action falls through to
            // the unhandled branch instead of throwing.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                LogUtil.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                LogUtil.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                LogUtil.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                // getInt returns 0 when the key is absent.
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                LogUtil.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                // Stays 0 unless the JSON has an "id" key; only a value above 0 opens the detail
                // screen.
                int reportId = 0;
                LogUtil.d(TAG, "[MyReceiver] 用户点击打开了通知");

                // Absent or empty extras skip the JSON step, so tapping such a notification opens
                // nothing.
                if (!TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    try {
                        JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));

                        // Walks every key to find "id" and ignores the rest. For extras
                        // {"id":"42"}, reportId becomes 42.
                        Iterator<String> it = json.keys();

                        while (it.hasNext()) {
                            String myKey = it.next();
                            if (myKey.equals("id")) {
                                // A non-numeric id throws NumberFormatException, not
                                // JSONException. It escapes to the outer catch, which logs it,
                                // and no activity starts.
                                reportId = Integer.parseInt(json.optString(myKey));
                            }
                        }

                        //打开对应的报告详情
                        if (reportId > 0) {
                            Intent reportIntent = new Intent(context, ReportDetailNewAct.class);
                            reportIntent.putExtra("id", reportId);
                            // off_line is 1 for every report opened from a notification.
                            reportIntent.putExtra("off_line", 1);
                            // A receiver's context is not an Activity, so NEW_TASK is required to
                            // start one. CLEAR_TOP removes any activities above an existing
                            // instance of the detail screen in that task.
                            reportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(reportIntent);
                        }
                    } catch (JSONException e) {
                        LogUtil.e(TAG, "Get message extra JSON error!");
                    }

                }
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                LogUtil.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Read from the intent itself, defaulting to false when the extra is missing.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                LogUtil.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                LogUtil.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "[MyReceiver] onReceive error: " + e.toString());
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds one line per extra. The known integer and boolean keys use typed getters, the
        // EXTRA JSON is expanded key by key, and every other key goes through bundle.get.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty EXTRA is logged and left out of the dump rather than parsed.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    LogUtil.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }

    // MainAct 在前台时，以本地广播转发自定义消息
    private void processCustomMessage(Context context, Bundle bundle) {
        // When MainAct is not in the foreground, the message is dropped, not queued.
        if (MainAct.isForeground) {
            String message = bundle.getString("cn.jpush.android.MESSAGE");
            String extras = bundle.getString("cn.jpush.android.EXTRA");
            Intent msgIntent = new Intent("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION");
            msgIntent.putExtra("message", message);
            // extras are attached only when they parse to a JSON object with at least one key. A
            // parse failure is ignored, and the message is still sent without them.
            if (!ExampleUtil.isEmpty(extras)) {
                try {
                    JSONObject extraJson = new JSONObject(extras);
                    if (extraJson.length() > 0) {
                        msgIntent.putExtra("extras", extras);
                    }
                } catch (JSONException e) {

                }
            }
            // LocalBroadcastManager delivers only to receivers registered inside this app's
            // process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
        }
    }
}
