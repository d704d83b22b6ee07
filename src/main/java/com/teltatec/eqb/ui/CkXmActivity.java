/*
 * Loads a list of projects and shows it in a pull-to-refresh RecyclerView. Each refresh, including
 * the automatic one at the end of onCreate, posts message 1 to the handler. The handler sends one
 * page request. On a 200 reply it refills the shared xmBeans list and hands it to XmAdapter on the
 * UI thread. A 401 or 403 reply opens LoginActivity, and other codes only end the refresh
 * animation.
 */
package com.teltatec.eqb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.adapter.XmAdapter;
import com.teltatec.eqb.base.BaseActivity;
import com.teltatec.eqb.bean.XmBean;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CkXmActivity extends BaseActivity {
    private View view_bar;
    private RecyclerView recycerview;
    private XmAdapter xmAdapter;
    private RelativeLayout rela_back;
    private SmartRefreshLayout smartrefresh;
    /**
     * Reused across refreshes: a non-empty reply clears and refills this same list, and the same
     * reference is passed to the adapter each time.
     */
    private ArrayList<XmBean>xmBeans=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ckxmactivity);
        view_bar = findViewById(R.id.view_bar);
        // The cast assumes view_bar's parent is a LinearLayout; its height is set to the status
        // bar height so the content starts below the bar.
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) view_bar.getLayoutParams();
        ll.height = BarUtils.getStatusBarHeight(this);
        view_bar.setLayoutParams(ll);

        recycerview = findViewById(R.id.recycerview);
        recycerview.setLayoutManager(new LinearLayoutManager(this));
        xmAdapter = new XmAdapter(this);

        recycerview.setAdapter(xmAdapter);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
       smartrefresh=findViewById(R.id.smartrefresh);
       // Only pull-down refresh is offered; every request asks for page 1, so there is no later
       // page to load.
       smartrefresh.setEnableLoadMore(false);
        smartrefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                handler.sendEmptyMessage(1);
            }
        });
       // autoRefresh fires the OnRefreshListener, so the first load goes through the same handler
       // path as a manual pull.
       smartrefresh.autoRefresh();
    }

    /**
     * Built with the activity, so it handles messages on that thread's looper; only what==1 does
     * anything.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                JSONObject jsonObject=new JSONObject();
                try {
                    // Both values are sent as strings; with pageSize 100, a list of 150 projects
                    // shows only its first 100.
                    jsonObject.put("PageNum","1");
                    jsonObject.put("pageSize","100");
                    LogUtils.e("========="+"提交数据====="+jsonObject.toString());
                    RequstOkHttp.getInstance().Post(jsonObject.toString(), ServerApi.getPorjectAppPage, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The spinner is stopped on failure too, so the user can pull again.
                            smartrefresh.finishRefresh();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Stopped before parsing, so a malformed body still ends the refresh.
                            smartrefresh.finishRefresh();
                            String s=response.body().string();
                            LogUtils.e("========="+"获取项目列表============"+s);
                            try {
                                JSONObject jsonObject1=new JSONObject(s);
                                if (jsonObject1.getInt("code")==200){
                                    // A missing data or records entry throws JSONException, which
                                    // is caught below and leaves the current list unchanged.
                                    JSONArray jsonArray=jsonObject1.getJSONObject("data").getJSONArray("records");
                                    // An empty records array keeps the previous items on screen
                                    // and only shows a toast.
                                    if (jsonArray!=null&&jsonArray.length()>0){
                                        xmBeans.clear();
                                        for (int i = 0; i <jsonArray.length() ; i++) {
                                            // fastjson maps each record string to XmBean by name,
                                            // so the JSON keys must match the bean's properties.
                                            XmBean xmBean= JSON.parseObject(jsonArray.getString(i),XmBean.class);
                                            xmBeans.add(xmBean);
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                xmAdapter.Updata(xmBeans);
                                            }
                                        });
                                    }else{
                                       ToastUtils.showShort("暂无项目");
                                    }
                                }else if (jsonObject1.getInt("code")==403||jsonObject1.getInt("code")==401){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(CkXmActivity.this,LoginActivity.class));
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

            }
        }
    };


}
