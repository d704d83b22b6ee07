/*
 * Keeps one shared OkHttpClient behind a lazily built singleton, so every request reuses its
 * 120-second read, connect and write timeouts and its pool of up to 32 idle connections, each kept
 * for 5 minutes. Get and Post put the stored "accessToken" value in the Authorization header and
 * enqueue the call, so the caller's Callback runs on an OkHttp worker thread. Downloadtxt sends a
 * GET without that header; on a successful response writeFile streams the body into a file under
 * the external cache directory. The Downloadi listener then gets the file path, or null on a
 * network failure, a non-2xx status or a write error.
 */
package com.teltatec.eqb;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.teltatec.eqb.util.Downloadi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequstOkHttp {


    //JSON格式
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");



    /**
     * volatile makes the double-checked locking in getInstance hand out only a fully built
     * instance to other threads.
     */
    private volatile static RequstOkHttp instance;
    /**
     * Shared by every request made through this singleton, so connections in its pool are reused
     * across Get, Post and downloads.
     */
    public OkHttpClient okHttpClient;

    private RequstOkHttp() {

        //创建一个OkHttpClient并设置超时时间
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //设置读取超时时间
        builder.readTimeout(120, TimeUnit.SECONDS);
        //设置请求超时时间
        builder.connectTimeout(120, TimeUnit.SECONDS);
        //设置写入超时时间
        builder.writeTimeout(120, TimeUnit.SECONDS);
        //设置连接池：最多32个空闲连接，空闲5分钟后回收
        ConnectionPool pool = new ConnectionPool(32, 5, TimeUnit.MINUTES);
        builder.connectionPool(pool);

        okHttpClient = builder.build();

    }
    //单例模式获取Okhttp的实例
    public static RequstOkHttp getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from building two clients.
        if (instance == null) {
            synchronized (RequstOkHttp.class) {
                if (instance == null) {
                    instance = new RequstOkHttp();
                }
            }
        }
        return instance;
    }


    //get异步请求
    public void Get(String url, Callback callback) {
        //创建一个请求
        Request request = new Request.Builder()
                .url(url).addHeader("Authorization", SPUtils.getInstance().getString("accessToken"))
                .build();
        //创建一个Call
        final Call call = okHttpClient.newCall(request);

        // enqueue returns at once; the callback runs later on an OkHttp dispatcher thread, not the
        // main thread, so UI work inside it has to be posted.
        call.enqueue(callback);



    }
    public String getDeviceSN() {

        // Returns the platform's Build.SERIAL field as it is; nothing is checked or cached.
        return Build.SERIAL;
    }
    public void Post(String content, String url, Callback callback){

        //申明给谁发送请求
        RequestBody body = RequestBody.create(JSON, content);
        // The content is sent exactly as given, labelled as UTF-8 JSON, so the caller must pass
        // text that is already serialized JSON.
        Request request = new Request.Builder()
                .post(body)
                .url(url).addHeader("Authorization",  SPUtils.getInstance().getString("accessToken"))
                .build();
        //开始请求
        final Call call = okHttpClient.newCall(request);
        call.enqueue(callback);


    }


    //下载文件到外部缓存目录，完成后回调文件路径，失败时回调null
    public void Downloadtxt(Context context,String url , String fileDic, String filename, Downloadi downloadi) {



        // Unlike Get and Post, this request carries no Authorization header.
        final Request request = new Request.Builder().url(url).build();
        final Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                LogUtils.e("========下载失败====="+e.toString());
                // The listener is told of a transport failure by a null path.
                downloadi.downloadfile(null);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful is true only for codes 200 to 299; any other status closes the
                // response and reports null.
                if (response.isSuccessful()) {

                    // The file is written inside this callback, so the whole body is read on the
                    // OkHttp worker thread.
                    String  filepath =   writeFile( context,  response, fileDic, filename);
                    downloadi.downloadfile(filepath);
                } else {
                    response.close();
                    downloadi.downloadfile(null);
                }

            }
        });
    }


    private String writeFile(Context context, Response response, String fileDic, String filename) {
        InputStream is = response.body().byteStream();
        // fileDic is appended to the cache path with no separator added, so it must begin with
        // one: "/txt" gives ".../cache/txt", while "txt" would give ".../cachetxt".
        String path = context.getExternalCacheDir().getAbsolutePath()+fileDic;
        LogUtils.e("下载路径-========="+path);
        File file = new File(path, filename);
        // Any file already present under this name is returned as it is, without reading the body;
        // the response is closed to free its connection.
        if (FileUtils.isFileExists(file)) {
            response.close();
            return file.getPath();
        }
        if (!FileUtils.isFileExists(file)) {
            // Also creates missing parent directories so FileOutputStream can open the file.
            FileUtils.createOrExistsFile(file);
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Copies in 20 KB chunks (20480 bytes) until read returns -1 at the end of the body.
            byte[] bytes = new byte[1024 * 20];
            int len;

            while ((len = is.read(bytes)) != -1) {
                fos.write(bytes, 0, len);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("========下载异常======"+e.toString());
            // A half-written file is removed so the existence check above cannot return it on a
            // later call.
            file.delete();
            return null;

        } finally {
            // Errors while closing are only logged; the path is still returned below.
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();

            } catch (IOException e) {

                e.printStackTrace();
                LogUtils.e("========下载异常======"+e.toString());
            }

        }
        LogUtils.e("===下载成功"+file.getPath());
        return file.getPath();
    }

    /**
     * Inner (non-static) class, so creating one needs a RequstOkHttp instance; it logs the request
     * and a nanoTime stamp before and after proceeding, and the two stamps give the request's
     * duration.
     */
    public class LogInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Log.e("LogInterceptor", "request:"+request);
            Log.e("LogInterceptor", "System.nanoTime():" + System.nanoTime());

            Response response = chain.proceed(request);

            Log.e("LogInterceptor", "request:"+request);
            Log.e("LogInterceptor", "System.nanoTime():" + System.nanoTime());

            return response;
        }
    }
}
