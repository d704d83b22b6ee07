/*
 * Records a portrait video and submits it for the video check. The record button asks the camera
 * app for a video, and the returned Uri is saved as a string in SPUtils under "shiping".
 * Submitting reads that preference back, so a recording made on an earlier visit still counts.
 * Submitting also shows a progress dialog and runs a handler chain: message 1 uploads the video
 * with next step 2, and message 2 posts "{}" to the face-check endpoint with 0.
 */
package com.teltatec.eqb.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.R;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.base.BaseActivity;

/**
 * 视频认证：录制并上传人像视频
 */
public class UprenxiangActivity extends BaseActivity {
    private View view_bar;
    private RelativeLayout rela_back;
    private TextView txt_slsp, txt_luzhi, txt_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uprenxiangactivity);
        view_bar = findViewById(R.id.view_bar);
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) view_bar.getLayoutParams();
        ll.height = BarUtils.getStatusBarHeight(this);
        view_bar.setLayoutParams(ll);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        txt_slsp = findViewById(R.id.txt_slsp);
        txt_slsp.setOnClickListener(listener);
        txt_luzhi = findViewById(R.id.txt_luzhi);
        txt_luzhi.setOnClickListener(listener);
        txt_submit = findViewById(R.id.txt_submit);
        txt_submit.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            } else if (v == txt_slsp) {
                // The sample video screen gets only a title extra here.
                Intent intent = new Intent(UprenxiangActivity.this, ActivityPlayVideo.class);
                intent.putExtra("title", "示例视频");
                startActivity(intent);
            } else if (v == txt_luzhi) {
                // Request code 1 is the only code onActivityResult acts on.
                startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 1);
            } else if (v == txt_submit) {
                // An empty or missing stored Uri counts as no recording.
                if (TextUtils.isEmpty(SPUtils.getInstance().getString("shiping"))) {
                    ToastUtils.showShort("请先录制视频");
                } else {
                    ShowPregressDialog(UprenxiangActivity.this);
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The true flag makes SPUtils commit the write synchronously instead of applying it.
            SPUtils.getInstance().put("shiping", data.getData().toString(), true);
            // The new label shows that another tap replaces the recording; the next result
            // overwrites the stored Uri.
            txt_luzhi.setText("已录制，点击重新录制");
        }
    }

    // 1: 上传视频, 2: 人脸认证
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 1:
                        // The stored string is parsed back into a Uri at upload time, not kept
                        // from the recording callback.
                        PostUpStep(UpFileJson("video", Uri.parse(SPUtils.getInstance().getString("shiping"))), ServerApi.upload, handler, 2);
                        break;
                    case 2:
                        // The check itself is requested with "{}"; a message 0, if one is posted
                        // back, matches no case.
                        PostUpStep("{}", ServerApi.faceAuth, handler, 0);
                        break;
                }
            } catch (Exception e) {
                // Any exception closes the dialog and toasts the video-read failure, and the chain
                // stops there.
                e.printStackTrace();
                DismissPregressDialog(UprenxiangActivity.this);
                ToastUtils.showShort("读取视频失败");
            }
        }
    };
}
