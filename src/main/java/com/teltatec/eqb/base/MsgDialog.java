/*
 * Dialog that shows a message line and a detail line with an OK button that dismisses it. The
 * texts are copied into the views only in onCreate, which runs on the first show, so setMsg and
 * setDetail must be called before show to take effect.
 */
package com.teltatec.eqb.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltatec.eqb.R;

public class MsgDialog extends Dialog {

    /**
     * The third view is the OK button; the other two hold msg and detail.
     */
    TextView txt_ts,txt_fenxdizhi,txt_ok;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Empty by default, so an unset detail shows a blank line.
     */
    private  String detail ="";

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    private  String msg ="";







    public MsgDialog(Context context, int themeResId) {
        super(context, themeResId);



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.msgdialog);
        txt_ts =findViewById(R.id.txt_ts);
        txt_fenxdizhi =findViewById(R.id.txt_fenxdizhi);
        txt_ts.setText(msg);
        // Text set after this point stays in the fields but is not shown again.
        txt_fenxdizhi.setText(detail);
        txt_ok =findViewById(R.id.txt_ok);
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MsgDialog.this.dismiss();

            }
        });
    }
}
