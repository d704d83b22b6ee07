/*
 * Lets the user choose a new password after a reset, using two password fields. Each field has a
 * clear icon and a visibility toggle, and a next button sits below them. The "code" and "idCardNo"
 * values come from the launching intent and are sent with both passwords. Every text change in
 * either field posts message 1, which refreshes the next button's look and clickability and shows
 * or hides the clear icons. Tapping next validates locally and posts message 2, which sends the
 * reset request. A server code of 200 opens LoginActivity and finishes; any other outcome shows a
 * toast and keeps the screen open.
 */
package com.teltatec.eqb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.RegexUtils;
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

/**
 * 设置新密码
 */
public class SetNewPwdActivity extends BaseActivity {

    private View view_bar;
    /**
     * Filled from intent extras in onCreate and copied into the request body in message 2. A
     * missing extra becomes null, and org.json's put with a null value leaves that key out of the
     * body.
     */
    private String str_code = "", str_idCardNo = "";
    private EditText edit_pwd_one, edit_pwd_two;
    private ImageView img_close_1, img_close_2, img_yanjin1, img_yanjin2;
    private TextView txt_next;
    private RelativeLayout rela_back;
    /**
     * Per-field flags, flipped by the eye icons. Each click inverts the flag and sets the matching
     * icon and input type.
     */
    private boolean mimakejian1 = false, mimakejian2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setnewpwdactivity);

        view_bar = findViewById(R.id.view_bar);
        // Unlike QsXyActivity, the cast here requires view_bar's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_bar.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight(this);
        view_bar.setLayoutParams(layoutParams);

        str_code = getIntent().getStringExtra("code");
        str_idCardNo = getIntent().getStringExtra("idCardNo");

        edit_pwd_one = findViewById(R.id.edit_pwd_one);
        edit_pwd_two = findViewById(R.id.edit_pwd_two);
        img_close_1 = findViewById(R.id.img_close_1);
        img_yanjin1 = findViewById(R.id.img_yanjin1);
        img_close_2 = findViewById(R.id.img_close_2);
        img_yanjin2 = findViewById(R.id.img_yanjin2);
        txt_next = findViewById(R.id.txt_next);
        rela_back = findViewById(R.id.rela_back);


        // Both watchers post the same message rather than updating directly. Message 1 rereads
        // both fields each time, so a single code path keeps the button and icons consistent.
        edit_pwd_one.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.sendEmptyMessage(1);
            }
        });

        edit_pwd_two.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.sendEmptyMessage(1);
            }
        });

        img_yanjin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The true branch masks the field again with TYPE_CLASS_TEXT plus the password
                // variation. The false branch switches to the visible-password variation so the
                // characters show in plain text.
                if (mimakejian1) {
                    mimakejian1 = false;
                    img_yanjin1.setBackgroundResource(R.mipmap.yanjing_down);
                    edit_pwd_one.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mimakejian1 = true;
                    img_yanjin1.setBackgroundResource(R.mipmap.yanjin_up);
                    edit_pwd_one.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });

        img_yanjin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the first field, driven by mimakejian2 and applied to
                // edit_pwd_two.
                if (mimakejian2) {
                    mimakejian2 = false;
                    img_yanjin2.setBackgroundResource(R.mipmap.yanjing_down);
                    edit_pwd_two.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mimakejian2 = true;
                    img_yanjin2.setBackgroundResource(R.mipmap.yanjin_up);
                    edit_pwd_two.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });

        //下一步
        txt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: first field empty, second
                // field empty, the RegexUtils check on both, equality, then a length of at least
                // 8. Only when all of them pass is message 2 posted.
                if (TextUtils.isEmpty(edit_pwd_one.getText().toString())) {
                    ToastUtils.showShort("请输入密码");
                    return;
                }

                if (TextUtils.isEmpty(edit_pwd_two.getText().toString())) {
                    ToastUtils.showShort("请输入确认密码");
                    return;
                }
                //密码验证
                if (RegexUtils.iSPassWord2(edit_pwd_one.getText().toString()) &&
                        RegexUtils.iSPassWord2(edit_pwd_two.getText().toString())) {
                    //验证两次密码是否一样
                    if (edit_pwd_one.getText().toString().equals(edit_pwd_two.getText().toString())) {
                        //验证密码长度
                        if (edit_pwd_one.getText().toString().length() >= 8) {
                            //网络请求
                            handler.sendEmptyMessage(2);
                        } else {
                            // Reached only when both entries are equal, so checking the first
                            // field's length covers both. A 7-character password lands here; 8
                            // characters passes.
                            ToastUtils.showShort("密码长度不够");
                        }
                    } else {
                        ToastUtils.showShort("两次密码不一致");
                    }
                } else {
                    // Shown when either field fails the RegexUtils check, before equality or
                    // length is looked at.
                    ToastUtils.showShort("密码格式不正确，请重新输入！");
                }
            }
        });
        img_close_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, so message 1 then hides this icon and
                // turns the button grey.
                edit_pwd_one.setText("");
            }
        });
        img_close_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_pwd_two.setText("");
            }
        });

        rela_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs on the main looper. Message 1 refreshes the UI state from the current field contents,
     * and message 2 builds and sends the reset request.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // setOnClickListener makes txt_next clickable, so until the first text change
                    // the button accepts taps. The empty-field checks in its click handler cover
                    // that case. After that, both fields must be non-empty for the blue, clickable
                    // state; otherwise it turns grey and unclickable.
                    if (edit_pwd_one.getText().toString().length() > 0
                            && edit_pwd_two.getText().toString().length() > 0) {
                        txt_next.setBackgroundResource(R.drawable.shap_blue_s_bg);
                        txt_next.setClickable(true);
                    } else {
                        txt_next.setBackgroundResource(R.drawable.shap_hui_s_bg);
                        txt_next.setClickable(false);
                    }

                    // Each clear icon is shown only while its own field has text. It is made
                    // INVISIBLE, not GONE, so the layout does not shift.
                    if (edit_pwd_one.getText().toString().length() > 0) {
                        img_close_1.setBackgroundResource(R.mipmap.close_up);
                        img_close_1.setVisibility(View.VISIBLE);
                    } else {
                        img_close_1.setVisibility(View.INVISIBLE);
                    }

                    if (edit_pwd_two.getText().toString().length() > 0) {
                        img_close_2.setBackgroundResource(R.mipmap.close_up);
                        img_close_2.setVisibility(View.VISIBLE);
                    } else {
                        img_close_2.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 2:
                    // The progress dialog goes up before the body is built, so it stays visible
                    // for the whole request. The request callbacks dismiss it.
                    JSONObject json = new JSONObject();
                    try {
                        ShowPregressDialog(SetNewPwdActivity.this);
                        json.put("code", str_code);
                        json.put("idCardNo", str_idCardNo);
                        json.put("password", edit_pwd_one.getText().toString());
                        json.put("repeatPassword", edit_pwd_two.getText().toString());
                        // The body carries code, idCardNo, password and repeatPassword. Navigation
                        // on success is wrapped in runOnUiThread, so starting LoginActivity and
                        // finishing happen on the main thread whichever thread delivers the
                        // callback.
                        RequstOkHttp.getInstance().Post(json.toString(), ServerApi.resetPassword, new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // On transport failure, the dialog is dismissed and a toast shown.
                                // The screen stays, so the user can press next again.
                                LogUtils.e("==============" + e.toString());
                                DismissPregressDialog(SetNewPwdActivity.this);
                                ToastUtils.showShort("请求失败");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                DismissPregressDialog(SetNewPwdActivity.this);
                                // OkHttp's string() reads the whole body and consumes it, so it
                                // can be read only this once.
                                String resultes = response.body().string();
                                LogUtils.e("=========修改密码============" + resultes);
                                try {
                                    JSONObject jsonObject = new JSONObject(resultes);
                                    // Success is judged by the JSON "code" field, not the HTTP
                                    // status. For example, HTTP 200 with code 500 shows the
                                    // server's "msg" and stays. A body that is not JSON, or that
                                    // lacks "code" or "msg", ends in the parse-error toast.
                                    if (jsonObject.getInt("code") == 200) {
                                        ToastUtils.showShort(jsonObject.getString("msg"));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startActivity(new Intent(SetNewPwdActivity.this, LoginActivity.class));
                                                finish();
                                            }
                                        });
                                    } else {
                                        ToastUtils.showShort(jsonObject.getString("msg"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ToastUtils.showShort("解析异常");
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
}
