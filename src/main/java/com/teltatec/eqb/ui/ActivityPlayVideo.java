/*
 * Plays a video bundled in the app's assets full screen, with a title bar, a play/pause button and
 * a seek bar drawn over it. Loading waits for the SurfaceView's surface: its callback posts
 * message 1 to the Handler, which sets the data source, registers the player listeners and
 * prepares asynchronously. Once the player is prepared, playback starts and message 2 repeats
 * every second to move the seek bar, whose units are milliseconds. Clicks go through the same
 * Handler as messages 3 and 4, onStop pauses playback, and onDestroy drops queued messages before
 * it releases the player.
 */
package com.teltatec.eqb.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.R;
import com.teltatec.eqb.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import me.jessyan.autosize.internal.CancelAdapt;

/**
 * CancelAdapt tells the AndroidAutoSize library to leave this screen's layout sizes unscaled.
 */
public class ActivityPlayVideo extends BaseActivity implements CancelAdapt {

    private RelativeLayout rela_bg, rela_top, rela_bottom;
    private ImageView img_play, img_back;
    private SurfaceView surfaceview;
    private TextView txt_title, txt_start_time, txt_all_time;
    private SeekBar seekbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playvideo);
        // Full screen hides the status bar, and keeping the screen on stops the display from
        // sleeping while the video plays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        title = getIntent().getStringExtra("title");

        rela_bg = findViewById(R.id.rela_bg);
        rela_bg.setOnClickListener(listener);
        // Alpha runs from 0 to 255, so the background stays opaque while both bars are drawn at
        // 140, a little over half, and the video shows through them.
        rela_bg.getBackground().setAlpha(255);
        rela_bottom = findViewById(R.id.rela_bottom);
        rela_bottom.getBackground().setAlpha(140);
        rela_top = findViewById(R.id.rela_top);
        rela_top.getBackground().setAlpha(140);
        txt_title = findViewById(R.id.txt_title);
        txt_title.setText(title);
        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(listener);
        img_play = findViewById(R.id.img_play);
        img_play.setOnClickListener(listener);
        txt_start_time = findViewById(R.id.txt_start_time);
        txt_all_time = findViewById(R.id.txt_all_time);
        seekbar = findViewById(R.id.seekbar);
        surfaceview = findViewById(R.id.surfaceview);
        // The dialog stays up until the player reports rendering start or buffering end, or until
        // an error or a load failure dismisses it.
        ShowPregressDialog(this, true);
        surfaceview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Loading is started only here, so the player has a surface to draw into before
                // the data source is set and prepared. A surface made again on return from the
                // background only gets the display, as the player is loaded already.
                mediaPlayer.setDisplay(surfaceHolder);
                if (!loaded) {
                    loaded = true;
                    handler.sendEmptyMessage(1);
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
        // The bar counts in milliseconds: onPrepared sets its max to the duration, and the tick
        // sets its progress to the current position.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                LogUtils.e("========进度======" + seekBar.isPressed() + "    " + progress + "   " + b);
                // This runs for the tick's updates as well as for drags, so the elapsed label
                // follows both.
                txt_start_time.setText(GetTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LogUtils.e("=======进度条按下======");
                // While this is set, the tick in message 2 leaves the thumb where the finger holds
                // it.
                seekbaristouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtils.e("=======进度条抬起======" + seekBar.getProgress());
                if (mediaPlayer != null)
                    mediaPlayer.seekTo(seekBar.getProgress());
                seekbaristouch = false;

            }
        });
    }

    /**
     * Formats a millisecond count as hours, minutes and seconds. The zone is fixed at GMT so the
     * count reads as elapsed time and not as a local clock time; for example, 3723000 gives
     * 01:02:03.
     */
    private String GetTime(long millis) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return formatter.format(millis);
    }

    /**
     * Created with the activity so surfaceCreated can attach the display before loading; onDestroy
     * releases it and sets it to null.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    private String title = "";
    private boolean seekbaristouch = false;
    /**
     * Guards the one-time load: a MediaPlayer takes a data source only once, so a later
     * surfaceCreated must not post message 1 again.
     */
    private boolean loaded = false;
    /**
     * Tells the clicked view apart by identity and hands the overlay and play toggles to the
     * Handler.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == img_back) {
                finish();
            } else if (view == rela_bg) {
                handler.sendEmptyMessage(3);
            } else if (view == img_play) {
                handler.sendEmptyMessage(4);
            }
        }
    };
    /**
     * Message codes: 1 loads and prepares, 2 is the repeating progress tick, 3 shows or hides the
     * bars, and 4 toggles play and pause. The Handler is built on the thread that creates the
     * activity, so each case runs on the main thread and may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        // The asset lies inside the app package, so the descriptor covers the
                        // package file and the offset and length pick out the video.
                        // Try-with-resources closes the descriptor once the player has taken it.
                        try (AssetFileDescriptor fileDescriptor = ActivityPlayVideo.this.getResources().getAssets().openFd("laoguo.mp4")) {
                            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                        }
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                LogUtils.e("=========视频准备完成=========" + mediaPlayer.getDuration());
                                mediaPlayer.start();
                                txt_all_time.setText(GetTime(mediaPlayer.getDuration()));
                                seekbar.setMax(mediaPlayer.getDuration());
                                seekbar.setProgress(0);
                                // Starts the tick once; message 2 then reposts itself every
                                // second.
                                handler.sendEmptyMessage(2);
                            }
                        });
                        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {//开始缓存，暂停播放
                                    ShowPregressDialog(ActivityPlayVideo.this, true);
                                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {//缓存完成，继续播放
                                    DismissPregressDialog(ActivityPlayVideo.this);
                                } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {//视频开始渲染
                                    DismissPregressDialog(ActivityPlayVideo.this);
                                }
                                LogUtils.e("======视频准备信息======" + what + "    " + extra);
                                return false;
                            }
                        });
                        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                // Scales the buffered percent to milliseconds, multiplying before
                                // dividing to keep integer precision; for example, a duration of
                                // 60000 at 25 percent gives 15000.
                                seekbar.setSecondaryProgress(mediaPlayer.getDuration() * percent / 100); // percent为0~100的值
                            }
                        });
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                DismissPregressDialog(ActivityPlayVideo.this);
                                LogUtils.e("=======播放错误===========" + what + "   " + extra);
                                ToastUtils.showShort("播放错误" + what + "  " + extra);
                                return false;
                            }
                        });
                        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                            @Override
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                changeVideoSize(width, height);
                                LogUtils.e("==========视频尺寸调整=====" + width + "    " + height);
                            }
                        });
                        // With looping on, the video restarts after its end instead of completing,
                        // and the tick keeps tracking it.
                        mediaPlayer.setLooping(true);
                        // Returns at once; onPrepared runs later and starts playback.
                        mediaPlayer.prepareAsync();//异步准备
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e("====播放异常=====" + e.toString());
                        DismissPregressDialog(ActivityPlayVideo.this);
                        new AlertDialog.Builder(ActivityPlayVideo.this)
                                .setMessage("播放异常")
                                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        finish();
                                    }
                                }).show();
                    }
                    break;
                case 2:
                    // Skips the update while the video is paused or being dragged but always
                    // reschedules, so the tick runs every 1000 ms until onDestroy removes queued
                    // messages.
                    if (mediaPlayer != null && mediaPlayer.isPlaying() && !seekbaristouch) {
                        seekbar.setProgress(mediaPlayer.getCurrentPosition());
                    }
                    handler.sendEmptyMessageDelayed(2, 1000);
                    break;
                case 3:
                    // The top bar's state decides for both bars; INVISIBLE hides them but keeps
                    // their layout space.
                    if (rela_top.getVisibility() == View.VISIBLE) {
                        rela_top.setVisibility(View.INVISIBLE);
                        rela_bottom.setVisibility(View.INVISIBLE);
                    } else {
                        rela_top.setVisibility(View.VISIBLE);
                        rela_bottom.setVisibility(View.VISIBLE);
                    }

                    break;
                case 4:
                    // The icon shows the other action: play while paused, pause while playing.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        img_play.setBackgroundResource(R.mipmap.ic_video_play);
                    } else if (mediaPlayer != null) {
                        mediaPlayer.start();
                        img_play.setBackgroundResource(R.mipmap.ic_video_pause);
                    }
                    break;
            }
        }
    };

    /**
     * Fits the surface to the screen height and scales its width by the video's aspect ratio,
     * centred. surfaceWidth holds the screen height and goes in as the height argument, and
     * surfaceHeight holds the scaled width. For example, a screen height of 1080 and a 640x480
     * video give 1080 * 640 / 480 = 1440 wide by 1080 high.
     */
    public void changeVideoSize(int videoWidth, int videoHeight) {
        int surfaceWidth = ScreenUtils.getScreenHeight();
        int surfaceHeight = ScreenUtils.getScreenHeight() * videoWidth / videoHeight;

        //按屏幕高度等比缩放 SurfaceView，保持视频宽高比并居中显示。
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(surfaceHeight, surfaceWidth);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceview.setLayoutParams(params);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Pauses once the activity is no longer visible and sets the play icon so the button
        // matches the player.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            img_play.setBackgroundResource(R.mipmap.ic_video_play);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued messages are removed first so the repeating tick cannot touch the player after
        // release.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Listeners called later see null and skip the player.
            mediaPlayer = null;
        }
    }
}
