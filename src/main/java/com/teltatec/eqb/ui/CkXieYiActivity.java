/*
 * Shows an agreement PDF fetched from the server, plus a signing-status label read from stored
 * preferences. onCreate sizes a status-bar spacer and posts message 1, whose case shows a progress
 * dialog and posts an empty JSON object to the openAgreement endpoint. The response's key field,
 * decrypted by RSAUtile with the platform public key, becomes the AES key for its data field, and
 * the code in the resulting JSON picks the outcome. Code 200 writes the Base64 PDF to the cache
 * through base64ToFile and loads it into the PDFView, 401 or 403 opens the login screen, and any
 * other code shows the server's msg.
 */
package com.teltatec.eqb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.teltatec.eqb.EqbApp;
import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.base.BaseActivity;
import com.teltatec.eqb.util.AESUtil;
import com.teltatec.eqb.util.RSAUtile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CkXieYiActivity extends BaseActivity {
    private View view_bar;
    private RelativeLayout rela_back;
    private PDFView pdfView;
    private TextView txt_qy_st;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ckxieyiactivity);
        view_bar = findViewById(R.id.view_bar);
        // The cast requires the spacer's parent to be a LinearLayout; its height becomes the
        // status bar height so the header sits below the bar.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view_bar.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight(this);
        view_bar.setLayoutParams(layoutParams);
        txt_qy_st = findViewById(R.id.txt_qy_st);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        pdfView = findViewById(R.id.pdfView);
        // The message is queued, so the request starts after onCreate returns, on the main thread.
        handler.sendEmptyMessage(1);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    ShowPregressDialog(CkXieYiActivity.this);
                    JSONObject json = new JSONObject();
                    // View work inside this callback goes through runOnUiThread.
                    RequstOkHttp.getInstance().Post(json.toString(), ServerApi.openAgreement, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DismissPregressDialog(CkXieYiActivity.this);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showShort("请求失败");
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A response body can be read only once, so it is kept in result for
                            // both logging and parsing.
                            String result = response.body().string();
                            LogUtils.e("==============获取协议=====" + result);
                            try {
                                JSONObject json = new JSONObject(result);
                                // The key is decrypted first because it unlocks the data field.
                                String key = RSAUtile.decrypt(json.getString("key"), EqbApp.platformPubKey);
                                String data = AESUtil.aes128Decrypt(json.getString("data"), key);
                                JSONObject datajson = new JSONObject(data);
                                if (datajson.getInt("code") == 200) {
                                    File file = base64ToFile(datajson.getString("data"));
                                    // base64ToFile returns null after an IOException; the dialog
                                    // closes and loading stops here.
                                    if (file == null) {
                                        DismissPregressDialog(CkXieYiActivity.this);
                                        ToastUtils.showShort("协议保存失败");
                                        return;
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The progress dialog closes only when the PDF has
                                            // finished loading.
                                            pdfView.fromFile(file)
                                                    .enableAnnotationRendering(true)
                                                    .onLoad(new OnLoadCompleteListener() {
                                                        @Override
                                                        public void loadComplete(int nbPages) {
                                                            DismissPregressDialog(CkXieYiActivity.this);
                                                        }
                                                    })
                                                    .load();
                                        }
                                    });
                                } else if (datajson.getInt("code") == 403 || datajson.getInt("code") == 401) {
                                    // Both codes lead to the login screen, and this activity is
                                    // not finished, so it stays beneath it.
                                    DismissPregressDialog(CkXieYiActivity.this);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(CkXieYiActivity.this, LoginActivity.class));
                                        }
                                    });
                                } else {
                                    DismissPregressDialog(CkXieYiActivity.this);
                                    ToastUtils.showShort(datajson.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                DismissPregressDialog(CkXieYiActivity.this);
                            }

                        }
                    });


                    // Runs straight after the request is queued, without waiting for the response.
                    // Only the stored values 0 to 3 set a label; a missing key or any other value
                    // leaves the text as the layout sets it.
                    if (SPUtils.getInstance().getString("step1", "").equals("0")) {
                        txt_qy_st.setText("未签约");
                    } else if (SPUtils.getInstance().getString("step1", "").equals("1")) {
                        txt_qy_st.setText("已签约");
                    } else if (SPUtils.getInstance().getString("step1", "").equals("2")) {
                        txt_qy_st.setText("签约失败");
                    } else if (SPUtils.getInstance().getString("step1", "").equals("3")) {
                        txt_qy_st.setText("拒签");
                    }
                    break;
            }
        }
    };

    /**
     * Always writes to the same "111.pdf" in the external cache, replacing the previous agreement.
     * An IOException is printed, not thrown, and null is returned in place of the File.
     */
    public File base64ToFile(String base64url) {
        FileOutputStream fos = null;
        File file = null;
        try {
            file = new File(getExternalCacheDir(), "111.pdf");
            if (!file.exists()) {
                file.createNewFile();
            }
            byte[] base64BT = Base64.decode(base64url, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64BT);
            byte[] buff = new byte[1024];
            // Opening the stream truncates the file, so a shorter document leaves none of the old
            // bytes behind.
            fos = new FileOutputStream(file);
            int read;
            // Copies in 1024-byte chunks; 2500 decoded bytes go out as 1024, 1024 and 452.
            while ((read = bais.read(buff)) != -1) {
                fos.write(buff, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing runs on success and on failure alike; a close error is only printed, and the
            // file is still returned.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }
}
