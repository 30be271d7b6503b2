/*
 * Wraps one shared OkHttp client, backed by a persistent cookie store, in fire-and-forget GET,
 * POST, PUT, DELETE, multipart upload and download calls. GET and DELETE encode the params map
 * into the query string, while POST and PUT send it as a form body. Every request except downloads
 * goes through enqueue, which reads the whole body as a string and posts onSuccess or onFailure to
 * the main thread through mainHandler. Bad URLs are caught while the request is built and are
 * reported the same way. Downloads stream to a file and report to their listener on OkHttp's
 * callback thread instead.
 */
package com.jalroto.hx.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jalroto.hx.MPApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 网络请求：OkHttp 单例。会话保存在持久化的 cookie 里（SharedPrefsCookiePersistor），
 * 请求结果回调在主线程；下载的回调在下载线程。
 */
public class OkHttpManager {

    /**
     * Guarded by the synchronized getInstance; it is replaced rather than reused whenever the
     * stored context differs.
     */
    private static OkHttpManager instance;
    /**
     * Compared by reference in getInstance to decide whether the cached client still belongs to
     * the current application context.
     */
    private final Context context;
    private final OkHttpClient client;
    private final Handler mainHandler;

    private OkHttpManager(Context context) {
        this.context = context;
        // SetCookieCache keeps cookies in memory and SharedPrefsCookiePersistor writes them to
        // SharedPreferences, so a session cookie set by a login response is still sent after the
        // process restarts.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
                new SharedPrefsCookiePersistor(context));
        // These timeouts apply to every call made through this client, including uploads and
        // downloads.
        client = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        // Bound to the main looper, so every OkHttpCallback method runs on the UI thread and may
        // touch views directly.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** 与应用 Context 绑定：Context 换了（应用重新创建）就重建，cookie 总是存在当前应用里 */
    public static synchronized OkHttpManager getInstance() {
        Context appContext = MPApp.getAppContext();
        // This is a reference check: a new Context object builds a new client and cookie jar, and
        // any calls still queued on the old client keep running.
        if (instance == null || instance.context != appContext) {
            instance = new OkHttpManager(appContext);
        }
        return instance;
    }

    /** GET，参数拼在 url 上 */
    public void getByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        Request request;
        try {
            // withQuery throws IllegalArgumentException for an unparsable URL; it is wrapped as an
            // IOException so callers receive it through onFailure, posted after this method has
            // returned.
            request = new Request.Builder().url(withQuery(url, params)).get().build();
        } catch (IllegalArgumentException e) {
            deliverFailure(callback, new IOException(e));
            return;
        }
        enqueue(request, callback);
    }

    /** POST 表单 */
    public void postByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        sendForm("POST", url, params, callback);
    }

    /** PUT 表单 */
    public void putByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        sendForm("PUT", url, params, callback);
    }

    /** DELETE，参数拼在 url 上 */
    public void deleteByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(withQuery(url, params)).delete().build();
        } catch (IllegalArgumentException e) {
            deliverFailure(callback, new IOException(e));
            return;
        }
        enqueue(request, callback);
    }

    /** 上传文件（multipart），files 的 key 是表单字段名 */
    public void postFiles(String url, Map<String, ?> params, Map<String, File> files, OkHttpCallback callback) {
        // Null values are skipped and the rest are sent through String.valueOf, so an Integer 3 is
        // sent as the text "3".
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                if (file != null) {
                    // Each file becomes a part named by its map key, with its own file name and a
                    // generic binary type; the file is read only when OkHttp writes the request.
                    builder.addFormDataPart(entry.getKey(), file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file));
                }
            }
        }
        Request request;
        try {
            request = new Request.Builder().url(url).post(builder.build()).build();
        } catch (IllegalArgumentException e) {
            deliverFailure(callback, new IOException(e));
            return;
        }
        enqueue(request, callback);
    }

    /** 下载文件到 destDir/fileName，回调在下载线程 */
    public void download(String url, final String destDir, final String fileName, final OnDownloadListener listener) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            // Unlike every other outcome of download, this failure reaches the listener
            // synchronously on the caller's thread.
            listener.onDownloadFailed(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // A non-2xx status or a missing body is thrown here so it reaches
                    // onDownloadFailed through the same catch as I/O errors.
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("download failed: HTTP " + response.code());
                    }
                    File dir = new File(destDir);
                    // The mkdirs result is not checked; if the directory still does not exist, the
                    // FileOutputStream constructor throws and the catch reports it.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, fileName);
                    // contentLength is -1 when the server sends no length; the total > 0 check
                    // then suppresses progress and avoids dividing by zero.
                    long total = body.contentLength();
                    long sum = 0;
                    byte[] buf = new byte[8192];
                    int len;
                    is = body.byteStream();
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // sum is a long, so sum * 100 cannot overflow for large files; 50,000
                            // of 200,000 bytes reports 25.
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                    fos.flush();
                    // The stream is closed and nulled before onDownloadSuccess, so the listener
                    // sees a complete file and finally does not close it again.
                    fos.close();
                    fos = null;
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    listener.onDownloadFailed(e);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException ignored) {
                    }
                    // Closing the response releases the connection on both the success and the
                    // failure paths.
                    response.close();
                }
            }
        });
    }

    /**
     * Shared by POST and PUT. The method name goes to Request.Builder.method, and the form body is
     * always non-null, as these methods require.
     */
    private void sendForm(String method, String url, Map<String, Object> params, OkHttpCallback callback) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        Request request;
        try {
            request = new Request.Builder().url(url).method(method, builder.build()).build();
        } catch (IllegalArgumentException e) {
            deliverFailure(callback, new IOException(e));
            return;
        }
        enqueue(request, callback);
    }

    private static HttpUrl withQuery(String url, Map<String, Object> params) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException("unexpected url: " + url);
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return builder.build();
    }

    private void enqueue(Request request, final OkHttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final String body;
                try {
                    // A non-2xx status becomes a failure such as "HTTP 404", and its body is never
                    // read.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The body is read fully on OkHttp's thread before anything is posted, so the
                    // main thread receives only the finished string; a null body becomes "".
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    deliverFailure(callback, e);
                    return;
                } finally {
                    response.close();
                }
                // The null check happens on the main thread, so a null callback silently drops the
                // result.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(call, body);
                        }
                    }
                });
            }
        });
    }

    private void deliverFailure(final OkHttpCallback callback, final IOException e) {
        // The failure is always posted, even when called from the caller's thread during request
        // building, so onFailure never runs inside the call that started the request.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Both methods run on the main thread. onSuccess receives the raw body text of a 2xx response.
     */
    public interface OkHttpCallback {
        void onSuccess(Call call, String response);

        void onFailure(IOException e);
    }

    /**
     * Progress is a whole percentage and is reported only when the length is known. Everything
     * after the request is built runs on OkHttp's callback thread, not the UI thread.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
