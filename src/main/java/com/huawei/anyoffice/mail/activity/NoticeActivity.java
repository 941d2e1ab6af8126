/*
 * Shows one of two pages, chosen by the intent's headerTitle extra: the bundled open-source notice
 * in a WebView, or a privacy statement fetched from native code and shown as plain text. onCreate
 * binds the views, configures the WebView, wires the back area to finish, and then picks the page.
 * The WebView has JavaScript off, no cache, zoom without on-screen controls, and a density-based
 * initial scale. The helpers must run in this order because each later one uses views bound by
 * showProtocolChangedDialog.
 */
package com.huawei.anyoffice.mail.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends SuperActivity implements View.OnClickListener
{
    
    private WebView webView;
    
    private TextView privacyView;
    
    private TextView titleView;
    
    private LinearLayout backLayout;
    
    private WebSettings webSettings;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice);
        
        showProtocolChangedDialog();
        initAppNames();
        initScreenInfo();
        showWorkerWarmPoint();
    }
    
    /**
     * Binds every view the later steps use; calling any of them first would dereference null
     * fields.
     */
    private void showProtocolChangedDialog()
    {
        webView = (WebView)findViewById(R.id.openWebview);
        privacyView = (TextView)findViewById(R.id.openPrivacyStatement);
        titleView = (TextView)findViewById(R.id.new_ralation_title);
        backLayout = (LinearLayout)findViewById(R.id.backLL);
    }
    
    private void initAppNames()
    {
        webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置可以支持缩放
        webSettings.setSupportZoom(true);
        // 设置出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Sets the scale as a percentage relative to the 160 dpi baseline: 480 dpi gives 480 * 100
        // / 160 = 300 percent, and 160 dpi gives 100.
        int scale = SuperActivity.getSCREEN_DPI() * 100 / 160;
        webView.setInitialScale(scale);
        
        // Removes interfaces that the platform WebView may register by itself under these names.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }
    
    public void initScreenInfo()
    {
        backLayout.setOnClickListener(this);
    }
    
    /**
     * Compares headerTitle with the localized about_notice and about_privacy_statement strings. If
     * the extra is missing or matches neither, no title is set and nothing is loaded.
     */
    private void showWorkerWarmPoint()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            String ret = getString(R.string.about_notice);
            String retStatement = getString(R.string.about_privacy_statement);
            if (ret.equals(intent.getStringExtra("headerTitle")))
            {
                titleView.setText(ret);
                webView.setVisibility(View.VISIBLE);
                privacyView.setVisibility(View.INVISIBLE);
                // Loads a page packaged in the app's assets, not a network address.
                webView.loadUrl("file:///android_asset/www/openSource.html");
            }
            else if (retStatement.equals(intent.getStringExtra("headerTitle")))
            {
                titleView.setText(retStatement);
                webView.setVisibility(View.INVISIBLE);
                privacyView.setVisibility(View.VISIBLE);
                
                // 开启异步线程，读取隐私声明
                new AsyncTask<Void, Void, String>()
                {
                    @Override
                    protected String doInBackground(Void... params)
                    {
                        return loadPrivacyStatement(params);
                    }
                    
                    @Override
                    protected void onPostExecute(String result)
                    {
                        showPrivacyStatement(result);
                    }
                    
                    protected String loadPrivacyStatement(Void... params)
                    {
                        // A locale country of CN requests code CH. Every other country, including
                        // an empty one, requests EN.
                        String privacyStatementCode =
                            getResources().getConfiguration().locale.getCountry().equals("CN") ? "CH" : "EN";
                        String privacyStatementJSonStr =
                            MailJNIBridge.getInstance((AnyMailApplication)(NoticeActivity.this.getApplication()))
                                .getPrivacyStatement(privacyStatementCode);
                        String privacyStatementString = "";
                        // If the native string does not parse as a JSON object, or lacks
                        // privacyStatement, the text view is set to an empty string.
                        try
                        {
                            JSONObject privacyStatementJson = new JSONObject(privacyStatementJSonStr);
                            privacyStatementString =
                                privacyStatementJson.optString("privacyStatement", "");
                        }
                        catch (JSONException e)
                        {
                            L.logWithTag(1,
                                "NoticeActivity ->",
                                "Get Privacy Statement happened JSONException");
                        }
                        return privacyStatementString;
                    }
                    
                    protected void showPrivacyStatement(String privacyStatementString)
                    {
                        privacyView.setText(privacyStatementString);
                    }
                }.execute();
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.backLL:
            {
                L.logWithTag(3, "NoticeActivity ->", "Click back");
                finish();
            }
                break;
            default:
                break;
        }
    }
}
