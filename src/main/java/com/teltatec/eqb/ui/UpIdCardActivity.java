/*
 * Collects photos of both sides of an identity card and submits them for the real-name check.
 * Tapping either image opens a content picker, and the result stores that side's Uri and previews
 * it with Glide. Submitting needs both Uris, then shows a progress dialog and starts a handler
 * chain. Message 1 uploads the front and hands PostUpStep the next number, 2. Message 2 uploads
 * the back with 3, and message 3 posts an empty JSON body to the real-name endpoint with 0. The
 * two Uri fields are the state shared between the picker result and that chain.
 */
package com.teltatec.eqb.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.teltatec.eqb.R;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.base.BaseActivity;

/**
 * 实名认证：上传身份证正反面
 */
public class UpIdCardActivity extends BaseActivity {
    private View view_bar;
    private RelativeLayout rela_back;
    private ImageView img_zhengmian, img_fanmian;
    private TextView txt_submit;
    private Uri uri_zhengmian, uri_fanmian;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upidcardactivity);
        view_bar = findViewById(R.id.view_bar);
        // The cast holds only while the bar's parent in the layout is a LinearLayout; the spacer
        // is given the status bar's height.
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) view_bar.getLayoutParams();
        ll.height = BarUtils.getStatusBarHeight(this);
        view_bar.setLayoutParams(ll);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        img_zhengmian = findViewById(R.id.img_zhengmian);
        img_zhengmian.setOnClickListener(listener);
        img_fanmian = findViewById(R.id.img_fanmian);
        img_fanmian.setOnClickListener(listener);
        txt_submit = findViewById(R.id.txt_submit);
        txt_submit.setOnClickListener(listener);
    }

    /**
     * A field initialiser, so the listener already exists when onCreate hands it to the views.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            } else if (v == img_zhengmian || v == img_fanmian) {
                //选择照片，requestCode 1 正面，2 反面
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The request code records which side was tapped, so onActivityResult knows which
                // Uri and image to fill.
                startActivityForResult(intent, v == img_zhengmian ? 1 : 2);
            } else if (v == txt_submit) {
                if (uri_zhengmian == null || uri_fanmian == null) {
                    ToastUtils.showShort("请上传身份证正反面");
                } else {
                    ShowPregressDialog(UpIdCardActivity.this);
                    // The uploads run as handler messages, one step per message, rather than
                    // inside this click.
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result returns early and keeps any earlier choice for that
        // side.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == 1) {
            uri_zhengmian = data.getData();
            Glide.with(this).load(uri_zhengmian).into(img_zhengmian);
        } else if (requestCode == 2) {
            uri_fanmian = data.getData();
            Glide.with(this).load(uri_fanmian).into(img_fanmian);
        }
    }

    // 1: 上传正面, 2: 上传反面, 3: 实名认证
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 1:
                        PostUpStep(UpFileJson("front", uri_zhengmian), ServerApi.upload, handler, 2);
                        break;
                    case 2:
                        PostUpStep(UpFileJson("back", uri_fanmian), ServerApi.upload, handler, 3);
                        break;
                    case 3:
                        // Once both sides are up, the check itself is requested with "{}"; a
                        // message 0, if one is posted back, matches no case.
                        PostUpStep("{}", ServerApi.realNameAuth, handler, 0);
                        break;
                }
            } catch (Exception e) {
                // Any exception in a step stops the chain, closes the dialog and toasts the
                // photo-read failure.
                e.printStackTrace();
                DismissPregressDialog(UpIdCardActivity.this);
                ToastUtils.showShort("读取照片失败");
            }
        }
    };
}
