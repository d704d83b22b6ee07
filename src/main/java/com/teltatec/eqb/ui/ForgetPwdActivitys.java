/*
 * Checks the six-digit SMS code entered while resetting a forgotten password and, when the server
 * accepts it, opens the screen for setting a new password. One Handler runs the whole flow:
 * message 1 is a once-per-second countdown that blocks resending, and message 2 posts the entered
 * code with the ID number to the check endpoint. The code-input listener turns the next button on
 * only when six digits are present. The ID number arrives in the launching intent and goes on to
 * the next screen with the server's returned data.
 */
package com.teltatec.eqb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.base.BaseActivity;
import com.tuo.customview.VerificationCodeView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码验证码
 */
public class ForgetPwdActivitys extends BaseActivity {
    private TextView txt_yzm_show,txt_next,txt_send_res,txt_daojishi;
    private RelativeLayout rela_back;
    /**
     * Filled from the launching intent's extras in onCreate; a missing extra leaves the field
     * null, not empty.
     */
    private String str_phone="",str_code="",str_codeKey="";
    private String str_idCardNo="";
    private VerificationCodeView icv_1;
    /**
     * Seconds left before a resend is allowed; message 1 lowers it by one per tick and stops
     * rescheduling once it drops below zero.
     */
    private int daojishi=60;
    private View view_bar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgetpwdactivitys);
        view_bar=findViewById(R.id.view_bar);
        // Sizes the spacer view to the status bar height so the layout starts below the status
        // bar.
        RelativeLayout.LayoutParams paramsBar=(RelativeLayout.LayoutParams)view_bar.getLayoutParams();
        paramsBar.height= BarUtils.getStatusBarHeight(ForgetPwdActivitys.this);
        view_bar.setLayoutParams(paramsBar);
        str_phone=getIntent().getStringExtra("phone");
        str_code=getIntent().getStringExtra("code");
        str_codeKey=getIntent().getStringExtra("codeKey");
        str_idCardNo=getIntent().getStringExtra("idCardNo");
        rela_back=findViewById(R.id.rela_back);
        txt_yzm_show=findViewById(R.id.txt_yzm_show);
        // If no "phone" extra was passed, string concatenation prints the literal text null here.
        txt_yzm_show.setText("验证码已发送至手机  "+str_phone);
        txt_next=findViewById(R.id.txt_next);
        txt_send_res=findViewById(R.id.txt_send_res);
        icv_1=findViewById(R.id.icv_1);
        txt_daojishi=findViewById(R.id.txt_daojishi);
        icv_1.setInputCompleteListener(new VerificationCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                LogUtils.e("=========输入完成====="+icv_1.getInputContent().length());
                // Both callbacks check the current input length, so the button is blue and
                // clickable only while exactly six characters are entered.
                if (icv_1.getInputContent().length()==6){
                    txt_next.setBackgroundResource(R.drawable.shap_blue_s_bg);
                    txt_next.setClickable(true);
                }
            }

            @Override
            public void deleteContent() {
                LogUtils.e("=========删除完成=====");
                if (icv_1.getInputContent().length()!=6){
                    txt_next.setBackgroundResource(R.drawable.shap_hui_s_bg);
                    txt_next.setClickable(false);
                }
            }
        });
        txt_send_res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //重新发送验证码
                if (daojishi>0){
                    ToastUtils.showShort("请稍后发送");
                }else {
                    finish();
                }
            }
        });
        txt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length check repeats the listener's rule in case a click arrives without six
                // characters.
                if (icv_1.getInputContent().length()==6){
                    // The request is started from the handler instead of directly, so it runs in
                    // the same message switch as the countdown.
                    handler.sendEmptyMessage(2);
                }else {
                    ToastUtils.showShort("验证码不正确");
                }

            }
        });
        rela_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Starts the countdown immediately, treating the code as just sent by the previous screen.
        handler.sendEmptyMessage(1);
    }
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Worked trace: the first tick shows "60S", sets 59 and reschedules in 1000 ms;
                // the tick that shows "0S" sets -1, hides the text and schedules nothing more, so
                // about 61 ticks run in all.
                case 1:
                    //重新发送倒计时
                    txt_daojishi.setVisibility(View.VISIBLE);
                    txt_daojishi.setText(daojishi+"S后重新发送验证码");
                    daojishi--;
                    if (daojishi<0){
                        txt_daojishi.setVisibility(View.INVISIBLE);
                    }else {
                        handler.sendEmptyMessageDelayed(1,1000);
                    }
                    break;
                // Shows the progress dialog, then sends the entered code and the ID number as a
                // JSON body; the dialog is dismissed in either callback.
                case 2:
                    //验证验证码
                    ShowPregressDialog(ForgetPwdActivitys.this);
                    JSONObject json=new JSONObject();
                    try {
                        json.put("code",icv_1.getInputContent());
                        json.put("idCardNo",str_idCardNo);
                        RequstOkHttp.getInstance().Post(json.toString() , ServerApi.smsCheck, new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                DismissPregressDialog(ForgetPwdActivitys.this);
                                ToastUtils.showShort("请求失败");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                DismissPregressDialog(ForgetPwdActivitys.this);
                                // The body is read before parsing; a body that is not JSON falls
                                // to the JSONException catch below, and only a stack trace is
                                // printed.
                                String strResult=response.body().string();
                                try {
                                    JSONObject jsonObject=new JSONObject(strResult);
                                    // The server's msg is shown for any code, success included.
                                    ToastUtils.showShort(jsonObject.getString("msg"));
                                    if (jsonObject.getInt("code")==200){
                                        //重新设置密码
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent=new Intent(ForgetPwdActivitys.this,SetNewPwdActivity.class);
                                                try {
                                                    // The response's data string is passed on under the
                                                    // key "code", with the same ID number, for the
                                                    // new-password screen to use.
                                                    intent.putExtra("code",jsonObject.getString("data"));
                                                    intent.putExtra("idCardNo",str_idCardNo);
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the pending countdown ticks so the handler stops touching this activity's views
        // after it is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
