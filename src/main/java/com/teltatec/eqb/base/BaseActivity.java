/*
 * Base activity that drops the title bar and makes the status bar translucent for every screen.
 * One LoadingDialog reference is shared by both ShowPregressDialog overloads and
 * DismissPregressDialog; dismissal always clears it, so the next show builds a fresh dialog.
 * UpFileJson reads a content Uri into a JSON body holding the file as Base64. PostUpStep posts one
 * upload step and either advances a Handler-driven chain of steps or ends it by closing the
 * screen, sending the user to login, or showing a MsgDialog.
 */
package com.teltatec.eqb.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Window;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ui.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {


    /**
     * Null whenever no loading dialog has been built since the last dismiss.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set, so subclasses have to call super.onCreate
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        BarUtils.setTranslucentDiff(this);

    }

    //显示加载对话框
    public void ShowPregressDialog(Activity activity) {
        try {
            if (progressDialog == null) {
                // When the activity is no longer in the stack, the field stays null; the isShowing
                // call then throws and the empty catch swallows it, so nothing is shown.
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
                    // value becomes the dialog's cancel-on-outside-touch setting, but only when a
                    // new dialog is built; a dialog still held keeps its earlier setting.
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
            // Cleared even when dismissal was skipped because the activity had left the stack.
            progressDialog = null;
        }

    }

    //上传资料的请求体：{"type":type,"file":文件的Base64}
    public String UpFileJson(String type, Uri uri) throws IOException, JSONException {
        // The whole file is loaded into memory in 20 KB reads before encoding.
        InputStream is = getContentResolver().openInputStream(uri);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024 * 20];
        int len;
        while ((len = is.read(bytes)) != -1) {
            bos.write(bytes, 0, len);
        }
        is.close();
        JSONObject json = new JSONObject();
        json.put("type", type);
        // NO_WRAP keeps the Base64 text free of line breaks, so it sits as one JSON string value.
        json.put("file", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
        return json.toString();
    }

    /**
     * One request of an upload step. 200 sends message next to the handler, or, when next is 0,
     * shows the reply's msg and closes the screen. 401/403 open LoginActivity; any other code shows
     * MsgDialog with msg and the reason in data.
     */
    public void PostUpStep(String content, String url, final Handler handler, final int next) {
        RequstOkHttp.getInstance().Post(content, url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DismissPregressDialog(BaseActivity.this);
                ToastUtils.showShort("请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so the string is kept and parsed below.
                String data = response.body().string();
                LogUtils.e("======上传资料======" + data);
                try {
                    final JSONObject jsonObject = new JSONObject(data);
                    // With code 200 and a nonzero next, the handler gets an empty message whose
                    // what is next (e.g. next = 3 sends what 3) and the loading dialog stays up
                    // for the following step.
                    if (jsonObject.getInt("code") == 200 && next != 0) {
                        handler.sendEmptyMessage(next);
                        return;
                    }
                    // Every path from here ends the step chain, so the dialog is dismissed first.
                    DismissPregressDialog(BaseActivity.this);
                    if (jsonObject.getInt("code") == 200) {
                        ToastUtils.showShort(jsonObject.getString("msg"));
                        // finish must run on the main thread, while this callback runs on an
                        // OkHttp thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else if (jsonObject.getInt("code") == 403 || jsonObject.getInt("code") == 401) {
                        // Both 401 and 403 open the login screen; this screen stays open
                        // underneath.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The reply's "data" text is shown as the detail under the "msg"
                                // text; optString gives "" for a missing key.
                                MsgDialog msgDialog = new MsgDialog(BaseActivity.this, R.style.dialog);
                                msgDialog.setMsg(jsonObject.optString("msg"));
                                msgDialog.setDetail(jsonObject.optString("data"));
                                msgDialog.show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A body that is not JSON or has no "code" key lands here; only the dialog is
                    // closed and nothing is shown.
                    e.printStackTrace();
                    DismissPregressDialog(BaseActivity.this);
                }
            }
        });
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
        // Asks the runtime for a garbage collection when the system reports low memory.
        System.gc();
    }


}
