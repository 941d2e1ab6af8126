package com.huawei.anyoffice.mail.fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.SuperActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.fsm.SvnFile;
import com.huawei.anyoffice.mail.utils.FileSizeSwitch;
import com.huawei.anyoffice.mail.utils.IDeskSSOUtils;
import com.huawei.anyoffice.mail.utils.MailTo;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.mail.utils.ZipCompressor;
import com.huawei.anyoffice.mail.view.ReadCapsuleContainer;
import com.huawei.anyoffice.mail.view.ReadMailScrollView;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.ui.SDKWebview;
import com.huawei.anyoffice.sdk.web.WebApp;
import com.huawei.svn.sdk.webview.SvnWebViewProxy;
import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReadMailFragment extends MailSuperFragment {

    private AnyMailApplication app;

    private View rootView;
    private MailListItemBD mailListItem = new MailListItemBD();

    private LinearLayout attachmentLayout;
    private String folderId;

    private TextView ccView;

    private ReadCapsuleContainer bccCapsules;
    private LinearLayout attachmentContainer;
    private LinearLayout attachGroupLayout;
    public ArrayList<AttachmentBD> attachmentList;

    private LinearLayout detailLayout;

    private boolean isFirstLoad = true;

    private String completeState = null;
    private String downloadChoice = null;

    private boolean contentLoaded = false;
    private boolean isEasProtocol = false;
    private static String currentMailUid;
    private static boolean fullScreen = false;

    private WebView mailWebView;
    private WebSettings webSettings;

    public ArrayList<AttachmentBD> downloadedAttachments;
    public ArrayList<AttachmentBD> inlineAttachments;
    public ArrayList<AttachmentBD> imageAttachments;

    private MailDetailBD mailDetail;
    private ReadMailScrollView scrollView;
    private ImageView flagIcon;
    private ImageView attachmentIcon;
    private ImageView loadingIcon;
    private AnimationDrawable loadingAnimation;
    private Widget toastWidget = null;
    private boolean isDetailShown = false;
    private boolean isDoubleClick = false;

    private String defaultMailAddress = "maillog@support.example";
    private final Handler handler6 = new ReadMailHandler(this);

    private void openWebApp(String strUrl) {
        L.logTagged("ReadMailFragment -> ", "ReadMailFragment -> openWebApp strUrl = " + strUrl);

        Map<String, String> maps = new HashMap<String, String>();
        maps.put("GMTTime", TrackerSendUtil.getInstance().getGmtTime());
        maps.put("account", SettingsBSImpl.getInstance().getSettings().getGatewayAccount());
        maps.put("mailUid", mailListItem.getUid());
        maps.put("mailSubject", mailListItem.getSubject());
        maps.put("mailServerdate", ccView.getText().toString());
        maps.put("webappUrl", strUrl);

        TrackerSendUtil.getInstance().sendEvent("openWebApp", "AnyMail-SEC", "openWebApp", maps);

        IDeskSSOUtils.prepareSso();
        WebApp.openUrl(getActivity(), strUrl);
    }

    /**
     * @description :初始化webView相关设置，以及mailBody的点击事件、触摸事件
     */
    private void initWebView() {
        webSettings = mailWebView.getSettings();

        // 禁止保存密码
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(false);// 不使用推荐窗口
        webSettings.setJavaScriptEnabled(true);// 启用 JavaScript
        webSettings.setBlockNetworkImage(false);// enable display images
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);// 设置出现缩放工具
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDefaultTextEncodingName("utf-8");// 支持中文文档

        int scaledDpi = SuperActivity.getSCREEN_DPI() * 100;
        int initialScale = scaledDpi / 160;

        L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "ReadMailFragment -> initWebView SuperActivity.SCREEN_DPI = "
                + scaledDpi + " initialScale = " + initialScale);

        mailWebView.setInitialScale(initialScale);

        mailWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mailWebView.removeJavascriptInterface("accessibility");
        mailWebView.removeJavascriptInterface("accessibilityTraversal");
        mailWebView.setVerticalScrollBarEnabled(false);

        SvnWebViewProxy.getInstance().setWebViewUseSVN(mailWebView);

        mailWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {

                if (TextUtils.isEmpty(app.getUserCode())) {
                    app.setUserCode("0");
                } else {
                    if (app.getUserCode().equals("1")) {
                        SDKWebview.setAppName(getActivity().getResources().getString(R.string.app_name));
                    }
                }

                if ("about:blank".equals(strUrl)) {
                    L.logWithLevel(1, "ReadMailFragment -> shouldOverrideUrlLoading Uniform Resoure Locator = about:blank");
                    return true;
                }

                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading Uniform Resoure Locator");
                if (strUrl.equals("http://svnlocal/nativeMail/readMoreMailContent")) {
                    loadMailDetailForced(currentMailUid, false);
                    return true;
                } else if (strUrl.equals("http://svnlocal/nativeMail/loadMIMEMailContent")) {
                    loadMailDetailForced(currentMailUid, true);
                    return true;
                } else if (strUrl.equals("http://error.com/")) {
                    L.logWithLevel(1, "ReadMailFragment -> link format error");
                    toastWidget.showToastResource(R.string.link_error, Toast.LENGTH_SHORT);
                    return true;
                }

                else if (strUrl.contains(":")) {
                    if (strUrl.substring(0, strUrl.indexOf(":")).equals("mailto")) {

                        String decoderURL = null;
                        try {
                            decoderURL = URLDecoder.decode(strUrl, "utf-8");
                        } catch (Exception e) {
                            L.logWithLevel(1, "ReadMailFragment -> shouldOverrideUrlLoading UnsupportedEncodingException.");
                            return true;
                        }

                        MailTo mailTo = MailTo.parse(decoderURL.replace('?', '&'));
                        String subjectMailTo = mailTo.getSubject();
                        String bodyMailTo = mailTo.getBody();
                        String addressesMailTo = mailTo.getTo();
                        String ccMailTo = mailTo.getCc();
                        String bccMailTo = mailTo.getBcc();

                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading addresses = " + addressesMailTo);

                        Intent intent = new Intent(getActivity(), WriteMailActivity.class);
                        intent.putExtra("from", 5);

                        if (!TextUtils.isEmpty(subjectMailTo)) {
                            intent.putExtra("subject", subjectMailTo);
                        }

                        if (!TextUtils.isEmpty(bodyMailTo)) {
                            intent.putExtra("body", bodyMailTo);
                        }

                        ArrayList<?> personBDs = parseAddresses(addressesMailTo);
                        if (personBDs.size() > 0) {
                            intent.putExtra("personBD", personBDs);
                        }

                        ArrayList<?> cc = parseAddresses(ccMailTo);
                        if (cc.size() > 0) {
                            intent.putExtra("personBDCC", cc);
                        }

                        ArrayList<?> bcc = parseAddresses(bccMailTo);
                        if (bcc.size() > 0) {
                            intent.putExtra("personBDBCC", bcc);
                        }

                        getActivity().startActivity(intent);

                        return true;
                    } else if (strUrl.substring(0, strUrl.indexOf(":")).equals("tel")) {
                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading Phone Call ");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(strUrl));
                        getActivity().startActivity(intent);
                        return true;
                    } else if (strUrl.toLowerCase(Locale.US).startsWith("http://getanymaillog")) {
                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading AnyMail Log Report");
                        showLogReportView();
                        return true;
                    } else {
                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading Open WebApp.");

                        openWebApp(strUrl);
                        return true;
                    }
                } else {

                    L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading Open WebApp.");
                    openWebApp(strUrl);

                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                L.logWithTag(Log.DEBUG,
                        "ReadMailFragment",
                        "ReadMailFragment -> onReceivedError errorCode = " + errorCode + " description = " + description + " failingUrl "
                                + failingUrl);
            }

            private void showLogReportView() {
                loadingIcon.setVisibility(View.VISIBLE);
                toastWidget.showMessage(rootView, 2);
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        sendLogByEmail(null);
                    }
                };
                thread.start();
            }

            // Returns 0 when the chooser was shown, -1 when the fragment is detached, 1 when zipping the log failed
            private int sendLogByEmail(String emailReportTo) {
                String address = checkMailAddress(emailReportTo);

                if (!compressLogToZip2()) {
                    return 1;
                }
                if (isAdded()) {
                    handler6.sendEmptyMessage(7);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    String[] tos = { address };

                    String androidVersion = Build.VERSION.RELEASE;

                    Date now = new Date();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String checkTime = format.format(now);

                    String updateVersion = UpdateManager.getInstance().getCurrentVersion();

                    String title = getActivity().getString(R.string.app_name) + " "
                            + getActivity().getString(R.string.diagnose_dev_short_description);

                    String mailAddress = SettingsBSImpl.getInstance().getSettings().getGatewayAccount();
                    String content = String.format(getResources().getString(R.string.diagnose_dev_description),
                            checkTime,
                            mailAddress,
                            Build.MODEL,
                            updateVersion,
                            "Android " + androidVersion);
                    intent.putExtra(Intent.EXTRA_EMAIL, tos);
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_STREAM,
                            Uri.fromFile(new File(app.getSdcardPath() + File.separator + "AnyMail/log.zip")));
                    intent.setType("*/*");
                    startActivity(Intent.createChooser(intent, getActivity().getString(R.string.sending_for_send_log)));
                    return 0;
                } else {
                    return -1;
                }
            }

            private String checkMailAddress(String emailReportTo) {
                if (TextUtils.isEmpty(emailReportTo)) {
                    L.logWithLevel(1, "UI_SETTINGSReadMailFragment -> checkMailAddress mail Adress is null!");
                    String userMailAddress = AnyMailApplication.getUserMailAddress();
                    if (!TextUtils.isEmpty(userMailAddress)) {
                        defaultMailAddress = userMailAddress;
                    }
                    return defaultMailAddress;
                } else {
                    return emailReportTo;
                }
            }

            private boolean compressLogToZip2() {
                String sdcardFilePath = app.getSdcardPath() + File.separator + "AnyMail" + File.separator;
                String zipFilePath = sdcardFilePath + "log.zip";
                ZipCompressor zc = new ZipCompressor(zipFilePath);
                boolean result = zc.compressLogToZip3(sdcardFilePath + "log" + File.separator);
                L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> compressLogToZip() return " + result);
                return result;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String strUrl) {
                if (!TextUtils.isEmpty(strUrl)) {
                    if (strUrl.startsWith("file:///")) {
                        // "file:///android_asset/www/html/mail/mailcontent.html"/"file:///" 长度为8
                        if (strUrl.length() > 7) {
                            String compressedFilePath = strUrl.substring(7);
                            int extIndex = compressedFilePath.lastIndexOf(".");
                            String compressedExtName = compressedFilePath.substring(extIndex + 1);
                            String sourceFilePath = compressedFilePath;
                            compressedFilePath = compressedFilePath.substring(0, extIndex)
                                    + "-back." + compressedExtName;
                            SvnFile file = new SvnFile(compressedFilePath);
                            L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest compressedPath = "
                                    + compressedFilePath);
                            if (file.exists()) {
                                long fileSize = file.length();
                                L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest compressed file exist fileSize = "
                                        + fileSize);

                                if (fileSize > 0) {
                                    WebResourceResponse webResponse = getBackFileResource(file);
                                    if (webResponse != null) {
                                        return webResponse;
                                    } else {
                                        L.infoWithTag("BitmapCompress",
                                                "ReadMailFragment -> shouldInterceptRequest back file webResponse is null");
                                        return super.shouldInterceptRequest(view, strUrl);
                                    }

                                } else {
                                    L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest compressed file exist but fileSize is less than 1");
                                    WebResourceResponse webResponse = getSourceFileResource(sourceFilePath, compressedFilePath);
                                    if (webResponse != null) {
                                        return webResponse;
                                    } else {
                                        return super.shouldInterceptRequest(view, strUrl);
                                    }
                                }
                            } else {
                                L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest compressed file not exist");
                                WebResourceResponse webResponse = getSourceFileResource(sourceFilePath, compressedFilePath);
                                if (webResponse != null) {
                                    return webResponse;
                                } else {
                                    return super.shouldInterceptRequest(view, strUrl);
                                }
                            }
                        } else {
                            L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest Uniform Resoure Locator length is less than 7");
                            return super.shouldInterceptRequest(view, strUrl);
                        }
                    } else {
                        L.infoWithTag("BitmapCompress",
                                "ReadMailFragment -> shouldInterceptRequest Uniform Resoure Locator is not start with 'file:///'");
                        return super.shouldInterceptRequest(view, strUrl);
                    }
                } else {
                    L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest Uniform Resoure Locator is null.");
                }
                return super.shouldInterceptRequest(view, strUrl);
            }

            @Override
            public void onPageStarted(WebView view, String strUrl, Bitmap favicon) {
                view.getSettings().setBlockNetworkImage(true);
                super.onPageStarted(view, strUrl, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, final String strUrl) {
                super.onPageFinished(view, strUrl);

                view.getSettings().setBlockNetworkImage(false);
                L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished start isEasProtocol = " + isEasProtocol);
                if (isEasProtocol) {
                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished easProtocolNeedLoadMore: " + downloadChoice);

                    if (downloadChoice != null && "1".equals(downloadChoice) && contentLoaded) {
                        contentLoaded = false;

                        StringBuffer stringBuffer = new StringBuffer("");
                        // 添加“加载更多”点击文本
                        stringBuffer.append("<div style=" + "'width: 100%;height:100px !important;border-top: 3px dashed #DDD;"
                                + "margin-top:20px;font-size: 14px;z-index:10;position:absolute;left:0px;"
                                + "right:0px;text-align: center;' ><p style='margin-top:1em !important;"
                                + "margin-bottom:1em !important;margin-left:10px;'>");
                        stringBuffer.append(getString(R.string.mail_content_load_text));
                        stringBuffer.append("</p>");
                        stringBuffer.append("<img id='moreMailContentId' src='file:///android_asset/www/process.gif' "
                                + "style='line-height:30px;height:28px;margin-top:20px;vertical-align:middle;display:none'>");
                        stringBuffer.append("<a id='downloadLable' style='padding: 5px 15px 5px 15px;color: #157EFB;text-decoration:none;'"
                                + " onclick=document.getElementById('moreMailContentId').style.display='';document.getElementById('downloadLable').style.display='none';"
                                + "window.location='http://svnlocal/nativeMail/loadMIMEMailContent';>");
                        stringBuffer.append(getString(R.string.mail_content_load_more));
                        stringBuffer.append("</a></div>");

                        String loadMoreAreaContent = stringBuffer.toString();

                        mailWebView.getSettings().setJavaScriptEnabled(true);

                        view.loadUrl("javascript:var mydiv = document.createElement('span');" + "mydiv.innerHTML=\"" + loadMoreAreaContent
                                + "\";" + "document.body.appendChild(mydiv);");

                    }
                } else {

                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished imapProtocolNeedLoadMore: " + completeState);
                    if (completeState != null && "0".equals(completeState) && mailDetail != null) {
                        contentLoaded = false;

                        StringBuffer stringBuffer = new StringBuffer("");

                        if (TextUtils.isEmpty(mailDetail.getLeftSize())) {
                            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished mailDetailBD.getLeftSize is null or empty");
                            return;
                        }

                        long leftSize = Long.parseLong(mailDetail.getLeftSize());

                        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished leftSize = " + leftSize);

                        // 添加“继续下载”按钮
                        stringBuffer.append("<span style='width:100%;height:100px !important;"
                                + "border-top:3px dashed #DDD;margin-top:20px !important;"
                                + "font-size: 14px;z-index:10;position:absolute;left:0px;" + "right:0px;' ><p style='margin-top:1em !important;"
                                + "margin-bottom:1em !important;margin-left:10px'>");
                        stringBuffer.append(getString(R.string.mail_content_partially_download));
                        stringBuffer.append("</p>");
                        stringBuffer.append("<div id='downloadLable' style='border:1px solid #BFC2C5;background-color:#EFF2F7;"
                                + "margin-left:20px;margin-right:50px;width:220px;" + "line-height:20px;padding:5px 30px 5px 15px;"
                                + "border-radius:8px;text-decoration:none;'  onclick=document.getElementById('floatingBarsG')." + "style.display='';window.location='http://svnlocal/" + "nativeMail/readMoreMailContent';>");

                        stringBuffer.append("<a id='floatingBarsG' style='display:none;'>");
                        stringBuffer.append("<div class='blockG' id='rotateG_01'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_02'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_03'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_04'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_05'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_06'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_07'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_08'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_09'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_10'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_11'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_12'></div>");

                        stringBuffer.append("</a><a style='margin-left:30px;'>");
                        stringBuffer.append(getString(R.string.mail_content_continue_download));
                        stringBuffer.append(" ");
                        stringBuffer.append(FileSizeSwitch.getInstance().formatSize(leftSize, true));
                        stringBuffer.append("</a>");

                        stringBuffer.append("</div></span>");
                        stringBuffer.append(Constant.MAIL_CONTENT_LEFT_AREA_STYLE_CSS);
                        String loadMoreAreaContent = stringBuffer.toString();

                        mailWebView.getSettings().setJavaScriptEnabled(true);
                        view.loadUrl("javascript:var mydiv = document.createElement('span');" + "mydiv.innerHTML=\"" + loadMoreAreaContent
                                + "\";if(!document.getElementById('downloadLable')){document.body.appendChild(mydiv);}");
                    }
                }

                L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished end");
            }

        });

        if (!folderId.equals(MailMainFragment.getDraftFolderId()) && !folderId.equals(MailMainFragment.getOutboxFolderId())) {

            mailWebView.setOnTouchListener(new View.OnTouchListener() {

                private MotionEvent lastDownEvent;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> mailBody ACTION_DOWN");
                            detectDoubleClick(lastDownEvent, event);
                            break;
                        case MotionEvent.ACTION_UP:
                            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> mailBody ACTION_UP isFullScreen = " + fullScreen);
                            if (isDoubleClick) {
                                L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> mailBody doubleClick");
                                boolean nextIsDetailedShown = !isDetailShown;
                                setDetailShown(nextIsDetailedShown);
                                isDoubleClick = false;
                            }
                            lastDownEvent = MotionEvent.obtain(event);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // 解决 WebView 与 ScrollView 事件冲突的方法之一，在触摸事件中动态更改ScrollView及其子View是否可滚动
                            if (scrollView.getScrollY() == 0 && mailWebView.getScrollY() != 0) {
                                mailWebView.requestDisallowInterceptTouchEvent(true);
                            }
                            break;
                        default:
                            break;
                    }

                    if (scrollView.getScrollY() == 0) {
                        v.setFocusable(false);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                    }

                    return false;
                }

            });
        }
    }
}
