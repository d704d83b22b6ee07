/*
 * Asks the user to confirm an update download; its OK button starts DownloadService with domurl as
 * the "url" extra, shows a toast and closes the dialog. domurl is read when OK is clicked, so it
 * must be set before then.
 */
package com.teltatec.eqb.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.R;

public class UpDialog extends Dialog {

    private Context mcontext;

    public String getDomurl() {
        return domurl;
    }

    public void setDomurl(String domurl) {
        this.domurl = domurl;
    }

    private String domurl;
    /**
     * Public so the owner can change texts or listeners, but they are null until onCreate runs on
     * the first show.
     */
    public TextView txt_ts,txt_fenxdizhi,txt_cancler,txt_ok;

    public UpDialog(Context context, int themeResId) {

        super(context, themeResId);

        this.mcontext =context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.xiazaidialog);
        txt_ts = findViewById(R.id.txt_ts);
        txt_fenxdizhi = findViewById(R.id.txt_fenxdizhi);
        txt_cancler = findViewById(R.id.txt_cancler);
        txt_ok= findViewById(R.id.txt_ok);

        // Outside touches are ignored, so only the buttons can close the dialog.
        setCanceledOnTouchOutside(false);
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mcontext, DownloadService.class);
                intent.putExtra("url", domurl);
                // The service then posts the download to its own handler, so the dialog can close
                // at once.
                mcontext.startService(intent);
                ToastUtils.showShort("正在后台下载...");
                UpDialog.this.dismiss();
            }
        });


    }
}
