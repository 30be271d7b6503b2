package com.alberia.amsubaselib.utils.filedownload;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.alberia.amsubaselib.data.remote.BaseAPI;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载: GETs a URL into saveDir/fileName on OkHttp's thread and reports to the listener from
 * that thread.
 */
public class FileDownloadUtil {

    private final Context context;

    public interface OnDownloadListener {
        void onDownloadSuccess();

        /** percent (0-100), bytes so far, total bytes (-1 when unknown) */
        void onDownloadProgress(long percent, long current, long total);

        void onDownloadFailure();
    }

    public FileDownloadUtil(Context context) {
        this.context = context;
    }

    public void fileDownloadFile(String url, final String saveDir, final String fileName, final OnDownloadListener listener) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            listener.onDownloadFailure();
            return;
        }
        BaseAPI.Creator.client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    listener.onDownloadFailure();
                    return;
                }
                File dir = new File(saveDir);
                File file = new File(dir, fileName);
                try {
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    long total = body.contentLength();
                    long current = 0;
                    byte[] buf = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            current += n;
                            listener.onDownloadProgress(total > 0 ? current * 100 / total : 0, current, total);
                        }
                    }
                } catch (IOException e) {
                    file.delete();
                    listener.onDownloadFailure();
                    return;
                } finally {
                    response.close();
                }
                listener.onDownloadSuccess();
            }
        });
    }
}
