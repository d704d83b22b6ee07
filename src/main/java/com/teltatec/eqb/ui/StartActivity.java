/*
 * A splash screen that counts down and silently logs in again with stored credentials, then opens
 * MainActivity or LoginActivity. onCreate makes the countdown label skip on tap, asks the
 * dispatcher for camera and storage permissions, and posts message 3. Message 3 starts a
 * background login when a stored username and password both exist. The countdown (message 1)
 * starts only through needspermiss, once the permissions are granted, and ends by posting message
 * 2, which navigates once based on isLogin. The login response only sets isLogin and stores the
 * token, so a response arriving after navigation changes nothing.
 */
package com.teltatec.eqb.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.base.BaseActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

/**
 * 启动页
 */
public class StartActivity extends BaseActivity {

    TextView txt_djs;
    /**
     * Seconds shown by the countdown. Message 1 displays the value, then decrements it, so the
     * label reads 3s, 2s, 1s, 0s over about three seconds before message 2 is posted.
     */
    private int daojishi = 3;
    /**
     * Written from the login callback and read by the handler on the main thread. volatile makes
     * the write visible there.
     */
    private volatile boolean isLogin = false;
    /**
     * Both the tap-to-skip and the end of the countdown post message 2. This flag makes only the
     * first of them navigate.
     */
    private boolean isfirst = true;//防止重复跳转

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);

        txt_djs = findViewById(R.id.txt_djs);
        txt_djs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping uses whatever isLogin holds at that moment. If the login response has
                // not arrived yet, the user goes to LoginActivity.
                handler.sendEmptyMessage(2);
            }
        });
        // When the permissions are already held, this posts message 1 at once. Otherwise it waits
        // for the system dialog, and no countdown runs until they are granted.
        StartActivityPermissionsDispatcher.needspermissWithCheck(this);

        // The login attempt runs whatever the permission outcome is.
        handler.sendEmptyMessage(3);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Trace: daojishi 3 shows "3s" and schedules the next tick. At 0 it shows "0s",
                // posts message 2 instead of another tick, and decrements to -1.
                case 1:
                    txt_djs.setText(daojishi + "s");
                    if (daojishi > 0) {
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                    daojishi--;
                    break;
                case 2: {
                    if (isfirst) {
                        isfirst = false;
                        if (isLogin) {
                            startActivity(new Intent(StartActivity.this, MainActivity.class));
                        } else {
                            startActivity(new Intent(StartActivity.this, LoginActivity.class));
                        }
                        // Finishing removes the splash so Back from the next screen does not
                        // return here.
                        finish();
                    }
                }
                break;
                case 3: {
                    if (!TextUtils.isEmpty(SPUtils.getInstance().getString("username"))
                            && !TextUtils.isEmpty(SPUtils.getInstance().getString("password"))) {
                        String username = SPUtils.getInstance().getString("username");
                        String password = SPUtils.getInstance().getString("password");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Usernames longer than 13 characters are sent as an MD5 hex string
                            // from EncryptUtils; shorter ones are sent as stored. For example, a
                            // 14-character name is hashed and an 11-character one is not.
                            if (username.length() > 13) {
                                jsonObject.put("username", EncryptUtils.encryptMD5ToString(username));
                            } else {
                                jsonObject.put("username", username);
                            }
                            jsonObject.put("password", password);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        RequstOkHttp.getInstance().Post(jsonObject.toString(), ServerApi.LOGIN, new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String resultes = response.body().string();
                                LogUtils.e("======登录结果=====" + response.code());
                                try {
                                    JSONObject jsonObject = new JSONObject(resultes);
                                    if (jsonObject.getInt("code") == 200) {
                                        isLogin = true;
                                        // isLogin is set before the token is read. A code of 200
                                        // without data or accessToken throws into the catch below,
                                        // yet isLogin stays true. The true argument makes SPUtils
                                        // commit the write immediately.
                                        SPUtils.getInstance().put("accessToken", jsonObject.getJSONObject("data").getString("accessToken"), true);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ToastUtils.showShort("解析异常");
                                }
                            }
                        });
                    }
                }
                break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks and navigation messages so none run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called by the dispatcher once all three permissions are granted; it starts the countdown.
     */
    void needspermiss() {
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // delegate the permission handling to the dispatcher
        StartActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The rationale case proceeds at once without showing anything, which issues the system
     * request again.
     */
    void rationalespermiss(final PermissionRequest request) {
        request.proceed();
    }

    /**
     * Closes the splash without navigating, used when the user denies but the system would still
     * let the app ask again.
     */
    void deniedpermiss() {
        finish();
    }


    /**
     * Used when the user denies and the system no longer offers a rationale; it offers the app's
     * settings page. Neither button navigates or restarts the countdown.
     */
    void againpermiss() {
        new AlertDialog.Builder(this)
                .setMessage("Ibook需要“存储和相机”权限，去设置一下吧")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = AppUtils.getAppDetailSettingIntent(StartActivity.this);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }


}
