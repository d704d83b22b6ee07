/*
 * Dialog showing an animated loading image, loaded with Glide from R.mipmap.loding into the
 * loadingdialog layout. The three-argument constructor decides whether a touch outside cancels it;
 * otherwise it does not.
 */
package com.teltatec.eqb.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.teltatec.eqb.R;

public class LoadingDialog extends Dialog {

    private Context mcontext;
    private RelativeLayout rela_bg;
    /**
     * Default false, so tapping outside the dialog does not close it.
     */
    private boolean mcanceledOnTouchOutside = false;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        this.mcontext = context;
    }

    public LoadingDialog(Context context, int theme, boolean value) {
        super(context, theme);
        this.mcontext = context;
        this.mcanceledOnTouchOutside = value;
    }

    private ImageView img_gif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.loadingdialog);

        rela_bg = findViewById(R.id.rela_bg);
        // Glide.with throws for a destroyed activity; the catch swallows that, and the
        // outside-touch setting below is then skipped too.
        try {

            img_gif = findViewById(R.id.img_gif);
            Glide.with(mcontext).load(R.mipmap.loding).into(img_gif);
            setCanceledOnTouchOutside(mcanceledOnTouchOutside);
        } catch (Exception ex) {

        }
    }
}
