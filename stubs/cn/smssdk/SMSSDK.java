// Stand-in for Mob's SMSSDK (cn.smssdk): asks the project's stub server to send an SMS code to a phone and tells
// the registered EventHandlers how the request ended. The server (hx.server.url, default http://127.0.0.1:8080/)
// issues the code at POST sms/send and checks it later when the app posts it.
package cn.smssdk;

import org.json.JSONObject;

import com.jalroto.hx.request.HttpConstants;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SMSSDK {

    public static final int RESULT_ERROR = 0;
    public static final int RESULT_COMPLETE = 1;

    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private static OkHttpClient client;

    public static void registerEventHandler(EventHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Requests a code for the phone. tempCode (the SMS template) and country are not needed by the stub server.
     * The handlers hear EVENT_GET_VERIFICATION_CODE with RESULT_COMPLETE and Boolean.FALSE when the server has
     * issued the code, otherwise RESULT_ERROR with a Throwable: its message is {"status":ret,"detail":message}
     * when the server refused, or the transport error itself.
     */
    public static void getVerificationCode(String tempCode, String country, String phone) {
        Request request = new Request.Builder()
                .url(HttpConstants.SMS_SEND_URL)
                .post(new FormBody.Builder().add("phone", phone == null ? "" : phone).build())
                .build();
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body() == null ? "" : response.body().string();
                    JSONObject reply = new JSONObject(body);
                    int ret = reply.optInt("ret", response.code());
                    if (ret == HttpConstants.serverRequestOK) {
                        answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
                    } else {
                        JSONObject error = new JSONObject();
                        error.put("status", ret);
                        error.put("detail", reply.optString("errDesc"));
                        answer(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new Throwable(error.toString()));
                    }
                } catch (Exception e) {
                    answer(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void answer(int event, int result, Object data) {
        for (EventHandler handler : handlers) {
            handler.afterEvent(event, result, data);
        }
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
