/*
 * Runs the login screen: it takes an ID card number or phone number and a password, posts them to
 * the login endpoint, and on success stores the credentials and token and opens the main screen.
 * Every edit in either field sends message 1 to a Handler, which recomputes whether login is
 * enabled and which clear icons are shown. One shared click listener sends each button to its own
 * branch by comparing the clicked view with the fields. On creation it also asks the user to
 * enable notifications if they are off.
 */
package com.teltatec.eqb.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.base.BaseActivity;
import com.teltatec.eqb.util.NotificationPageHelpe;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {
    private TextView txt_forget, txt_login;
    private EditText edit_phone, edit_pwd;
    private ImageView img_close_1, img_close_2, img_yanjin;
    /**
     * True while the password is shown as plain text; the eye icon's click flips it.
     */
    private boolean mimakejian = false;
    private View view_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        edit_phone = findViewById(R.id.edit_phone);
        edit_pwd = findViewById(R.id.edit_pwd);
        txt_forget = findViewById(R.id.txt_forget);
        view_bar = findViewById(R.id.view_bar);
        // Gives the spacer view the status bar's height so the content begins below it.
        RelativeLayout.LayoutParams paramsBar = (RelativeLayout.LayoutParams) view_bar.getLayoutParams();
        paramsBar.height = BarUtils.getStatusBarHeight(LoginActivity.this);
        view_bar.setLayoutParams(paramsBar);
        img_close_1 = findViewById(R.id.img_close_1);
        img_close_1.setOnClickListener(listener);
        img_close_2 = findViewById(R.id.img_close_2);
        img_close_2.setOnClickListener(listener);
        img_yanjin = findViewById(R.id.img_yanjin);
        img_yanjin.setOnClickListener(listener);
        //加下划线
        txt_forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // 抗锯齿
        txt_forget.getPaint().setAntiAlias(true);
        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //监听手机号码变化
                handler.sendEmptyMessage(1);
            }
        });
        edit_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //监听密码变化
                handler.sendEmptyMessage(1);
            }
        });
        txt_login = findViewById(R.id.txt_login);
        // Login starts disabled; message 1 turns it on only when both fields are non-empty.
        txt_login.setClickable(false);
        txt_login.setOnClickListener(listener);
        txt_forget.setOnClickListener(listener);
        //判断是否开启通知权限
        boolean isOpened = NotificationManagerCompat.from(LoginActivity.this).areNotificationsEnabled();
        if (!isOpened) {
            new AlertDialog.Builder(LoginActivity.this).setMessage("请打开通知权限，去设置一下吧").setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //打开通知设置页面
                    NotificationPageHelpe.open(LoginActivity.this);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Login is enabled only when both fields have text; the length rules are
                    // checked later, on click.
                    if (TextUtils.isEmpty(edit_phone.getText().toString()) || TextUtils.isEmpty(edit_pwd.getText().toString())) {
                        txt_login.setBackgroundResource(R.drawable.shap_hui_s_bg);
                        txt_login.setClickable(false);
                    } else {
                        txt_login.setBackgroundResource(R.drawable.shap_blue_s_bg);
                        txt_login.setClickable(true);
                    }
                    // Each clear icon is shown only while its own field has content, so an empty
                    // field shows no icon.
                    if (TextUtils.isEmpty(edit_phone.getText().toString())) {
                        img_close_1.setVisibility(View.INVISIBLE);
                    } else {
                        img_close_1.setBackgroundResource(R.mipmap.close_up);
                        img_close_1.setVisibility(View.VISIBLE);
                    }
                    if (TextUtils.isEmpty(edit_pwd.getText().toString())) {
                        img_close_2.setVisibility(View.INVISIBLE);
                    } else {
                        img_close_2.setBackgroundResource(R.mipmap.close_up);
                        img_close_2.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };
    //点击事件
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == txt_login) {
                //点击登录
                if (TextUtils.isEmpty(edit_phone.getText().toString())){
                    ToastUtils.showShort("请输入身份证号、手机号进行登录");
                    return;
                }
                if (edit_pwd.getText().toString().length()<8){
                    ToastUtils.showShort("密码长度不够");
                    return;
                }
                ShowPregressDialog(LoginActivity.this);
                JSONObject json=new JSONObject();
                try {
                    // Account text longer than 13 characters is sent as its MD5 string from
                    // EncryptUtils and shorter text is sent as typed; for example, an 11-digit
                    // phone number goes as is and an 18-character ID number is hashed.
                    if (edit_phone.getText().toString().length()>13){
                        //字符串MD5加密
                        json.put("username", EncryptUtils.encryptMD5ToString(edit_phone.getText().toString()));
                    }else {
                        json.put("username", edit_phone.getText().toString());
                    }
                    // A JSONException here is only printed, and the request below is still sent
                    // with whatever fields were set.
                    json.put("password",edit_pwd.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequstOkHttp.getInstance().Post(json.toString() , ServerApi.LOGIN, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //请求失败
                        DismissPregressDialog(LoginActivity.this);
                        LogUtils.e("请求失败======="+e.toString() );
                        ToastUtils.showShort("请求失败");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        DismissPregressDialog(LoginActivity.this);
                        // The HTTP status is only logged; success is decided by the code field
                        // inside the JSON body.
                        String strResult=response.body().string();
                        LogUtils.e("======登录结果====="+response.code());
                        try {
                            JSONObject jsonObject=new JSONObject(strResult);
                            //成功
                            if (jsonObject.getInt("code")==200){
                                //保存账号密码
                                SPUtils.getInstance().put("username",edit_phone.getText().toString(),true);
                                SPUtils.getInstance().put("password",edit_pwd.getText().toString(),true);
                                // If data or accessToken is missing, getJSONObject or getString
                                // throws, and the catch below shows the parse error toast instead
                                // of navigating.
                                SPUtils.getInstance().put("accessToken",jsonObject.getJSONObject("data").getString("accessToken"),true);
                                // Navigation goes through runOnUiThread so it runs on the main
                                // thread, and finish takes the login screen off the back stack.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                        finish();
                                    }
                                });

                            }else {
                                // Any non-200 code shows the server's msg and leaves the user on
                                // this screen.
                                ToastUtils.showShort(jsonObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showShort("解析异常");
                        }


                    }
                });
            } else if (view == txt_forget) {
                //忘记密码
                startActivity(new Intent(LoginActivity.this, ForgetPwdActivity.class));
            } else if (view == img_close_1) {
                // Clearing the text fires the watcher, which hides this icon and disables login.
                edit_phone.setText("");
            } else if (view == img_close_2) {
                edit_pwd.setText("");
            } else if (view == img_yanjin) {
                // Hides the password using text plus the password variation; the visible branch
                // sets only the visible-password variation.
                if (mimakejian) {
                    mimakejian = false;
                    img_yanjin.setBackgroundResource(R.mipmap.yanjing_down);
                    edit_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mimakejian = true;
                    img_yanjin.setBackgroundResource(R.mipmap.yanjin_up);
                    edit_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        }
    };
}
