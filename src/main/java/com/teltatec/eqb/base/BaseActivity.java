package com.teltatec.eqb.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.teltatec.eqb.R;

public class BaseActivity extends Activity {


    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        BarUtils.setTranslucentDiff(this);

    }

    //显示加载对话框
    public void ShowPregressDialog(Activity activity) {
        try {
            if (progressDialog == null) {
                if (ActivityUtils.isActivityExistsInStack(activity)) {
                    progressDialog = new LoadingDialog(activity, R.style.dialog);
                }
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception ex) {

        }
    }

    public void ShowPregressDialog(Activity activity, boolean value) {
        try {
            if (progressDialog == null) {
                if (ActivityUtils.isActivityExistsInStack(activity)) {
                    progressDialog = new LoadingDialog(activity, R.style.dialog, value);
                }
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception ex) {

        }
    }

    public void DismissPregressDialog(Activity activity) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (ActivityUtils.isActivityExistsInStack(activity)) {
                    progressDialog.dismiss();
                }
            }

        } catch (Exception ex) {

        } finally {
            progressDialog = null;
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }


}
