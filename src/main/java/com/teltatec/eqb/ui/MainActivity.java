/*
 * Shows the user's progress through three server-tracked steps (contract signing, real-name check,
 * video check), plus a license stage after them, and sends the user to the screen for the next
 * step. A single Handler acts as dispatcher. onCreate posts code 5 to fetch keys and check for
 * updates. onResume posts code 4 to reload status, and a successful reload posts code 1 to redraw
 * from SharedPreferences. The main button posts code 2, which may post code 3, and the logout
 * dialog posts code 6. Network replies arrive in OkHttp callbacks, are saved to SPUtils keys or
 * EqbApp static fields, and reach the views through runOnUiThread; JSON codes 401 and 403 open
 * LoginActivity.
 */
package com.teltatec.eqb.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.EqbApp;
import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.base.BaseActivity;
import com.teltatec.eqb.base.UpDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, normally
     * the main thread, so each case below runs there. Work inside the OkHttp callbacks that
     * touches views or starts activities is wrapped in runOnUiThread so that it runs on the main
     * thread, whatever thread delivers the callback.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {


                // Posted only from onCreate. Starts two independent GET requests; nothing waits
                // for either one, and their callbacks may finish in any order.
                case 5:   //获取用户公私钥

                    // On code 200, this fills EqbApp.userPriKey and platformPubKey. Case 2 will
                    // not go on while userPriKey is empty, so a failed or rejected request here
                    // leaves the main button showing the no-key toast.
                    RequstOkHttp.getInstance().Get(ServerApi.getKey, new okhttp3.Callback() {
                        // A network failure is ignored, and the keys keep whatever values they
                        // had.
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }


                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String data = response.body().string();
                            LogUtils.e("======aaaaaa======");
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // The code tested is the "code" field of the JSON body; the HTTP
                                // status of the response is never read.
                                if (jsonObject.getInt("code") == 200) {
                                    EqbApp.userPriKey = jsonObject.getJSONObject("data").getString("userPriKey");
                                    EqbApp.platformPubKey = jsonObject.getJSONObject("data").getString("platformPubKey");
                                } else if (jsonObject.getInt("code") == 403 || jsonObject.getInt("code") == 401) {
                                    // Login is opened without finish(), so this activity stays on
                                    // the back stack under it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    //---获取更新内容
                    RequstOkHttp.getInstance().Get(ServerApi.SERVER_HOST + "/u/user/getNewVersion?type=android", new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        // Compares the server's newest version with the installed one and, when it
                        // is newer, shows UpDialog with its download URL and texts.
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String data = response.body().string();
                            LogUtils.e("======更新内容====" + data);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                if (jsonObject.getInt("code") == 200) {
                                    JSONObject data_json = jsonObject.getJSONObject("data");
                                    // The "id" field is compared with the installed version code,
                                    // and the dialog appears only when it is strictly greater: id
                                    // 12 against installed 11 shows it, while 11 against 11 does
                                    // nothing.
                                    if (data_json.getInt("id")> AppUtils.getAppVersionCode()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The URL is set before show(). The listeners and
                                                    // texts below are applied after show(), which is
                                                    // when a Dialog's onCreate first runs.
                                                    UpDialog upDialog = new UpDialog(MainActivity.this, R.style.dialog);
                                                    upDialog.setDomurl(data_json.getString("url"));
                                                    upDialog.show();
                                                    // isForceUpdate is compared as the string "1". Any
                                                    // other value, "0" included, makes cancel just
                                                    // dismiss the dialog.
                                                    if (data_json.getString("isForceUpdate").equals("1")) {
                                                        upDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                upDialog.dismiss();
                                                                // For a forced update, cancel kills the process and
                                                                // then exits the VM, so the app cannot be used
                                                                // without updating.
                                                                android.os.Process.killProcess(android.os.Process.myPid());    //获取PID
                                                                System.exit(0);
                                                            }
                                                        });

                                                    } else {
                                                        upDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                upDialog.dismiss();
                                                            }
                                                        });

                                                    }
                                                    // A missing "remark" or "des" key throws
                                                    // JSONException, which is caught below; the dialog
                                                    // is already visible with its cancel listener set.
                                                    upDialog.txt_ts.setText(data_json.getString("remark"));
                                                    upDialog.txt_fenxdizhi.setText(data_json.getString("des"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    break;
                // Posted from every onResume. Starts two independent POSTs: a status fetch whose
                // results are stored and then drawn by case 1, and a project list fetch that only
                // toggles rela_ckxm.
                case 4:
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // The progress dialog is shown before the request, and both status
                        // callbacks dismiss it.
                        ShowPregressDialog(MainActivity.this);
                        RequstOkHttp.getInstance().Post(jsonObject.toString(), ServerApi.getStatus, new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                LogUtils.e("==============" + e.toString());
                                DismissPregressDialog(MainActivity.this);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                DismissPregressDialog(MainActivity.this);
                                String data = response.body().string();
                                LogUtils.e("=========查看签约状态============" + data);
                                try {
                                    JSONObject jsonObject = new JSONObject(data);
                                    if (jsonObject.getInt("code") == 200) {
                                        JSONObject data_json = jsonObject.getJSONObject("data");
                                        // Each status becomes a stored flag, "1" when done and ""
                                        // otherwise. Case 1 tests step2 and step3 only for
                                        // emptiness.
                                        if (data_json.getInt("realNameStatus") == 1) {
                                            SPUtils.getInstance().put("step2", "1", true);//1即实名认证完成
                                        } else {
                                            SPUtils.getInstance().put("step2", "", true);
                                        }
                                        if (data_json.getInt("videoStatus") == 1) {
                                            SPUtils.getInstance().put("step3", "1", true);//1即完成视频认证
                                        } else {
                                            SPUtils.getInstance().put("step3", "", true);
                                        }
                                        if (data_json.getInt("contractStatus") == 1) {
                                            SPUtils.getInstance().put("step1", "1", true);//1即签约完成
                                        } else {
                                            // step1 stores the raw contractStatus: 0 is stored as
                                            // "0" and 2 as "2". Case 1 treats any non-empty value
                                            // other than "1" as unsigned, so only a missing step1
                                            // skips the signing stage.
                                            SPUtils.getInstance().put("step1", data_json.getInt("contractStatus") + "", true);
                                        }
                                        // licenseStatus and errorInfo are copied as they are, with
                                        // empty values stored as "". Case 1 shows rela_zz only
                                        // when licenseStatus is exactly "1".
                                        if (TextUtils.isEmpty(data_json.getString("licenseStatus"))) {
                                            SPUtils.getInstance().put("licenseStatus", "", true);

                                        } else {
                                            SPUtils.getInstance().put("licenseStatus", data_json.getString("licenseStatus"), true);

                                        }
                                        if (TextUtils.isEmpty(data_json.getString("errorInfo"))) {
                                            SPUtils.getInstance().put("errorInfo", "", true);

                                        } else {
                                            SPUtils.getInstance().put("errorInfo", data_json.getString("errorInfo"), true);

                                        }
                                        // The redraw is posted only after every key has been
                                        // written, so case 1 reads a complete set. Posting through
                                        // the handler also moves the redraw off the callback's
                                        // thread.
                                        handler.sendEmptyMessage(1);


                                    } else if (jsonObject.getInt("code") == 403 || jsonObject.getInt("code") == 401) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                            }
                                        });
                                    } else {
                                        // Any code other than 200, 401 or 403 resets step1 to "0"
                                        // and toasts the server message. No code 1 follows, so the
                                        // views keep their earlier state until a later refresh
                                        // succeeds.
                                        SPUtils.getInstance().put("step1", "0", true);
                                        ToastUtils.showShort(jsonObject.getString("msg"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A reply that cannot be parsed also resets step1 to "0",
                                    // again without a redraw.
                                    SPUtils.getInstance().put("step1", "0", true);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObject1 = new JSONObject();
                    try {
                        // Requests page 1 with up to 100 records.
                        jsonObject1.put("PageNum", "1");
                        jsonObject1.put("pageSize", "100");
                        LogUtils.e("=========提交数据=====" + jsonObject1.toString());
                        RequstOkHttp.getInstance().Post(jsonObject1.toString(), ServerApi.getPorjectAppPage, new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String data = response.body().string();
                                LogUtils.e("=========获取项目列表============" + data);
                                try {
                                    JSONObject object = new JSONObject(data);
                                    if (object.getInt("code") == 200) {
                                        final JSONArray jsonArray = object.getJSONObject("data").getJSONArray("records");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // rela_ckxm is shown whenever at least one record
                                                // exists. Case 1 also hides rela_ckxm in its first
                                                // three branches, so whichever of this callback and
                                                // the status redraw runs last decides its final
                                                // visibility.
                                                if (jsonArray != null && jsonArray.length() > 0) {
                                                    rela_ckxm.setVisibility(View.VISIBLE);
                                                } else {
                                                    rela_ckxm.setVisibility(View.GONE);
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
                // Picks one of four layouts from the stored flags, checked in order. The first
                // branch is for an unsigned contract, the second and third are for the upload
                // steps, and the last is for the license stage. txt_up's text set here is read
                // back by case 2 to choose the action.
                case 1:
                    // Example: step1 "0" takes this branch and shows "签署协议". step1 "1" or "" falls
                    // through to the step2 test.
                    if (!TextUtils.isEmpty(SPUtils.getInstance().getString("step1", "")) && !SPUtils.getInstance().getString("step1", "").equals("1")) {
                        img_sczl.setBackgroundResource(R.mipmap.shenfenzheng_down);//身份证
                        img_zhizhao.setBackgroundResource(R.mipmap.zhizhao_down);//执照
                        txt_sczl.setTextColor(MainActivity.this.getResources().getColor(R.color.shenhuise));
                        txt_zhizhao.setTextColor(MainActivity.this.getResources().getColor(R.color.shenhuise));
                        txt_up.setText("签署协议");
                        txt_up.setVisibility(View.VISIBLE);
                        rela_zz.setVisibility(View.GONE);
                        rela_ckxm.setVisibility(View.GONE);
                        rela_ckxy.setVisibility(View.GONE);
                    } else if (TextUtils.isEmpty(SPUtils.getInstance().getString("step2", ""))) {
                        img_sczl.setBackgroundResource(R.mipmap.shenfenzheng);//身份证
                        img_zhizhao.setBackgroundResource(R.mipmap.zhizhao_down);//执照
                        txt_sczl.setTextColor(MainActivity.this.getResources().getColor(R.color.blue));
                        txt_zhizhao.setTextColor(MainActivity.this.getResources().getColor(R.color.shenhuise));
                        txt_up.setText("上传资料");
                        txt_up.setVisibility(View.VISIBLE);
                        rela_zz.setVisibility(View.GONE);
                        rela_ckxm.setVisibility(View.GONE);
                        rela_ckxy.setVisibility(View.VISIBLE);
                    } else if (TextUtils.isEmpty(SPUtils.getInstance().getString("step3", ""))) {
                        img_sczl.setBackgroundResource(R.mipmap.shenfenzheng);//身份证
                        img_zhizhao.setBackgroundResource(R.mipmap.zhizhao_down);//执照
                        txt_sczl.setTextColor(MainActivity.this.getResources().getColor(R.color.blue));
                        txt_zhizhao.setTextColor(MainActivity.this.getResources().getColor(R.color.shenhuise));
                        txt_up.setText("上传资料");
                        txt_up.setVisibility(View.VISIBLE);
                        rela_zz.setVisibility(View.GONE);
                        rela_ckxm.setVisibility(View.GONE);
                        rela_ckxy.setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(SPUtils.getInstance().getString("step3", ""))) {
                        img_sczl.setBackgroundResource(R.mipmap.shenfenzheng);//身份证
                        img_zhizhao.setBackgroundResource(R.mipmap.zhizhao_up);//执照
                        txt_sczl.setTextColor(MainActivity.this.getResources().getColor(R.color.blue));
                        txt_zhizhao.setTextColor(MainActivity.this.getResources().getColor(R.color.blue));
                        txt_up.setText("查看执照");
                        txt_up.setVisibility(View.GONE);
                        rela_ckxy.setVisibility(View.VISIBLE);
                        if (SPUtils.getInstance().getString("licenseStatus").equals("1")) {
                            rela_zz.setVisibility(View.VISIBLE);
                        } else {
                            rela_zz.setVisibility(View.GONE);
                        }

                    }

                    break;
                // Runs when txt_up is tapped. The action depends on the text case 1 last set and
                // on the stored flags.
                case 2://上传资料

                    // Needs the private key loaded by case 5. Until it arrives, every tap only
                    // shows the no-key toast.
                    if (!TextUtils.isEmpty(EqbApp.userPriKey)) {
                        if (txt_up.getText().toString().equals("签署协议")) {
                            handler.sendEmptyMessage(3);

                        } else if (txt_up.getText().toString().equals("上传资料") && SPUtils.getInstance().getString("step2", "").equals("")) {
                            startActivity(new Intent(MainActivity.this, UpIdCardActivity.class));

                        } else if (txt_up.getText().toString().equals("上传资料") && TextUtils.isEmpty(SPUtils.getInstance().getString("step3", ""))) {
                            startActivity(new Intent(MainActivity.this, UprenxiangActivity.class));

                        }
                    } else {
                        ToastUtils.showShort("没有密钥");

                    }

                    break;
                // Fetches a signing URL. On code 200 the "data" string is passed as the "url"
                // extra to QsXyActivity. On failure it toasts.
                case 3:

                    ShowPregressDialog(MainActivity.this);
                    RequstOkHttp.getInstance().Get(ServerApi.getSignUrl, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DismissPregressDialog(MainActivity.this);
                            LogUtils.e("=======获取签约======" + e.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showShort("请求失败");

                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            DismissPregressDialog(MainActivity.this);
                            String data = response.body().string();
                            LogUtils.e("===========获取签约========" + data);
                            try {
                                final JSONObject jsonObject = new JSONObject(data);
                                if (jsonObject.getInt("code") == 200) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Intent intent = new Intent(MainActivity.this, QsXyActivity.class);
                                                intent.putExtra("url", jsonObject.getString("data"));
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });

                                } else if (jsonObject.getInt("code") == 403 || jsonObject.getInt("code") == 401) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;

                // The stored username and password are cleared before the request is sent, so they
                // are gone whatever the server answers.
                case 6://退出登录
                    SPUtils.getInstance().put("username", "", true);
                    SPUtils.getInstance().put("password", "", true);
                    ShowPregressDialog(MainActivity.this);
                    JSONObject jsonObject2 = new JSONObject();
                    RequstOkHttp.getInstance().Post(jsonObject2.toString(), ServerApi.logout, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DismissPregressDialog(MainActivity.this);
                            ToastUtils.showShort("请求失败");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            DismissPregressDialog(MainActivity.this);
                            String data = response.body().string();
                            LogUtils.e("======退出denglu ======" + data);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // Only a 200 reply finishes this activity after opening login. A
                                // 401 or 403 reply opens login but leaves this activity on the
                                // stack, and other codes leave the user here.
                                if (jsonObject.getInt("code") == 200) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                            finish();
                                        }
                                    });
                                } else if (jsonObject.getInt("code") == 403 || jsonObject.getInt("code") == 401) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                        }
                                    });
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
            }

        }
    };
    /**
     * These views are looked up in onCreate. The handler cases read and change them, so a message
     * that touches views must not be handled before setContentView.
     */
    private ImageView img_next1;
    private ImageView img_next2;
    private ImageView img_qianshu;
    private TextView txt_qianshu;
    private ImageView img_zhizhao;
    private TextView txt_zhizhao;
    /**
     * Its text is both the label and the state that case 2 switches on, so the strings set in case
     * 1 and the ones compared in case 2 must stay identical.
     */
    private TextView txt_up;
    private RelativeLayout rela_zz;
    private ImageView img_sczl;
    private TextView txt_sczl;
    /**
     * Written both by case 1 and by the project list callback in case 4.
     */
    private RelativeLayout rela_ckxm;
    private RelativeLayout rela_ckxy;
    private View view_bar;
    private RelativeLayout rela_back;
    private TextView txt_ckzz;
    private TextView txt_ckxy;
    private TextView txt_ckxm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        view_bar = findViewById(R.id.view_bar);
        // The cast requires view_bar's parent in main_activity to be a RelativeLayout; any other
        // parent would throw ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_bar.getLayoutParams();

        // Sizes the spacer view to the status bar height so the content below starts under the
        // status bar.
        layoutParams.height = BarUtils.getStatusBarHeight(MainActivity.this);
        view_bar.setLayoutParams(layoutParams);
        img_next1 = findViewById(R.id.img_next1);
        img_next2 = findViewById(R.id.img_next2);
        txt_up = findViewById(R.id.txt_up);
        rela_zz = findViewById(R.id.rela_zz);
        img_sczl = findViewById(R.id.img_sczl);
        txt_sczl = findViewById(R.id.txt_sczl);
        rela_ckxm = findViewById(R.id.rela_ckxm);
        rela_ckxy = findViewById(R.id.rela_ckxy);
        rela_back = findViewById(R.id.rela_back);
        // The back area opens a logout confirmation rather than leaving the screen.
        rela_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LogOutDialog(MainActivity.this, R.style.dialog).show();
            }
        });

        img_qianshu = findViewById(R.id.img_qianshu);
        txt_qianshu = findViewById(R.id.txt_qianshu);
        img_zhizhao = findViewById(R.id.img_zhizhao);
        txt_zhizhao = findViewById(R.id.txt_zhizhao);
        txt_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(2);
            }
        });
        txt_ckzz = findViewById(R.id.txt_ckzz);
        txt_ckzz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CkyyzzActivity.class));
            }
        });
        txt_ckxy = findViewById(R.id.txt_ckxy);
        txt_ckxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CkXieYiActivity.class));

            }
        });
        txt_ckxm = findViewById(R.id.txt_ckxm);
        txt_ckxm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CkXmActivity.class));
            }
        });
        // Key fetch and update check run once per activity instance. The status refresh belongs to
        // onResume, which also runs on first start.
        handler.sendEmptyMessage(5);//请求


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, such as after QsXyActivity or an upload activity,
        // so the step flags and layout are reloaded each time.
        handler.sendEmptyMessage(4);
        // "shiping" is reset to "" on every resume.
        SPUtils.getInstance().put("shiping", "", true);

    }

    /**
     * Holds the time of the last back press that showed the toast. It starts at 0, so the first
     * press always shows the toast.
     */
    private long firstTime = 0;

    /**
     * 重写物理按键
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //监听到返回键按键事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            long secondTime = System.currentTimeMillis();
            // Example: a press at 10000 ms with firstTime 10000 ago shows the toast and sets
            // firstTime to 10000. A press at 11500 gives 1500, so the app exits. A press at 13000
            // instead gives 3000 and shows the toast again. A gap of exactly 2000 exits.
            if (secondTime - firstTime > 2000) {//判断间隔时间
                Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;//重置firstTime
                return true;
            } else {
                // Exits the VM directly, so neither super.onKeyUp nor the activity's finish path
                // runs.
                System.exit(0);
            }

        }
        // Every other key, and the back key inside the toast branch excepted, goes to the default
        // handling.
        return super.onKeyUp(keyCode, event);

    }

    /**
     * A non-static inner class, so it can post to the outer activity's handler. Its views exist
     * only after onCreate, which runs on the first show().
     */
    public class LogOutDialog extends Dialog {

        private TextView txt_cancle;
        private TextView txt_ok;

        public LogOutDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates fenxiangdialog and wires its confirm and cancel buttons.
            this.setContentView(R.layout.fenxiangdialog);
            txt_cancle = findViewById(R.id.txt_cancle);
            txt_ok = findViewById(R.id.txt_ok);
            txt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The logout request starts only when the handler processes code 6. The dialog
                    // is dismissed at once and does not wait for the reply.
                    handler.sendEmptyMessage(6);
                    LogOutDialog.this.dismiss();
                }
            });
            txt_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog; no message is sent and the stored credentials
                    // stay.
                    LogOutDialog.this.dismiss();
                }
            });

        }
    }
}
