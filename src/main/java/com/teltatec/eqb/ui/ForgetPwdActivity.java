/*
 * This is the first step of a password reset: the user types an ID card number and a captcha, and
 * the screen asks the server to send an SMS code. One Handler drives it all. Message 1 fetches a
 * new captcha image under a fresh codeKey. Message 2 recalculates the button and clear-icon state
 * after each edit, and message 3 posts the request. On success it opens ForgetPwdActivitys with
 * the returned phone, the typed code, the codeKey and the hashed ID, which the next step needs.
 */
package com.teltatec.eqb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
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
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.base.BaseActivity;
import com.teltatec.eqb.util.Downloadi;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity {
    private View view_bar;
    private ImageView img_code;
    private EditText edit_code;
    private TextView txt_getmsg;
    private EditText edit_shenfenzheng;
    private ImageView img_close;
    private RelativeLayout rela_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgetpwdactivity);
        view_bar = findViewById(R.id.view_bar);
        // Here view_bar's parent is a RelativeLayout, so the params cast differs from the other
        // screens.
        RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) view_bar.getLayoutParams();
        ll.height =BarUtils.getStatusBarHeight(this);
        view_bar.setLayoutParams(ll);
        img_code = findViewById(R.id.img_code);
        // Tapping the captcha picture loads a new one under a new key.
        img_code.setOnClickListener(listener);
        edit_shenfenzheng = findViewById(R.id.edit_shenfenzheng);
        edit_code = findViewById(R.id.edit_code);
        txt_getmsg = findViewById(R.id.txt_getmsg);
        txt_getmsg.setOnClickListener(listener);
        img_close = findViewById(R.id.img_close);
        img_close.setOnClickListener(listener);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        // The first captcha is fetched as soon as the screen is created, so codeKey is set before
        // an SMS request can carry it.
        handler.sendEmptyMessage(1);

        // Only afterTextChanged is used; each edit in either field re-runs the state check in
        // message 2.
        edit_shenfenzheng.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.sendEmptyMessage(2);
            }
        });
        edit_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.sendEmptyMessage(2);
            }
        });

    }

    /**
     * One listener serves four views and tells them apart by comparing the clicked view against
     * the fields.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v==img_code){
                handler.sendEmptyMessage(1);
            }else if (v==txt_getmsg){
                handler.sendEmptyMessage(3);
            }else if (v==img_close){
                // Clearing the text fires the watcher, which runs message 2: the clear icon is
                // hidden and the send button is greyed out.
                edit_shenfenzheng.setText("");
            }else if (v==rela_back){
                finish();
            }
        }
    };

    /**
     * codeKey pairs a captcha image with the typed code. It is set when an image is
     * requested and sent unchanged with the SMS request. For example, codeKey "1234" fetches
     * codeKey=1234 and saves it as "1234.jpg".
     */
    String codeKey = "";
    // 1: load captcha image, 2: update input state, 3: request SMS code by ID card
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Built with the activity, so messages run on that thread's looper; any other what
            // value falls through the switch untouched.
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    ShowPregressDialog(ForgetPwdActivity.this);
                    // The key is the current time in milliseconds, so each reload gets a new key,
                    // and a code typed for an older captcha no longer matches.
                    codeKey =System.currentTimeMillis()+"";
                    // The key goes both into the query string and into the saved file name; the
                    // empty third argument is passed as given.
                    RequstOkHttp.getInstance().Downloadtxt(ForgetPwdActivity.this, ServerApi.SERVER_HOST + "/code/randomVerifyCode?codeKey="+codeKey,
                            "",codeKey+".jpg", new Downloadi() {
                                @Override
                                public void downloadfile(String file) {
                                    LogUtils.e("========文件目录======"+file);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DismissPregressDialog(ForgetPwdActivity.this);
                                            // Glide loads the picture from the local file path
                                            // handed back by the download.
                                            Glide.with(ForgetPwdActivity.this).load(file).into(img_code);
                                        }
                                    });

                                }
                            });
                    break;
                case 2:
                    // The send button is enabled only when both fields hold text; whitespace
                    // counts as text, so "  " passes this check.
                    if (!TextUtils.isEmpty(edit_shenfenzheng.getText().toString())&&!TextUtils.isEmpty(edit_code.getText().toString()) ){
                        txt_getmsg.setBackgroundResource(R.drawable.shap_blue_s_bg);
                        // setOnClickListener in onCreate already marked the view clickable; after
                        // each edit, these calls set clickability again to match the fields.
                        txt_getmsg.setClickable(true);
                    } else {
                        txt_getmsg.setBackgroundResource(R.drawable.shap_hui_s_bg);
                        txt_getmsg.setClickable(false);
                    }
                    // The clear icon shows only while the ID field has text, since clearing an
                    // empty field would do nothing.
                    if (TextUtils.isEmpty(edit_shenfenzheng.getText().toString())){
                        img_close.setVisibility(View.INVISIBLE);
                    }else{
                        img_close.setBackgroundResource(R.mipmap.close_up);
                        img_close.setVisibility(View.VISIBLE);
                    }

                    break;
                case 3:
                    JSONObject jsonObject=new JSONObject();
                    try {
                        // The dialog opens before the body is built and is closed in both network
                        // callbacks.
                        ShowPregressDialog(ForgetPwdActivity.this);
                        jsonObject.put("code",edit_code.getText().toString());
                        jsonObject.put("codeKey",codeKey);
                        // The ID number is sent only as its MD5 hex string. The same hash is
                        // passed forward on 200, so the next step sends a matching value.
                        jsonObject.put("idCardNo", EncryptUtils.encryptMD5ToString(edit_shenfenzheng.getText().toString()));
                        // Tags the SMS request as being for a password reset.
                        jsonObject.put("smsType","RESET_PASSWORD");
                        LogUtils.e("========="+"提交数据====="+jsonObject.toString());
                        RequstOkHttp.getInstance().Post(jsonObject.toString(), ServerApi.smsByIdCard, new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                LogUtils.e("=============="+e.toString());
                                DismissPregressDialog(ForgetPwdActivity.this);
                                // A network failure keeps the captcha and codeKey, so the user can
                                // tap again with the same code.
                                ToastUtils.showShort("请求失败");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                DismissPregressDialog(ForgetPwdActivity.this);
                                // The body is read once into s, which the log line after the try
                                // block also uses.
                                String s=response.body().string();
                                try {
                                    JSONObject jsonObject1=new JSONObject(s);
                                    // For -1 the message is shown and a new captcha is loaded,
                                    // which also replaces codeKey. For -5 only the message is shown and
                                    // the current captcha stays. Other codes do nothing.
                                    if (jsonObject1.getInt("code")==-1){
                                        ToastUtils.showShort(jsonObject1.getString("msg"));
                                        handler.sendEmptyMessage(1);
                                    } else if (jsonObject1.getInt("code")==200){
                                        // On 200, data is the phone number the code was sent to.
                                        // The MD5 is computed again from the field, so an edit
                                        // made between request and reply changes what is passed
                                        // on.
                                        Intent intent=new Intent(ForgetPwdActivity.this,ForgetPwdActivitys.class);
                                        intent.putExtra("phone",jsonObject1.getString("data"));
                                        intent.putExtra("code",edit_code.getText().toString());
                                        intent.putExtra("codeKey",codeKey);
                                        intent.putExtra("idCardNo", EncryptUtils.encryptMD5ToString(edit_shenfenzheng.getText().toString()));
                                        startActivity(intent);
                                    }else if (jsonObject1.getInt("code")==-5){
                                        ToastUtils.showShort(jsonObject1.getString("msg"));
                                    }
                                } catch (JSONException e) {
                                    // A reply that is not JSON or has no code shows a parse-error
                                    // toast, and the screen stays as it was.
                                    e.printStackTrace();
                                    ToastUtils.showShort("解析异常");
                                }
                               LogUtils.e("========="+"根据身份证发送短信验证码============"+s);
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
