package com.jalroto.hx.ui.report;


import com.jalroto.hx.TestSupport;
import com.jalroto.hx.request.HttpConstants;


import java.util.HashMap;
import java.util.Map;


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
        TestSupport.call("POST", HttpConstants.SPORT_ADD_URL, p);
    }
}
