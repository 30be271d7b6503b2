package com.jalroto.hx.ui.report;

import static org.junit.Assert.assertEquals;

import com.jalroto.hx.TestSupport;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

/** Stores reports on the stub server as the logged-in user, through the app's client and the app's own fields. */
public final class Reports {

    private Reports() {
    }

    /** A report as SportManager uploads it; later pairs (name, value) replace or add fields. */
    public static void add(long timestamp, int xlm, Object... fields) {
        Map<String, Object> p = new HashMap<>();
        p.put("timestamp", timestamp);
        p.put("time", 600);
        p.put("xlm", xlm);
        p.put("ahr", 72);
        p.put("maxhr", 130);
        p.put("minhr", 51);
        p.put("maxhrTime", timestamp + 60000);
        p.put("minhrTime", timestamp + 120000);
        p.put("steps", 4321);
        p.put("calorie", 88.6f);
        p.put("fatBurningEfficiency", 0.456f);
        p.put("activityIntensity", "[0.125,0.25,0.375,0.25]");
        p.put("arhythmia", "{\"tachycardia\":{\"count\":3},\"bradycardia\":{\"count\":1},\"pvc\":{\"count\":5}}");
        p.put("arhythmiaTimes", 9);
        p.put("ec", "");
        p.put("remark", "");
        for (int i = 0; i < fields.length; i += 2) {
            p.put((String) fields[i], fields[i + 1]);
        }
        call("POST", HttpConstants.SPORT_ADD_URL, p);
    }

    /** Sends one request through OkHttpManager and waits until its reply is handled; returns the reply. */
    public static JSONObject call(String method, String url, Map<String, Object> p) {
        final AtomicReference<String> reply = new AtomicReference<>();
        OkHttpManager.OkHttpCallback cb = new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                reply.set(response);
            }

            @Override
            public void onFailure(IOException e) {
                reply.set(e.toString());
            }
        };
        if (method.equals("POST")) OkHttpManager.getInstance().postByAsyn(url, p, cb);
        else if (method.equals("PUT")) OkHttpManager.getInstance().putByAsyn(url, p, cb);
        else OkHttpManager.getInstance().getByAsyn(url, p, cb);
        TestSupport.idleUntil(url, () -> reply.get() != null);
        try {
            JSONObject json = new JSONObject(reply.get());
            assertEquals(reply.get(), HttpConstants.serverRequestOK, json.optInt("ret"));
            return json;
        } catch (org.json.JSONException e) {
            throw new AssertionError(reply.get(), e);
        }
    }
}
