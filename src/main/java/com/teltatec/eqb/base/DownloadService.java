/*
 * Downloads an APK from the "url" extra into the external cache file Apk/ibook.apk, shows download
 * progress in a notification, and opens the installer when the download finishes. onStartCommand
 * stores the URL and posts message 1; handling it on the main looper deletes any old APK, starts
 * DownloadUtils and builds notification 1. The download listener writes each percentage into
 * mprogress and posts message 2 at chosen values, and message 2 redraws the notification from
 * mprogress. Success cancels the notification, calls installApp and stops the service; failure
 * cancels it, shows a toast and stops.
 */
package com.teltatec.eqb.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.R;
import com.teltatec.eqb.util.DownloadUtils;

import java.io.File;

public class DownloadService extends Service {


    @Override
    public void onCreate() {
        super.onCreate();


        LogUtils.e( "========创建服务======");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand returns the platform's default start mode, under which a restarted
        // service can get a null intent; the catch absorbs the resulting exception.
        try {



            domurl = intent.getStringExtra("url");
            // A missing or empty URL posts nothing, so no download starts.
            if (!TextUtils.isEmpty(domurl)) {
                LogUtils.e( "========服务开始 ======"+domurl);
                // The work is posted to the handler instead of run here, so it happens on the main
                // looper after this method returns.
                handler.sendEmptyMessage(1);
            }


        } catch (Exception ex) {

        }


        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Holds the URL of the latest start; a second start replaces it before its message 1 is
     * handled.
     */
    private String domurl = "";




    NotificationManager notifyManager;
    /**
     * Last percentage reported by DownloadUtils; message 2 reads it when handled, so it shows the
     * value current at that moment.
     */
    int mprogress = 0;


    Notification.Builder mBuilder;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, which is
     * the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The old APK is deleted first so the installer can only open the newly
                    // downloaded file.
                    if (FileUtils.isFileExists(getExternalCacheDir().getAbsolutePath()+File.separator+"Apk"+File.separator+"ibook.apk")){
                        FileUtils.deleteFile(getExternalCacheDir().getAbsolutePath()+File.separator+"Apk"+File.separator+"ibook.apk");
                    }
                     // Recreates an empty target file together with its Apk directory.
                     FileUtils.createOrExistsFile(getExternalCacheDir().getAbsolutePath()+File.separator+"Apk"+File.separator+"ibook.apk");
                    DownloadUtils.getInstance().download(domurl, getExternalCacheDir().getAbsolutePath() + File.separator + "Apk" + File.separator,
                            "ibook.apk", new DownloadUtils.OnDownloadListener() {
                                @Override
                                public void onDownloadSuccess(File file) {


                                    LogUtils.e( "==========下载进度完毕======"+file.getPath());
                                    if (notifyManager != null) {
                                        notifyManager.cancel(1);
                                    }

                                    // The authority must equal the app's declared FileProvider
                                    // authority for the installer to be handed a usable file URI.
                                    AppUtils.installApp(file,"com.teltatec.eqb.fileprovider");
                                    stopSelf();

                                }

                                @Override
                                public void onDownloading(int progress) {
                                    LogUtils.e(  "==========下载进度======"+progress);

                                    mprogress = progress;
                                    // Only 5, 10, 15, 20, 25, 30, 35, 50, 55, 60, 70, 80, 90 and
                                    // 100 post an update; a value stepped over is never shown,
                                    // e.g. progress going 33 then 36 triggers nothing.
                                    if (mprogress == 5) {
                                        handler.sendEmptyMessage(2);
                                    } else if (mprogress == 10) {
                                        handler.sendEmptyMessage(2);
                                    } else if (mprogress == 15) {
                                        handler.sendEmptyMessage(2);
                                    } else if (mprogress == 20) {
                                        handler.sendEmptyMessage(2);
                                    } else if (mprogress == 25) {
                                        handler.sendEmptyMessage(2);
                                    } else if (mprogress == 30) {
                                        handler.sendEmptyMessage(2);
                                    } else if (mprogress == 35) {
                                        handler.sendEmptyMessage(2);
                                    } else if (mprogress == 50) {
                                        handler.sendEmptyMessage(2);
                                    } else if (mprogress == 55) {
                                        handler.sendEmptyMessage(2);
                                    } else if (mprogress == 60) {
                                        handler.sendEmptyMessage(2);
                                    }else if (mprogress == 70) {
                                        handler.sendEmptyMessage(2);
                                    }
                                    else if (mprogress == 80) {
                                        handler.sendEmptyMessage(2);
                                    }
                                    else if (mprogress == 90) {
                                        handler.sendEmptyMessage(2);
                                    }
                                    else if (mprogress == 100) {
                                        handler.sendEmptyMessage(2);
                                    }
                                }

                                @Override
                                public void onDownloadFailed(Exception e) {

                                    LogUtils.e(   "=============下载进度失败======"+e.toString());

                                    // The toast appears only when message 1 has already set up the
                                    // notification manager.
                                    if (notifyManager != null) {
                                        notifyManager.cancel(1);
                                        ToastUtils.showShort("下载失败");
                                    }
                                    stopSelf();

                                }
                            });
                    // The notification is set up after the download starts but in the same
                    // message, so message 2 posts queued on this looper are handled only after
                    // mBuilder exists.
                    notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    //Build.VERSION_CODES.O即26，判断android版本是否达到26，如果达到了就是要求必须要设置channleID
                    mBuilder = new Notification.Builder(getApplicationContext());
                    // API 26 and later need a channel; channel "1" uses low importance and no
                    // vibration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // 通知渠道的id
                        String CHANNEL_ONE_ID = "1";
                        // 用户可以看到的通知渠道的名字.
                        String CHANNEL_ONE_NAME = "name";
                        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                                CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
                        // 配置通知渠道的属性
                        // 设置通知出现时的震动（如果 android 设备支持的话）
                        notificationChannel.enableVibration(false);
                        notifyManager.createNotificationChannel(notificationChannel);
                        mBuilder.setChannelId(CHANNEL_ONE_ID);
                    }

                    //创建样式
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    //设置通知的标题
                    mBuilder.setContentTitle("正在下载")
                            //设置通知的内容
                            .setContentText("0%")
                            //通知produce时间,可以在通知信息里面看到
                            .setWhen(System.currentTimeMillis())
                            //设置小图标
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setProgress(100, 0, false)
                            //设置通知的大图标
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                            .build();
                    // Id 1 is also used by the progress updates and the cancel calls, so they all
                    // act on this one notification.
                    notifyManager.notify(1, mBuilder.build());
                    break;
                case 2:



                    // Guards message 2 handled before message 1 has built the notification.
                    if (mBuilder != null && notifyManager != null) {
                        // The maximum is 100, so mprogress is a percentage: 55 draws the bar at 55
                        // of 100 with the text "55%".
                        mBuilder.setProgress(100, mprogress, false);
                        mBuilder.setContentText(mprogress + "%");
                        notifyManager.notify(1, mBuilder.build());

                    }
                    break;
                default:
                    break;


            }
        }
    };


}
