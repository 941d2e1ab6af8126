/*
 * A feedback screen where the user describes a problem, picks one question category, attaches
 * gallery pictures and chooses whether to include logs. On send, a worker thread builds a zip
 * under the sdcard AnyMail/logToWebsite folder and starts an upload service. The result returns to
 * the UI thread through a handler as code -1 on failure or 8 on success. imgInfos is the shared
 * picture list: its last entry is an add icon until four pictures are held. tmpFiles is filled by
 * generateFinalZip and then read by deleteTmpFiles, which runs only after a successful zip.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.adapter.HorizontalImgAdapter;
import com.huawei.anyoffice.mail.adapter.QuestionTypeAdapter;
import com.huawei.anyoffice.mail.bd.FeedbackImgInfo;
import com.huawei.anyoffice.mail.bd.QuestionTypeInfo;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.service.UploadLogToWebsiteService;
import com.huawei.anyoffice.mail.utils.BitmapUtil;
import com.huawei.anyoffice.mail.utils.ZipCompressor;
import com.huawei.anyoffice.mail.view.MyEditText;
import com.huawei.anyoffice.mail.view.SlidButton;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * log反馈
 */
public class FragmentSendDiagnose extends Fragment {
    /**
     * 启动界面形态
     */
    private boolean isPhoneOrPad = true;

    /**
     * 根视图
     */
    private View rootView;

    /**
     * 顶部工具栏
     */
    private View topBarLayout;

    /**
     * topBar->返回
     */
    private View backButton;

    /**
     * topBar->发送
     */
    private View sendButton;

    /**
     * Shown over rootView while the zip is built, and hidden by the handler when the worker thread
     * reports back.
     */
    private Widget loadingWidget;

    /**
     * Grid showing the entries of imgInfos, whether pictures or the add icon, through imgAdapter.
     */
    private GridView imgGridView = null;

    /**
     * Set in onActivityCreated. The worker thread uses it for strings and for starting the
     * service, so it keeps working after the fragment is detached.
     */
    private AnyMailApplication application = null;

    /**
     * 问题描述
     */
    private MyEditText questionEditText;

    /**
     * 问题类型列表
     */
    private ListView questionTypeListView = null;

    /**
     * 问题类型数据源
     */
    private ArrayList<QuestionTypeInfo> questionTypes = new ArrayList<QuestionTypeInfo>();

    /**
     * 问题类型适配器
     */
    private QuestionTypeAdapter questionTypeAdapter = null;

    /**
     * 问题类型
     */
    private String selectedCategory = "";

    /**
     * 是否包含日志开关按钮
     */
    private SlidButton logSwitchButton;

    /**
     * 是否包含日志
     */
    private boolean isLogIncluded = true;

    /**
     * 截图列表
     */
    private ArrayList<FeedbackImgInfo> imgInfos = new ArrayList<FeedbackImgInfo>();

    /**
     * 截图检查浮动框
     */
    private PopupWindow imgCheckPopup = null;

    /**
     * 检查的截图bitmap
     */
    private Bitmap checkBitmap = null;

    /**
     * 截图大小
     */
    private int imgSize = 0;

    /**
     * 选中的截图idx
     */
    private int selectedImgIndex = -1;

    /**
     * 选取图片的请求码
     */
    private int pickImgRequestCode = 0x000000101;

    /**
     * 截图的检查view
     */
    private View imgCheckView = null;

    /**
     * 截图检查时，删除按钮
     */
    private View deleteImgButton = null;

    /**
     * 截图检查时，显示截图的imageView
     */
    private ImageView checkImageView = null;

    public String zipFilePath = "";

    /**
     * Created on the first refreshImgAdapter call; later calls only notify it.
     */
    private HorizontalImgAdapter imgAdapter = null;

    /**
     * Files to pack into the final zip: compressed pictures, bugDescription.txt and, if present,
     * log.zip. It is rebuilt by each generateFinalZip run.
     */
    ArrayList<File> tmpFiles = new ArrayList<File>();

    /**
     * 异步Handler
     */
    private final Handler handler = new FragmentSendDiagnoseHandler(this);

    /**
     * Holds the fragment only weakly, so a message still queued cannot keep a closed fragment in
     * memory.
     */
    private static class FragmentSendDiagnoseHandler extends Handler {

        /**
         * Cleared never by this class; the get() result becomes null once the fragment has been
         * collected.
         */
        private WeakReference<FragmentSendDiagnose> weakFragmentSendDiagnoseHandler = null;

        /**
         * Must be built with the fragment that owns the views the messages act on.
         */
        public FragmentSendDiagnoseHandler(final FragmentSendDiagnose aFragmentSendDiagnose) {
            weakFragmentSendDiagnoseHandler = new WeakReference<FragmentSendDiagnose>(
                    aFragmentSendDiagnose);
        }

        /**
         * Runs on the thread whose looper the handler was created on, which lets the worker thread
         * touch views only through here.
         */
        @Override
        public void handleMessage(Message aMsg) {
            // Both checks end quietly, so a result that arrives after the fragment is gone is
            // dropped.
            if (null == weakFragmentSendDiagnoseHandler) {
                L
                        .logWithTag(3, "FragmentSendDiagnose",
                                "FragmentSendDiagnoseHandler -> handleMessage weakFragmentSendDiagnoseHandler is null");
                return;
            }

            FragmentSendDiagnose tmpFragment = weakFragmentSendDiagnoseHandler.get();
            if (null == tmpFragment) {
                L
                        .logWithTag(3, "FragmentSendDiagnose",
                                "FragmentSendDiagnoseHandler -> handleMessage weakFragmentSendDiagnoseHandler is null");
                return;
            }
            // -1 is the failure code from the send thread and 8 the success code; obj carries the
            // text to toast.
            switch (aMsg.what) {
            // Only failure re-enables the send button, because on success the page is popped.
            case -1:
                tmpFragment.loadingWidget.hideMessage();
                Toast.makeText(tmpFragment.application, (String) aMsg.obj, Toast.LENGTH_LONG).show();
                tmpFragment.sendButton.setEnabled(true);
                break;
            // Success leaves the send button disabled, so the same report cannot be sent twice.
            case 8:
                tmpFragment.loadingWidget.hideMessage();
                Toast.makeText(tmpFragment.application,
                        (String) aMsg.obj, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
            super.handleMessage(aMsg);
        }
    }

    /**
     * Reads the optional isPhoneOrPad argument and keeps true when it is absent, then creates the
     * loading widget before the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag("FragmentSendDiagnose", "onCreate start");
        if (getArguments() != null) {
            Bundle args = getArguments();
            if (args.containsKey("isPhoneOrPad")) {
                isPhoneOrPad = args.getBoolean("isPhoneOrPad");
            }
        }

        L.infoWithTag("FragmentSendDiagnose", "isPhone:" + isPhoneOrPad);
        L.infoWithTag("FragmentSendDiagnose", "onCreate end");
        loadingWidget = new Widget(getActivity());
        super.onCreate(savedInstanceState);
    }

    /**
     * The application is taken here because getActivity() is not guaranteed before this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        application = (AnyMailApplication) getActivity().getApplication();
    }

    /**
     * The order matters: initViews finds the grid and list, initImgList sets imgSize and the add
     * icon, and only then can refreshImgAdapter build the adapter with both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        rootView = inflater.inflate(R.layout.settings_send_debug_log, container, false);
        initViews();
        // Setting a listener, even null, makes the root view clickable, so taps on empty space
        // stop here instead of reaching views behind this fragment.
        rootView.setOnClickListener(null);
        initImgList();
        initImgCheckPopup();
        initQuestionTypes();
        refreshImgAdapter();
        return rootView;
    }

    /**
     * 初始化控件
     */
    public void initViews() {
        // topBarLayout is kept because the picture preview popup is positioned against it.
        topBarLayout = rootView.findViewById(R.id.layout_feedback_topbar);
        backButton = rootView.findViewById(R.id.btn_feedback_back);
        backButton.setOnClickListener(clickListener);
        sendButton = rootView.findViewById(R.id.tv_feedback_send);
        // The button starts enabled; the send handler disables it while a zip is in progress.
        sendButton.setEnabled(true);
        sendButton.setOnClickListener(clickListener);
        questionTypeListView = (ListView) rootView.findViewById(R.id.log_feedback_question_type_listview);
        questionEditText = (MyEditText) rootView.findViewById(R.id.et_log_feedback_question_and_suggestion);
        logSwitchButton = (SlidButton) rootView.findViewById(R.id.feedback_switch_btn_with_log);
        // isLogIncluded follows the switch; the send button and generateFinalZip read it.
        logSwitchButton.setOnChangedListener(new SlidButton.OnChangedListener() {

            @Override
            public void onChanged(boolean checkState) {
                isLogIncluded = checkState;
            }
        });
        // Sets the switch to on to match isLogIncluded's starting value of true.
        logSwitchButton.checked = true;
        imgGridView = (GridView) rootView.findViewById(R.id.img_horizontal_container);
        // A transparent selector, so tapping a grid cell shows no highlight.
        imgGridView.setSelector(new ColorDrawable(0));
    }

    /**
     * The adapter is built once with the current imgInfos and imgSize; every later call only asks
     * the grid to redraw.
     */
    private void refreshImgAdapter() {
        if(imgAdapter == null) {
            imgAdapter = new HorizontalImgAdapter(getActivity(), imgInfos, imgSize);
            imgAdapter.setClickListener(new OnImgScreenshotClickListener());
            imgGridView.setAdapter(imgAdapter);
        }
        imgAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the worker thread and returns false on the first step that fails. It builds, in
     * order, the compressed pictures, the JSON description and optionally log.zip, and then packs
     * them into <sdcard>/AnyMail/logToWebsite/<millis>.zip.
     */
    private boolean generateFinalZip() {
        // A retry after a failure starts from an empty list, or the files of the failed try would
        // go into the zip twice.
        tmpFiles.clear();
        StringBuffer logToWebsiteDirPath = new StringBuffer(application.getSdcardPath()).append(File.separator).append("AnyMail")
                .append(File.separator).append("logToWebsite");
        File logToWebsiteDir = new File(logToWebsiteDirPath.toString());
        // The folder holds both the temporary files and the final zip, so it must exist before any
        // of them is created.
        if (!logToWebsiteDir.exists()) {// 如果文件夹不存在
            boolean result = logToWebsiteDir.mkdirs();// 创建文件夹
            L.infoWithTag("FragmentSendDiagnose",
                    "generateFinalZip:result=" + result);
        }
        L.infoWithTag("FragmentSendDiagnose", "generateFinalZip:imgPathList.size=" + imgInfos.size());
        // A picture whose source file no longer exists is skipped without error.
        if (imgInfos.size() > 0) {
            File imgSrcFile;
            for (FeedbackImgInfo feedbackImgInfo : imgInfos) {
                imgSrcFile = new File(feedbackImgInfo.getPath());
                if (imgSrcFile.exists()) {
                    // Each copy is named by the current time in milliseconds, so a pass of two
                    // pictures gives names such as 1000.jpg and 1003.jpg.
                    String tmpImgDstFilePath = System.currentTimeMillis()
                            + ".jpg";
                    String dstImgPath = application.getSdcardPath() + File.separator
                            + "AnyMail" + File.separator + "logToWebsite"
                            + File.separator + tmpImgDstFilePath;
                    File userSuggestImgFile = new File(dstImgPath);
                    if (!userSuggestImgFile.exists()) {
                        boolean result;
                        try {
                            result = userSuggestImgFile.createNewFile();
                            // createNewFile returning false aborts the whole send. An IOException
                            // is only logged, and compression is still tried.
                            if (!result) {
                                return false;
                            }
                        } catch (IOException e) {
                            L.infoWithTag("FragmentSendDiagnose", "newImgFile.createNewFile exception");
                        }
                    }
                    boolean retCompress = BitmapUtil.compressImgToFile(imgSrcFile,
                            userSuggestImgFile);

                    // Only pictures that compress successfully reach the zip; a failed one is
                    // dropped without failing the send.
                    if (retCompress) {
                        tmpFiles.add(userSuggestImgFile);
                    }
                }
            }
        }

        File userSuggesitionInfoFile = new File(application.getSdcardPath()
                + File.separator + "AnyMail" + File.separator + "logToWebsite",
                "bugDescription.txt");

        // An existing bugDescription.txt is reused; writeSuggestionInfoToFile opens it without
        // append, so old content is replaced.
        if (!userSuggesitionInfoFile.exists()) {
            try {
                boolean result = userSuggesitionInfoFile.createNewFile();
                if (!result) {
                    return false;
                }
            } catch (IOException e1) {
                L.infoWithTag("FragmentSendDiagnose", "userSuggesitionInfoFile.createNewFile() error" );
                return false;
            }
        }

        try {
            boolean retSuggesitionResult = writeSuggestionInfoToFile(userSuggesitionInfoFile);
            if (!retSuggesitionResult) {
                return false;
            }
        } catch (JSONException e) {
            L.infoWithTag("FragmentSendDiagnose", "writeSuggesitionInfoToFile error");
            return false;
        }
        tmpFiles.add(userSuggesitionInfoFile);

        // The whole AnyMail/log folder is zipped to AnyMail/log.zip. A compress failure aborts the
        // send, and an empty result is left out.
        if (isLogIncluded) {
            String appPath = application.getSdcardPath() + File.separator
                    + "AnyMail" + File.separator;

            String logSrcDirPath = appPath + "log" + File.separator;
            String logZipFile = appPath + "log.zip";

            ZipCompressor zipLogFile = new ZipCompressor(logZipFile);
            boolean zipLogResult = zipLogFile.tryCompress(logSrcDirPath);
            if (!zipLogResult) {
                L.infoWithTag("FragmentSendDiagnose", "compressLogToZip() return false");
                return false;
            }
            File logZipFileT = new File(logZipFile);
            // A zero length also covers a missing file, since File.length returns 0 then.
            if (logZipFileT.length() > 0) {
                tmpFiles.add(logZipFileT);
            }
        }

        // The final zip is never put in tmpFiles, so deleteTmpFiles leaves it for the upload
        // service.
        String finalZip = application.getSdcardPath()
                + File.separator + "AnyMail" + File.separator + "logToWebsite"
                + File.separator + System.currentTimeMillis() + ".zip";
        // The result of zipFiles decides what the caller sees; the log line after it is written
        // either way.
        boolean zipResult = ZipCompressor.zipFiles(tmpFiles, finalZip);
        L.infoWithTag("FragmentSendDiagnose", "generateFinalZip do success");
        return zipResult;
    }

    /**
     * Message.obtain takes a pooled message; obj is the toast text and what is the result code
     * handled above.
     */
    private void sendHandlerMessage(String message, int messageID) {
        Message msg = Message.obtain();
        msg.obj = message;
        msg.what = messageID;
        handler.sendMessage(msg);
    }

    /**
     * Only names ending in ".jpg" or "txt" are deleted, which covers the picture copies and
     * bugDescription.txt. log.zip in AnyMail is kept.
     */
    private void deleteTmpFiles() {
        if (null != tmpFiles) {
            int fileSize = tmpFiles.size();
            for (int i = 0; i < fileSize; i++) {
                File file = tmpFiles.get(i);
                if (null != file) {
                    if (file.exists()) {
                        String fileName = file.getName();
                        // The second test has no dot, so any name ending in those three letters
                        // matches.
                        if (fileName.endsWith(".jpg") || fileName.endsWith("txt")) {
                            boolean result = file.delete();
                            if (!result) {
                                L.logWithLevel(1, "deleteTmpImgAndTxt delete file failed");
                            }
                        }
                    }
                }
            }
        }
    }

    // 开启后台log上传服务
    private void startUploadService() {
        // An explicit intent to the upload service, with an action string the service can check.
        Intent intent = new Intent(application, UploadLogToWebsiteService.class);
        intent.setAction("com.huawei.anyoffice.mail.service.uploadlog");
        application.startService(intent);
    }

    /**
     * 生成用户建议信息txt文本,使用json格式封装对象
     * 
     * @param userSuggesitionInfoFile 写入的文件
     * @return 是否写入成功
     * @throws JSONException
     */
    private boolean writeSuggestionInfoToFile(File userSuggesitionInfoFile) throws JSONException {
        // Builds one JSON object and writes it as UTF-8. An example is {"title":"","action":"app
        // crashes","version":"AnyMail <versionName>","category":"<chosen title>",...}. Only an
        // IOException while writing returns false; a JSONException goes to the caller.
        BufferedWriter bw = null;
        FileOutputStream fout = null;
        OutputStreamWriter writer = null;
        JSONObject suggestionInfoJsonObj = new JSONObject();

        // 用户的问题描述
        suggestionInfoJsonObj.put("title", "");
        // The description is trimmed, so "  crash  " is stored as "crash".
        suggestionInfoJsonObj.put("action", questionEditText.getText().toString().trim());

        // 获取安装应用的版本信息
        PackageManager pm = getActivity().getPackageManager();
        // Stays empty if the package lookup fails, giving a version value of "AnyMail " with a
        // trailing space.
        String versionName = "";
        String appName = getResources().getString(R.string.app_name);
        try {
            versionName = pm.getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.infoWithTag("FragmentSendDiagnose", "writeSuggesitionInfoToFile:NameNotFoundException");
        }

        suggestionInfoJsonObj.put("version", "AnyMail " + versionName);
        suggestionInfoJsonObj.put("appName", appName);

        // 手机版本信息
        suggestionInfoJsonObj.put("osVersion", "Android " + android.os.Build.VERSION.RELEASE);

        String gatewayUrl;
        String internetAddress = SettingsBSImpl.getInstance().getGatewaySettings().getInternetAddress();
        String intranetAddress = SettingsBSImpl.getInstance().getGatewaySettings().getIntranetAddress();
        // The internet address wins unless it is blank after trimming; for example, "  " falls
        // back to the intranet address.
        if (!internetAddress.trim().equals("")) {
            gatewayUrl = internetAddress;
        } else {
            gatewayUrl = intranetAddress;
        }

        // gateway信息
        suggestionInfoJsonObj.put("gatewayUrl", gatewayUrl);
        suggestionInfoJsonObj.put("userName", SettingsBSImpl.getInstance().getGatewaySettings().getGatewayAccount());

        // 手机设备名
        suggestionInfoJsonObj.put("deviceType", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);

        // 发送类型
        suggestionInfoJsonObj.put("category", selectedCategory);

        // Data is flushed inside the try, so the close calls in finally only release the streams.
        try {
            fout = new FileOutputStream(userSuggesitionInfoFile);
            writer = new OutputStreamWriter(fout, "utf-8");
            bw = new BufferedWriter(writer);
            bw.write(suggestionInfoJsonObj.toString());
            bw.flush();
        } catch (IOException e) {
            return false;
        } finally {
            // Each close has its own try, so a failure on one is logged and the others are still
            // closed.
            if(fout!=null){
                try {
                    fout.close();
                } catch (IOException e) {
                    L.logWithLevel(1, "IOException");
                }
            }
            if(writer!=null){
                try {
                    writer.close();
                } catch (IOException e) {
                    L.logWithLevel(1, "IOException");
                }
            }
            if(bw!=null){
                try {
                    bw.close();
                } catch (IOException e) {
                    L.logWithLevel(1, "IOException");
                }
            }
        }
        L.infoWithTag("FragmentSendDiagnose", "writeSuggesitionInfoToFile success");
        return true;
    }

    /**
     * Filled only while the adapter is null, so a second call keeps the user's choice and only
     * redraws and resizes the list.
     */
    private void initQuestionTypes() {
        if (null == questionTypeAdapter) {
            questionTypes.clear();
            // Every category from the string array starts unchosen; selectedCategory stays ""
            // until a row is tapped.
            String[] questionTypeStrings = getResources().getStringArray(R.array.feedback_question_type);
            int typeLength = questionTypeStrings.length;
            QuestionTypeInfo questionTypeInfo;
            for (int i = 0; i < typeLength; ++i) {
                questionTypeInfo = new QuestionTypeInfo(false, questionTypeStrings[i]);
                questionTypes.add(questionTypeInfo);
            }
            questionTypeAdapter = new QuestionTypeAdapter(getActivity(), questionTypes);
            questionTypeListView.setAdapter(questionTypeAdapter);
            questionTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // Works like a radio group: only the tapped row is marked chosen, and its
                    // title becomes the category written to the JSON file.
                    selectedCategory = questionTypes.get(position).getTitle();
                    int size = questionTypes.size();
                    for (int i = 0; i < size; ++i) {
                        questionTypes.get(i).setChoosed(i == position);
                    }
                    questionTypeAdapter.notifyDataSetChanged();
                }
            });
        }
        questionTypeAdapter.notifyDataSetChanged();
        // The list is sized to show all rows at once rather than scrolling inside itself.
        adjustListViewHeight(questionTypeAdapter, questionTypeListView);
    }

    /**
     * Measures each row the adapter builds and sets the list height to the sum plus the dividers
     * between rows. For example, 3 rows of 48px with 1px dividers give 3*48 + 1*2 = 146px.
     */
    private void adjustListViewHeight(final Adapter listAdapter, final ListView listView) {
        if (null == listView || null == listAdapter) {
            return;
        }
        int totalHeight = 0;
        View listItem;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, null, listView);
            // Width is limited to the list's current width; the height spec 0 is UNSPECIFIED, so
            // each row reports its natural height.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
            listItem.measure(widthSpec, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // Moves back to the first row after the resize, then redraws.
        listView.smoothScrollToPositionFromTop(0, 0, 1);
        listView.invalidate();
    }

    /**
     * Builds a full-screen preview popup once. Its image is tapped to close it, and its delete
     * button removes the picture at selectedImgIndex.
     */
    private void initImgCheckPopup() {
        imgCheckView = LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_feedback_img_check, null);
        deleteImgButton = imgCheckView.findViewById(R.id.img_delete);
        checkImageView = (ImageView) imgCheckView.findViewById(R.id.img_check);
        imgCheckPopup = new PopupWindow(imgCheckView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        deleteImgButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aView) {
                // isAddIcon is true when the last entry is a real picture, meaning the list was
                // full and had no add icon.
                int addIconIdx = imgInfos.size() - 1;
                boolean isAddIcon = imgInfos.get(addIconIdx).isAddIcon() == false;
                // Then an icon is appended after removal. For example, [p1,p2,p3,p4] with index 1
                // deleted becomes [p1,p3,p4,icon], while [p1,icon] with index 0 deleted becomes
                // [icon].
                imgInfos.remove(selectedImgIndex);
                if (isAddIcon) {
                    FeedbackImgInfo imgIcon = new FeedbackImgInfo(true, "");
                    imgInfos.add(imgIcon);
                }
                imgCheckPopup.dismiss();
                imgAdapter.notifyDataSetChanged();
            }
        });
        checkImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aView) {
                if (null != imgCheckPopup && imgCheckPopup.isShowing()) {
                    imgCheckPopup.dismiss();
                }
            }
        });
        // The preview bitmap is recycled on every dismiss, whether by delete, tapping the image or
        // the window itself, and is reloaded on the next open.
        imgCheckPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(null != checkBitmap){
                    checkBitmap.recycle();
                    checkBitmap = null;
                }
            }
        });
    }

    /**
     * imgSize is read from resources only once. The list then starts with an add icon whose path
     * is "".
     */
    private void initImgList() {
        if (0 == imgSize) {
            imgSize = getResources().getDimensionPixelSize(R.dimen.log_feedback_screenshot_img_size);
        }

        FeedbackImgInfo imgIcon = new FeedbackImgInfo(true, "");
        imgInfos.add(imgIcon);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the gallery pick started from the add icon, with a successful result and
        // returned data.
        if (requestCode == pickImgRequestCode && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (null != cursor) {

                // The path is read from the DATA column of the first row. A gallery may give no
                // row, or no path in it; such a picture is not added.
                boolean hasRow = cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (null == picturePath) {
                    L.logWithLevel(1, "onActivityResult:picture path null");
                    return;
                }

                // A path already in the list is rejected; the add icon's "" path never matches a
                // real file path.
                for (FeedbackImgInfo feedbackImgInfo : imgInfos) {
                    if (feedbackImgInfo.getPath().equals(picturePath)) {
                        L.infoWithTag("FragmentSendDiagnose", "onActivityResult:imgPath repeat");
                        Toast.makeText(getActivity(), R.string.log_upgrade_img_repeat, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }

                File file = new File(picturePath);
                // Files over 3145728 bytes (3 * 1024 * 1024) are refused. A missing file has
                // length 0 and passes this test.
                if (file.length() > 3145728L) {
                    L.infoWithTag("FragmentSendDiagnose", "onActivityResult:imgPath repeat");
                    Toast.makeText(getActivity(), R.string.log_issue_log_img_size_too_big,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                L.infoWithTag("FragmentSendDiagnose", "onActivityResult:picturePath = ");
                // The last entry is the add icon, since the picker only opens from it. It is
                // removed so the new picture takes its place.
                imgInfos.remove(imgInfos.size()-1);

                // size counts the pictures once the new one is added, and the icon returns only
                // while that count is below 4. Starting from [p1,p2,p3,icon], a fourth pick gives
                // size 4 and the list [p1,p2,p3,p4], with no icon.
                int size = imgInfos.size() + 1;
                boolean isAddIcon = false;
                if (size < 4) {// 3个图片地址 + 1个默认图标
                    isAddIcon = true;
                }

                FeedbackImgInfo imgInfo = createImgInfo(false, picturePath);
                imgInfos.add(imgInfo);

                if (isAddIcon) {
                    FeedbackImgInfo addIcon = createImgInfo(true, "");
                    imgInfos.add(addIcon);
                }
                refreshImgAdapter();
            }else{
                L.logWithLevel(1, "cursor null");
            }
        }
    }

    private FeedbackImgInfo createImgInfo(boolean isAddIcon, String imgPath) {
        return new FeedbackImgInfo(isAddIcon, imgPath);
    }

    /**
     * The view tag is read as the entry's index in imgInfos: the add icon opens the gallery, and a
     * picture opens the preview.
     */
    private class OnImgScreenshotClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int tagIdx = (Integer) view.getTag();
            FeedbackImgInfo feedbackImgInfo = imgInfos.get(tagIdx);
            if (feedbackImgInfo.isAddIcon()) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, pickImgRequestCode);
            } else {
                // Kept so the popup's delete button knows which entry to remove.
                selectedImgIndex = tagIdx;
                // The y offset of minus the top bar's height puts the popup's top edge level with
                // the top bar's top.
                imgCheckPopup.showAsDropDown(topBarLayout, 0, -topBarLayout.getMeasuredHeight());
                // Loaded after the popup is shown; the dismiss listener recycles it.
                checkBitmap = BitmapUtil.loadCompressedBitmap(feedbackImgInfo.getPath());
                checkImageView.setImageBitmap(checkBitmap);
            }
        }
    }

    /**
     * Shared by the back and send buttons and told apart by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_feedback_back:
                // Leaves the page by popping the back stack, with a slide-out-to-the-right exit
                // animation.
                getActivity().getFragmentManager().popBackStack();
                getActivity().overridePendingTransition(0, R.anim.out_to_right);
                break;
            case R.id.tv_feedback_send:
                L.infoWithTag("FragmentSendDiagnose", "start to upload zip file");
                // Sending needs a non-blank description or logs switched on; with neither, only a
                // toast is shown.
                if (questionEditText.getText().toString().trim().equals("") && !isLogIncluded) {
                    Toast.makeText(getActivity(),
                            R.string.log_issue_log_description_or_diagnose_select,
                            Toast.LENGTH_LONG).show();
                } else {

                    // Disabled before the thread starts so repeated taps cannot start several
                    // zips; only message -1 re-enables it.
                    sendButton.setEnabled(false);
                    loadingWidget.showMessage(rootView, 5);
                    new Thread() {
                        @Override
                        public void run() {
                            boolean result = generateFinalZip();
                            // The user may have left the screen meanwhile, so this thread reads
                            // strings through the application and pops only an attached page.
                            if (!result) {
                                sendHandlerMessage(application.getString(R.string.diagnose_ziplog_error), -1);
                            } else {
                                // Temporary files are cleared only on success, and before the
                                // upload service starts, which uses the final zip.
                                deleteTmpFiles();
                                L.infoWithTag("FragmentSendDiagnose", "zip success,start to upload zip");
                                startUploadService();

                                sendHandlerMessage(application.getString(R.string.log_upgrade_zip_success),
                                        8);
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.getFragmentManager().popBackStack();
                                }
                            }
                        }
                    }.start();
                }
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Drops any result message still queued, so the handler does not act after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != handler){
            handler.removeCallbacksAndMessages(null);
        }
    }
}
