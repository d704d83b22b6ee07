/*
 * Fetches the business license image once when the screen opens and shows it, or shows the
 * server's message instead. onCreate wires the views and sends message 1. The handler then posts
 * an empty JSON object to openLicense and decrypts the reply. It switches to the UI thread to show
 * either the image container rela_zz or the text txt_zz_ts. A 401 or 403 result opens
 * LoginActivity instead.
 */
package com.teltatec.eqb.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.teltatec.eqb.EqbApp;
import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.base.BaseActivity;
import com.teltatec.eqb.util.AESUtil;
import com.teltatec.eqb.util.RSAUtile;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CkyyzzActivity extends BaseActivity {
    private View view_bar;
    private RelativeLayout rela_back;
    private TextView txt_zz_ts;
    private RelativeLayout rela_zz;
    private ImageView img_view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ckyyzzactivity);
        view_bar = findViewById(R.id.view_bar);
        // The cast assumes view_bar's parent is a LinearLayout; the height matches the status bar
        // so the header sits below it.
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) view_bar.getLayoutParams();
        ll.height = BarUtils.getStatusBarHeight(this);
        view_bar.setLayoutParams(ll);
        txt_zz_ts = findViewById(R.id.txt_zz_ts);
        rela_zz = findViewById(R.id.rela_zz);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        img_view = findViewById(R.id.img_view);
        // The request is sent once per onCreate; nothing else in this class sends message 1 again.
        handler.sendEmptyMessage(1);
    }

    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                // The dialog is dismissed first in both callbacks, so it closes whether the call
                // fails or returns any body.
                ShowPregressDialog(CkyyzzActivity.this);
                JSONObject jsonObject=new JSONObject();
                // The body is "{}": this screen sends no fields to the endpoint.
                RequstOkHttp.getInstance().Post(jsonObject.toString(), ServerApi.openLicense, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        DismissPregressDialog(CkyyzzActivity.this);
                        LogUtils.e("==========="+"获取营业执照===="+e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        DismissPregressDialog(CkyyzzActivity.this);
                        // string() reads the whole body and can be consumed only once, so the text
                        // is kept in s for both logging and parsing.
                        String s=response.body().string();
                        LogUtils.e("=============="+"获取营业执照====="+s);
                        try {
                            JSONObject jsonObject=new JSONObject(s);
                            // The AES key is RSA-encrypted; the payload is AES-encrypted with it
                            String key = RSAUtile.decrypt(jsonObject.getString("key"), EqbApp.platformPubKey);
                            String data= AESUtil.aes128Decrypt(jsonObject.getString("data"),key);
                            // The decrypted text is itself JSON carrying code, data and msg, which
                            // are checked below.
                            JSONObject jsonObject1=new JSONObject(data);
                            if (jsonObject1.getInt("code")==200){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // On 200, data holds the image as Base64 text, which
                                            // is decoded to bytes and then to a Bitmap.
                                            byte[] decode = Base64.decode(jsonObject1.getString("data"), Base64.DEFAULT);
                                            // decodeByteArray returns null when the bytes are not
                                            // a supported image; img_view is then left blank while
                                            // the container is still shown.
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                                            img_view.setImageBitmap(bitmap);
                                            // Showing the image and hiding the hint happen
                                            // together, so only one of the two is visible.
                                            rela_zz.setVisibility(View.VISIBLE);
                                            txt_zz_ts.setVisibility(View.GONE);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }else if (jsonObject1.getInt("code")==403||jsonObject1.getInt("code")==401){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(CkyyzzActivity.this,LoginActivity.class));
                                    }
                                });

                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any code other than 200, 401 or 403 hides the image and
                                        // shows msg as the reason.
                                        rela_zz.setVisibility(View.GONE);
                                        txt_zz_ts.setVisibility(View.VISIBLE);
                                        try {
                                            txt_zz_ts.setText(jsonObject1.getString("msg"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            // Reached on parse errors in the outer reply or in the decrypted text;
                            // the screen keeps whatever visibility the layout gave it.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };
}
