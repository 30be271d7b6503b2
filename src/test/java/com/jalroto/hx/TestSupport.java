package com.jalroto.hx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.util.UserUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/** What the jobs' tests share: the stub server, fresh accounts, a logged-in session, waiting for replies. */
public final class TestSupport {

    private static int phoneSeq = (int) (System.nanoTime() % 100000);

    private TestSupport() {
    }

    /** Starts the stub server once per JVM; call it before HttpConstants is first loaded. */
    public static StubServer server() {
        return StubServer.startForTests();
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads), failing after 30 s (a busy machine). */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for: " + what);
    }

    /** The text of the latest toast: a plain one, or the first text in the view of the app's own toasts. */
    public static String lastToast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (t == null) return null;
        return t.getView() == null ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : firstText(t.getView());
    }

    private static String firstText(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = firstText(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Registers a new account on the stub server through its SMS code and returns its phone. */
    public static synchronized String newUser(String password) throws IOException {
        StubServer server = server();
        String phone = "139" + String.format("%08d", ++phoneSeq);
        OkHttpClient client = new OkHttpClient();
        post(client, HttpConstants.SMS_SEND_URL, new FormBody.Builder().add("phone", phone).build());
        post(client, HttpConstants.REGISTER_URL, new FormBody.Builder().add("phone", phone)
                .add("code", server.lastSmsCode(phone)).add("userpwd", password).build());
        return phone;
    }

    private static void post(OkHttpClient client, String url, FormBody body) throws IOException {
        String reply = client.newCall(new Request.Builder().url(url).post(body).build()).execute().body().string();
        try {
            assertEquals(reply, 200, new JSONObject(reply).optInt("ret"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(reply, e);
        }
    }

    /** Logs in through the app's own OkHttpManager (so its cookie jar holds the session) and stores the user as login does. */
    public static UserInfoEntity logIn(final String phone, String password) {
        server();
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("userpwd", password);
        UserInfoEntity user = new Gson().fromJson(call("POST", HttpConstants.PHONE_LOGIN_URL, map).optString("errDesc"),
                UserInfoEntity.class);
        UserUtil.saveUser(user, phone);
        return user;
    }

    /** Sends one request through OkHttpManager (its session), waits until its reply is handled and checks it is OK. */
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
        idleUntil(url, () -> reply.get() != null);
        try {
            JSONObject json = new JSONObject(reply.get());
            assertEquals(reply.get(), HttpConstants.serverRequestOK, json.optInt("ret"));
            return json;
        } catch (org.json.JSONException e) {
            throw new AssertionError(reply.get(), e);
        }
    }

    /** Puts the interceptor on the app's network path (OkHttpManager's client); returns the plain client for restoreClient. */
    public static OkHttpClient intercept(okhttp3.Interceptor interceptor) throws Exception {
        OkHttpClient online = (OkHttpClient) client().get(OkHttpManager.getInstance());
        client().set(OkHttpManager.getInstance(), online.newBuilder().addInterceptor(interceptor).build());
        return online;
    }

    public static void restoreClient(OkHttpClient online) throws Exception {
        client().set(OkHttpManager.getInstance(), online);
    }

    private static java.lang.reflect.Field client() throws Exception {
        java.lang.reflect.Field field = OkHttpManager.class.getDeclaredField("client");
        field.setAccessible(true);
        return field;
    }

    /** A new default EventBus: the main looper is reset between tests, which can leave the old bus's main-thread poster stuck. */
    public static void freshEventBus() {
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
