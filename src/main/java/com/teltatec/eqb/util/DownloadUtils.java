/*
 * Downloads a URL to saveDir/fileName asynchronously through the app's shared OkHttp client. It
 * reports each whole percent once, then success or failure, to a listener. These callbacks run on
 * OkHttp's threads, not the main thread.
 */
package com.teltatec.eqb.util;

import com.teltatec.eqb.RequstOkHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载文件，每到一个整数百分比回调一次进度
 */
public class DownloadUtils {

    private static DownloadUtils downloadUtil;

    /**
     * Lazily created single instance, which holds no state between downloads.
     */
    public static DownloadUtils getInstance() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtils();
        }
        return downloadUtil;
    }

    public void download(String url, String saveDir, String fileName, OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        RequstOkHttp.getInstance().okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(saveDir, fileName);
                try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    // A non-2xx status is turned into an IOException, so it reaches
                    // onDownloadFailed the same way a network error does.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    long sum = 0;
                    int progress = 0;
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Example: a total of 1000 and a sum of 35 give 3, so 1, 2 and 3 are each
                        // reported. An unknown length (-1) keeps percent at 0, and no progress is
                        // reported.
                        int percent = total > 0 ? (int) (sum * 100 / total) : 0;
                        // Catching up one step at a time means a jump across several percents
                        // still reports each of them, and none twice.
                        while (progress < percent) {
                            listener.onDownloading(++progress);
                        }
                    }
                    fos.flush();
                } catch (IOException e) {
                    listener.onDownloadFailed(e);
                    return;
                }
                // Success fires only after the try has closed both streams.
                listener.onDownloadSuccess(file);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
