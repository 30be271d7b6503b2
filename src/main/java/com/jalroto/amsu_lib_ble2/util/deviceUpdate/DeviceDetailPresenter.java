/*
 * Asks the server, through BaseAPI's OkHttp call, for the firmware version matching a model and
 * hardware version. It posts the outcome to the attached DeviceDetailMvpView on the main thread.
 * The view is read only when each posted task runs, so detaching first drops the result. Transport
 * failures report code -1; HTTP error statuses report their code and the body text.
 */
package com.jalroto.amsu_lib_ble2.util.deviceUpdate;

import android.os.Handler;
import android.os.Looper;

import com.alberia.amsubaselib.data.remote.BaseAPI;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 固件版本查询: asks the server and hands the reply to the attached view on the main thread.
 */
public class DeviceDetailPresenter {

    private final BaseAPI baseAPI;
    /**
     * Bound to the main looper, so view callbacks run on the UI thread whichever thread OkHttp
     * calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DeviceDetailMvpView view;

    public DeviceDetailPresenter(BaseAPI baseAPI) {
        this.baseAPI = baseAPI;
    }

    public void attachView(DeviceDetailMvpView view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public void getHardwareVersion(String modelNumber, String hardWareVersion) {
        baseAPI.getHardwareVersion(modelNumber, hardWareVersion).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(-1, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read once, off the main thread; a missing body becomes an empty
                    // string.
                    final String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        deliverError(response.code(), body);
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) view.loadDeviceSuccess(body);
                        }
                    });
                } finally {
                    // Closing in finally releases the response on every path, including the early
                    // error return.
                    response.close();
                }
            }
        });
    }

    private void deliverError(final int code, final Object msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) view.handleError(code, msg);
            }
        });
    }
}
