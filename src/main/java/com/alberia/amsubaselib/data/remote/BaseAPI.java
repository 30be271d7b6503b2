package com.alberia.amsubaselib.data.remote;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 服务器接口
 */
public interface BaseAPI {

    /** The server's base URL, from the setting hx.server.url (this machine unless it says otherwise). */
    String BASE_URL = System.getProperty("hx.server.url", "http://127.0.0.1:8080/");

    /** Product name sent with the firmware query. */
    String PRODUCT = "心电贴";

    /**
     * Latest firmware for a device: POST device/version with parent1 = product, parent2 = model
     * number, parent3 = hardware version.
     */
    Call getHardwareVersion(String modelNumber, String hardWareVersion);

    class Creator {

        private static OkHttpClient client;

        /** The one client for the firmware query and the firmware download. */
        public static synchronized OkHttpClient client() {
            if (client == null) {
                client = new OkHttpClient();
            }
            return client;
        }

        /** The API at baseUrl (ending with '/'). */
        public static BaseAPI newApiService(final String baseUrl) {
            final HttpUrl base = HttpUrl.parse(baseUrl);
            if (base == null) {
                throw new IllegalArgumentException("bad base url: " + baseUrl);
            }
            return new BaseAPI() {
                @Override
                public Call getHardwareVersion(String modelNumber, String hardWareVersion) {
                    FormBody body = new FormBody.Builder()
                            .add("parent1", PRODUCT)
                            .add("parent2", modelNumber)
                            .add("parent3", hardWareVersion)
                            .build();
                    Request request = new Request.Builder().url(base.resolve("device/version")).post(body).build();
                    return client().newCall(request);
                }
            };
        }
    }
}
