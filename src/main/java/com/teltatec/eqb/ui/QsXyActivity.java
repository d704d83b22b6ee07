/*
 * Shows a web page whose address arrives as the "url" intent extra, with a spacer the height of
 * the status bar and a back control that closes the screen. onCreate configures the WebView
 * settings and attaches both clients, then posts message 1, and the handler then runs the actual
 * loadUrl on the main looper. RjWebViewClient logs when a page starts, finishes or fails. When a
 * finished page's URL contains the fixed success address, it shows a success toast and closes the
 * activity. RjWebChromeClient overrides nothing.
 */
package com.teltatec.eqb.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.teltatec.eqb.R;
import com.teltatec.eqb.base.BaseActivity;

/**
 * 签署协议
 */
public class QsXyActivity extends BaseActivity {
    private WebView webview;
    private WebSettings webSettings;
    /**
     * Replaced in onCreate by the intent extra. If the extra is absent, getStringExtra returns
     * null, and that null is what the handler later passes to loadUrl.
     */
    private String url = "";
    private View view_bar;
    private RelativeLayout rela_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qsxyactivity);

        url = getIntent().getStringExtra("url");

        view_bar = findViewById(R.id.view_bar);
        // The cast requires view_bar's parent in the layout to be a LinearLayout, or this throws
        // ClassCastException. Setting the height to the status bar height pushes the content below
        // the bar.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view_bar.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight(this);
        view_bar.setLayoutParams(layoutParams);

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QsXyActivity.this.finish();
            }
        });

        webview = findViewById(R.id.webview);
        webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.supportMultipleWindows();

        webSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);   // 支持内容重新布局

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);// 保存表单数据
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLoadsImagesAutomatically(true);  // 支持自动加载图片

        webview.setWebViewClient(new RjWebViewClient());
        webview.setWebChromeClient(new RjWebChromeClient());
        // The load goes through the handler instead of running inline, so it happens after
        // onCreate returns, once the settings and clients above are in place.
        handler.sendEmptyMessage(1);


    }

    /**
     * A Handler built without a Looper argument binds to the thread that constructs the activity,
     * which is the main thread, so loadUrl runs there. Only what == 1 is acted on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                webview.loadUrl(url);
            }
        }
    };

    public class RjWebViewClient extends WebViewClient {//内部类

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.e("======网页开始======" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.e("======网页结束======" + url);

            // This is a substring match, so the success address followed by a query string or
            // fragment also ends the screen. For example, the address plus "?id=5" still contains
            // it.
            if (url.indexOf("https://www.portal.example/tax/eqb/ok") != -1) {
                ToastUtils.showShort("签约成功");
                finish();
            }
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only logs. The failed page stays displayed and the screen stays open.
            LogUtils.e("======网页错误======" + error.toString());


        }
    }

    /**
     * Installed so the WebView has a chrome client, but with nothing overridden, so dialogs,
     * titles and progress keep WebChromeClient defaults.
     */
    public class RjWebChromeClient extends WebChromeClient {//内部类

    }
}
