/*
 * Edits one mail folder's subscribe and push settings, and can also create a child folder under it
 * or delete it. Without arguments it instead creates a new top-level folder. onCreateView binds
 * the views, and initViews then loads the folder path list, server type and protocol before the
 * argument-driven setup, because the toggle and button rules read them. The finish click compares
 * the toggles with their starting values and sends asynchronous MailBSImpl requests: op code 1000
 * for subscribe, 1001 for push and 1005 for create; the delete dialog sends 1004. Replies arrive
 * in onCallbackResult, where the pending flags let the last outstanding reply call notifyResult,
 * which refreshes the activity's folder list and pops this screen.
 */
package com.huawei.anyoffice.mail.fragment;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.view.SlidButton;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Passing this as the MailBSImpl callback means each reply reaches onCallbackResult through the
 * superclass Handler.
 */
public class FolderEditFragment extends MailSuperFragment {
    /**
     * Tag passed to every L logging call in this class.
     */
    private String logTag = "UI_MAIL_FOLDER";

    private View rootView;
    /**
     * Full-screen layer made visible by showLoading. Setting even a null click listener makes it
     * clickable, so it swallows taps on the form while a request runs.
     */
    private View overlapView; 

    /**
     * Title的布局资源
     */
    private TextView titleView;
    private LinearLayout finishButton;
    private LinearLayout cancelButton;

    private TextView folderNameView;
    /**
     * The checked field of these switches is read and assigned directly rather than through a
     * setter.
     */
    private SlidButton pushToggle;
    private SlidButton subscribeToggle;
    private Button deleteButton;

    /**
     * Set in onCreate and used for system services, the fragment manager and the folder-list
     * refresh in notifyResult.
     */
    private MailMainActivity mailActivity;
    /**
     * Recreated on each finish or delete, then filled in onCallbackResult with the path and the
     * flags that succeeded before it is handed to the activity.
     */
    private MailFolderBD folderBd;

    /**
     * EditText布局资源
     */
    private EditText newFolderEdit;
    /**
     * Visible only while the name field has text; tapping it clears the field.
     */
    private LinearLayout clearTextLayout;

    /**
     * Its popBackStack closes this screen on cancel, on an unchanged finish, and after a completed
     * save or delete.
     */
    private FragmentManager fragmentManager;

    /**
     * Used for toasts and the delete dialog. It is recreated per finish or delete, so a toast
     * shown from a callback uses the widget of the latest action.
     */
    private Widget widget;
    /**
     * Progress indicator shown by showLoading and hidden by dismissLoading and onDestroy.
     */
    private Widget loadingWidget;

    /**
     *  数据参数
     */
    private String folderPathStr;
    /**
     * Path of the edited folder, taken from the arguments. It stays empty in new-folder mode, so
     * the created folder has no parent.
     */
    private String folderPath = "";
    /**
     * String flags where "1" means on; they are rewritten from the toggles when a change is sent.
     */
    private String pushFlag, subscribeFlag;
    private String favourite;
    private String serverType;
    private String mailProtocol;
    /**
     * Starting push and subscribe states; the finish click sends a request only for a toggle that
     * differs from these.
     */
    private boolean pushEnabled;
    private boolean subscribed;
    /**
     * Taken from the "isSystem" argument; a system folder is never deletable here.
     */
    private boolean isSystemFolder;


    /**
     *  标识符
     * 是否添加了新的文件夹。
     */
    private boolean hasNewFolder = false;
    /**
     * Set when a subscribe or push request was sent. If neither this nor hasNewFolder is set,
     * finish simply closes the screen.
     */
    private boolean folderChanged = false;
    /**
     * Selects the delete branch of notifyResult. The delete dialog's positive button sets it, and
     * each finish click resets it.
     */
    private boolean deleting = false;
    /**
     * 用作判断：新建完成文件夹的同步，与推送设置的同步。
     */
    private boolean newFolderFlag = true;
    /**
     * These two flags are true when no push or subscribe reply is outstanding. Each is cleared
     * just before its request is sent and set again at the top of its callback case.
     */
    private boolean pushPending = true;
    private boolean subscribePending = true;
    /**
     * Cleared by any validation failure or failed reply. While it is false, notifyResult leaves
     * the screen open so the user can correct the input and retry.
     */
    private boolean saveSuccess = true;
    private boolean isNewFolder = false;
    /**
     * Blocks a second finish while one is in progress; every failure path clears it so finish can
     * be retried.
     */
    private boolean saveClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Activity references are taken here because onCreateView and the listeners depend on
        // them, and loadingWidget must exist before any dismissLoading call.
        mailActivity = (MailMainActivity)getActivity();
        fragmentManager = mailActivity.getFragmentManager();
        loadingWidget = new Widget(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.folder_edit, container, false);
        // On tablets in portrait the panel is narrowed to two thirds of the screen width. The
        // integer division runs first, so a width of 1000 gives 1000 / 3 * 2 = 666.
        if(!MailMainActivity.isPhone() && !MailMainActivity.isLandscapeMode()){
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootView.getLayoutParams();
            params.width = MailMainActivity.getSCREEN_WIDTH() / 3 * 2;
            rootView.setLayoutParams(params);
        }
        // bindViews must run first, since initViews and its helpers use the bound views.
        bindViews();
        initViews();
        // A null click listener still makes the root clickable, so taps on empty areas are
        // consumed instead of reaching the views underneath.
        rootView.setOnClickListener(null);
        return rootView;
    }

    /**
     *  获取布局中的控件元素
     */
    private void bindViews(){
        titleView = (TextView) rootView.findViewById(R.id.new_ralation_title);
        finishButton = (LinearLayout) rootView.findViewById(R.id.new_relation_finish);
        cancelButton = (LinearLayout) rootView.findViewById(R.id.new_relation_cancel);
        folderNameView = (TextView) rootView.findViewById(R.id.folderedit_folder_name_tv);
        pushToggle = (SlidButton) rootView.findViewById(R.id.push_toggle);
        subscribeToggle = (SlidButton) rootView.findViewById(R.id.subcribe_toggle);
        newFolderEdit = (EditText) rootView.findViewById(R.id.new_childfolder_et);
        deleteButton = (Button) rootView.findViewById(R.id.deletefolder);
        clearTextLayout = (LinearLayout) rootView.findViewById(R.id.text_cancel);
        pushParent = (LinearLayout) rootView.findViewById(R.id.push_parent);
        subscribeParent = (LinearLayout) rootView.findViewById(R.id.subcribe_parent);
        newFolderParent = (LinearLayout) rootView.findViewById(R.id.newfolder_parent);
        overlapView = rootView.findViewById(R.id.overlap);
    }

    private LinearLayout pushParent;
    private LinearLayout subscribeParent;
    private LinearLayout newFolderParent;

    private void initViews(){
        L.logWithTag(Log.DEBUG,logTag,"FolderEdit -> initViews start");
        // These three loads come before the mode setup: canDeleteFolder reads folderPathStr,
        // canAddChildFolder reads serverType, and loadFolderArguments checks mailProtocol.
        loadFolderPaths();
        loadServerType();
        loadMailProtocol();
        // Arguments mean an existing folder is being edited; without them the screen creates a new
        // top-level folder.
        if (getArguments() != null){
            loadFolderArguments();
        }else{
            initNewFolderMode();
        }
        titleView.setText(getResources().getString(R.string.edit));
        setListeners();
        L.logWithTag(Log.DEBUG,logTag,"FolderEdit -> initViews end");
    }

    private void loadFolderArguments(){
        L.logWithTag(Log.DEBUG,logTag,"FolderEdit -> folderClickComming start");
        Bundle bundle = getArguments();
        // The "pushFlag" and "isSystem" values are dereferenced with equals, so the bundle must
        // carry both; only "1" counts as true.
        favourite = bundle.getString("favourite");
        pushFlag = bundle.getString("pushFlag");
        subscribeFlag = bundle.getString("subscribeFlag");
        pushEnabled = (bundle.getString("pushFlag").equals("1"))?true:false;
        isSystemFolder = (bundle.getString("isSystem").equals("1"))?true:false;
        folderPath = bundle.getString("folderPath");
        String folderName = MailUtil.getInstance().getFolderDisplayName(mailActivity,folderPath);
        // When the protocol is "0" or the path matches a system folder, the subscribe row is
        // hidden and the folder is treated as subscribed. As a result, finish never sends a
        // subscribe change for it.
        if("0".equals(mailProtocol)||isSystemFolderPath(folderPath)){
            subscribeParent.setVisibility(View.GONE);
            subscribeFlag = "1";
        }
        /**
         * 推送和订阅的Toggle状态设定
         */
        updateToggleStates();
        folderNameView.setText(folderName);
        // The subscribe listener is registered only in edit mode, where the subscribe row exists.
        subscribeToggle.setOnChangedListener(toggleListener);
        L.logWithTag(Log.DEBUG,logTag,"FolderEdit -> folderClickComming end");
    }
    /**
     * 根据订阅状态和文件夹类型设置开关及按钮的状态
     */
    private void updateToggleStates(){
        // An unsubscribed folder cannot push, and its delete button and child-folder row are
        // hidden.
        if(subscribeFlag.equals("0")){
            subscribed = false;
            subscribeToggle.checked = false;
            pushToggle.setEnabled(false);
            deleteButton.setVisibility(View.GONE);
            newFolderParent.setVisibility(View.GONE);
        }else{
            // Inbox push is shown on and locked, and draft and sent push is shown off and locked;
            // other folders follow pushFlag.
            if(folderPath.equals(MailMainFragment.getInboxPath())){
                pushToggle.checked = true;
                pushToggle.setEnabled(false);
            }else if(isSpecialFolder(folderPath)){
                pushToggle.checked = false;
                pushToggle.setEnabled(false);
            }else{
                /**
                 * 普通文件夹的推送设置
                 */
                pushToggle.checked = (pushFlag.equals("1"))?true:false;
            }
            subscribed = true;
            subscribeToggle.checked = true;
            // Rows are only hidden here, never shown; toggleListener shows them again when
            // subscribe is switched back on and the rules allow it.
            if(!canAddChildFolder()){
                newFolderParent.setVisibility(View.GONE);
            }
            if(!canDeleteFolder()){
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isSpecialFolder(String path){
        // Only an exact, case-sensitive match with the draft or sent path counts.
        boolean isSpecial = false;
        if(path.equals(MailMainFragment.getDraftPath()) || path.equals(MailMainFragment.getSentPath())){
            isSpecial = true;
        }
        return isSpecial;
    }

    private void initNewFolderMode(){
        L.logWithTag(Log.DEBUG,logTag,"FolderEdit -> newFolderComming start");
        // Only the name field stays usable; the name label and the push, subscribe and delete rows
        // are removed.
        folderNameView.setVisibility(View.INVISIBLE);
        pushParent.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        subscribeParent.setVisibility(View.GONE);
        newFolderEdit.setVisibility(View.VISIBLE);
        newFolderEdit.setHint(R.string.input_newfolder_name);
        isNewFolder = true;
        newFolderEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)mailActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is requested only when the name field is not already the active input
        // target.
        if(!imm.isActive(newFolderEdit)){
            imm.showSoftInput(mailActivity.getCurrentFocus(), 0);
        }
        L.logWithTag(Log.DEBUG,logTag,"FolderEdit -> newFolderComming end");
    }

    /**
     * 订阅开关变化时更新推送开关及相关按钮
     */
    private SlidButton.OnChangedListener toggleListener = new SlidButton.OnChangedListener() {
        @Override
        public void onChanged(boolean checkState) {
            // Turning subscribe off unchecks and locks push and hides the delete and child-folder
            // rows. Turning it on unlocks push without checking it, and shows each row only if its
            // rule allows.
            L.logTagged(logTag, "FolderEdit -> mOnClick checkState:"+checkState);
            if(!checkState){
                pushToggle.setEnabled(false);
                pushToggle.checked = false;
                deleteButton.setVisibility(View.GONE);
                newFolderParent.setVisibility(View.GONE);
            }else{
                pushToggle.setEnabled(true);
                if(canDeleteFolder()){
                    deleteButton.setVisibility(View.VISIBLE);
                }
                if(canAddChildFolder()){
                    newFolderParent.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     *  初始化监听函数
     */
    private void setListeners(){
        cancelButton.setOnClickListener(clickListener);
        finishButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        newFolderEdit.addTextChangedListener(textWatcher);
        clearTextLayout.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every click first hides the soft keyboard if some view has focus.
            InputMethodManager imm = (InputMethodManager)mailActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm.isActive() && mailActivity.getCurrentFocus()!=null){
                imm.hideSoftInputFromWindow(mailActivity.getCurrentFocus().getWindowToken(),0);
            }
            switch (v.getId()) {
            //取消按钮
            case R.id.new_relation_cancel:
                dismissLoading();
                L.logTagged(logTag, "FolderEdit -> click the back button.");
                fragmentManager.popBackStack();
                break;
            //完成按钮
            case R.id.new_relation_finish:
                L.logTagged(logTag, "FolderEdit -> clickFinish saveClicked:"+saveClicked);
                onFinishClicked();
                break;
            case R.id.text_cancel:
                L.logTagged(logTag, "FolderEdit -> click the clean content img button.");
                // Clearing the text fires the text watcher, which hides this clear button.
                newFolderEdit.setText("");
                break;
            case R.id.deletefolder:
                L.logTagged(logTag, "FolderEdit -> click the delete folder button.");
                confirmDeleteFolder();
                break;
            default:
                break;
            }

        }
    };

    /**
     * Resets the per-attempt flags, sends only the requests whose values changed, and leaves
     * closing the screen to the callbacks. Example: a subscribed normal folder with push switched
     * on and child name "A" clears pushPending and newFolderFlag. The push reply then waits
     * because newFolderFlag is false, and the create reply, finding both pending flags true, calls
     * notifyResult.
     */
    private void onFinishClicked(){
        L.logWithTag(Log.DEBUG,logTag,"FolderEditFragment -> clickFinish start");
        // A repeated tap while a save is underway is only logged.
        if (saveClicked) {
            L.logTagged(logTag, "FolderEditFragment -> saveClicked");
        } else {
            saveClicked = true;
            folderChanged = false;
            hasNewFolder = false;
            deleting = false;
            saveSuccess = true;
            newFolderFlag = true;
            pushPending = true;
            subscribePending = true;
            folderBd = new MailFolderBD();
            widget = new Widget(mailActivity.getApplication());
            L.infoWithTag(logTag, "FolderEdit -> clickFinish isNewFolder:"+isNewFolder);
            // New-folder mode creates at the top level, since there is no parent path.
            if(isNewFolder){
                hasNewFolder = true;
                newFolderFlag = false;
                createChildFolder(newFolderEdit.getText().toString(),false);
            }else{
                // A subscribe request goes out only if the toggle differs from its starting state.
                if(subscribeToggle.checked != subscribed){
                    L.infoWithTag(logTag, "FolderEdit -> clickFinish save subscribeFlag");
                    folderChanged = true;
                    subscribePending = false;
                    subscribeFlag = (subscribeToggle.checked?"1":"0");
                    MailBSImpl.getInstance().subscribeFolder(folderPath, subscribeFlag, this,
                            1000);
                    showLoading();
                }
                // Push and child-folder changes are sent only while subscribe is on, so after
                // unsubscribing neither is applied.
                if(subscribeToggle.checked){
                    L.infoWithTag(logTag, "FolderEdit -> clickFinish subscribeFlag is true");
                    if(pushToggle.checked != pushEnabled){
                        L.infoWithTag(logTag, "FolderEdit -> clickFinish save pushFlag");
                        folderChanged = true;
                        pushPending = false;
                        pushFlag = (pushToggle.checked?"1":"0");
                        MailBSImpl.getInstance().pushFolder(folderPath, pushFlag, this,
                                1001);
                        showLoading();
                    }
                    // Any non-empty text creates a child under the current folder. hasNewFolder is
                    // set before validation, so a rejected name keeps the screen open.
                    if(newFolderEdit.getText().toString().length()>0){
                        L.infoWithTag(logTag, "FolderEdit -> clickFinish save newFolder");
                        hasNewFolder = true;
                        newFolderFlag = false;
                        createChildFolder(newFolderEdit.getText().toString(),true);
                    }
                }
            }
            // Nothing was sent, so the screen closes right away.
            if (!hasNewFolder && !folderChanged) {
                L.infoWithTag(logTag, "FolderEdit -> clickFinish folderInfo has not changed");
                dismissLoading();
                fragmentManager.popBackStack();
            }
            L.logWithTag(Log.DEBUG,logTag,"FolderEditFragment -> clickFinish end");
        }

    }


    private void dismissLoading(){
        loadingWidget.hideMessage();
        overlapView.setVisibility(View.GONE);
    }

    private void showLoading(){
        // The overlay gets a null listener so that it is clickable and absorbs taps while the
        // indicator shows.
        loadingWidget.showMessage(pushToggle,2);
        overlapView.setOnClickListener(null);
        overlapView.setVisibility(View.VISIBLE);
    }

    /**
     * 提示是否要删除该文件夹。
     */
    private void confirmDeleteFolder(){
        // A fresh dialog widget is built for each request. The positive button sends the delete as
        // op code 1004 and disables the delete button until the reply re-enables it.
        widget = new Widget(mailActivity);
        widget.buildButtonDialog(null, getResources().getString(R.string.delete_folder_clew),
                getResources().getString(R.string.cancel), null, getResources().getString(R.string.affirm));
        widget.setOnButtonClickedListener(new OnButtonClickedListener() {
            @Override
            public void onButtonClicked(int bId) {
                L.logTagged(logTag, "FolderEdit -> clickDelete bId:"+bId+", folderPath:"+folderPath);
                if (bId == Dialog.BUTTON_POSITIVE) {
                    deleting = true;
                    folderBd = new MailFolderBD();
                    MailBSImpl.getInstance().deleteFolder(folderPath, FolderEditFragment.this,
                            1004);
                    deleteButton.setEnabled(false);
                    loadingWidget.showMessage(pushToggle, 2);
                }
                if (bId == Dialog.BUTTON_NEGATIVE) {
                    deleting = false;
                }
            }
        });
        widget.showButtonDialog();
    }

    private void createChildFolder(String folderName,boolean hasParent){
        L.logTagged(logTag, "FolderEditFragment -> create new child folder");
        // For a child, the full path is built as folderPath, separator, name; for example, "Work"
        // and "A" give "Work/A" where the separator is "/".
        if (checkFolderName(folderName)) {
            if(hasParent){
                folderName = folderPath +File.separator+folderName;
            }
            // The duplicate check ignores case, so "work/a" clashes with an existing "Work/A". A
            // clash or an invalid name clears saveSuccess and saveClicked and sends nothing.
            if (isFolderPathExists(folderName)) {
                widget.showToast(getResources().getString(R.string.have_already_same_name), 1000);
                saveSuccess = false;
                saveClicked = false;
            } else {
                MailBSImpl.getInstance().newFolder(folderName, this,
                        1005);
                showLoading();
            }
        }else{
            saveSuccess = false;
            saveClicked = false;
        }
    }

    /**
     * 判断当前文件夹是否可以添加子文件夹。
     *
     * @return 已发送、草稿箱或路径达到五级时返回false
     */
    private boolean canAddChildFolder() {
        // Draft and sent never get children. Otherwise the depth is the number of separator-split
        // parts, and five or more parts, e.g. "A/B/C/D/E", forbids another level. A backslash
        // separator is escaped because split takes a regex. With serverType "1", trash and inbox
        // also forbid children.
        char separtor = File.separatorChar;
        if (folderPath.equals(MailMainFragment.getSentPath())||folderPath.equals(MailMainFragment.getDraftPath())) {
            return false;
        }
        String tempStatus  = (separtor == '\\')?"\\\\":File.separator;
        String[] folderLevels = folderPath.split(tempStatus);
        if(folderLevels.length >=5){
            return false;
        }else{
            if (serverType.equals("1")) {
                if (folderPath.equals(MailMainFragment.getTrashPath()) || folderPath.equals(MailMainFragment.getInboxPath())) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * 是否可以删除文件夹（非系统文件夹且没有子文件夹）
     */
    private boolean canDeleteFolder() {
        // A non-system folder is deletable only if no listed path starts with it plus a separator.
        // With folderPathStr "&Work&Work/A&", folder "Work" finds "&Work/" and is kept; the
        // leading "&" stops "MyWork/" from matching "Work".
        if (!isSystemFolder) {
            if (!folderPathStr.contains("&" + folderPath+File.separator)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean checkFolderName(String name) {
        boolean isVaild = false;
        // The checks run on a trimmed copy and reject, each with its own toast: an empty name; a
        // backslash, & or /, which serve as path separators and as the folderPathStr delimiter;
        // and a name equal to a system folder path, ignoring case.
        name = name.trim();
        if (name.length() <= 0) {
            widget.showToast(getResources().getString(R.string.folder_name_cannot_null), 1000);
        } else if (name.contains("\\")|| name.contains("&")|| name.contains("/")) {
            widget
            .showToast(
                    getResources().getString(R.string.folder_name_cannot_container_message)+"\\ & /",
                    1000);
        } else if (isSystemFolderPath(name)) {
            widget.showToast(
                    (getResources().getString(R.string.folder_name_cannot_repeatwith_systemfolder_name)),
                    1000);
        } else {
            isVaild = true;
        }
        return isVaild;
    }

    private void loadFolderPaths() {
        L.logWithTag(Log.DEBUG,logTag,"FolderEdit -> getFolderPathStr start");
        // The favourite list is used when present, otherwise the full folder list.
        ArrayList<BasicBD> folderList = MailMainActivity.getFavFolderList();
        if(folderList == null){
            folderList = MailMainActivity.getFolderList();
        }
        if (folderList == null) {
            folderPathStr = "";
        } else {
            // Paths are joined with "&" and wrapped, so "Inbox" and "Work" give "&Inbox&Work&".
            // Each path is then bounded by "&" on both sides for the substring test in
            // canDeleteFolder. Non-folder entries are skipped.
            StringBuilder folderPathBuilder = new StringBuilder();
            for (BasicBD bd : folderList) {
                if (bd instanceof MailFolderBD) {
                    folderPathBuilder.append(((MailFolderBD)bd).getFolderPath()+"&");
                }
            }
            folderPathStr = "&" + folderPathBuilder.toString();
            L.logWithTag(Log.DEBUG,logTag,"FolderEdit -> getFolderPathStr end");
        }
    }
    /**
     * 判断文件夹路径是否存在,不区分大小写
     */
    private boolean isFolderPathExists(String path) {
        // Uses the same list choice as loadFolderPaths. Both sides are lower-cased with Locale.US,
        // so the match ignores case regardless of the device locale.
        ArrayList<BasicBD> folderList = MailMainActivity.getFavFolderList();
        if(folderList == null){
            folderList = MailMainActivity.getFolderList();
        }
        if (folderList != null) {
            for (BasicBD bd : folderList) {
                if (bd instanceof MailFolderBD) {
                    if (((MailFolderBD)bd).getFolderPath().toLowerCase(Locale.US).equals(path.toLowerCase(Locale.US))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 文件夹名字是否于系统文件夹名字一致
     */
    private boolean isSystemFolderPath(String path) {
        // Works like isFolderPathExists, but only entries whose isSystem is "1" count.
        // checkFolderName passes a bare name, so a top-level name that equals a system folder is
        // rejected.
        ArrayList<BasicBD> folderList = MailMainActivity.getFavFolderList();
        if(folderList == null){
            folderList = MailMainActivity.getFolderList();
        }
        if (folderList != null) {
            for (BasicBD bd : folderList) {
                if (bd instanceof MailFolderBD) {
                    if ("1".equals(((MailFolderBD)bd).getIsSystem())&&((MailFolderBD)bd).getFolderPath().toLowerCase(Locale.US).equals(path.toLowerCase(Locale.US))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 文件夹名称最多16个字符，超出部分删除
            String editStart = s.toString();  
            // count is how many characters were just inserted at start. One extra typed character
            // is removed. For a paste, if the old length (length minus count) was already 16 or
            // more, the whole paste is removed; otherwise only its tail beyond 16 goes. Example:
            // old length 10, paste 10 at start 10, length 20: delete from 16 - 10 + 10 = 16 to 20.
            // The delete re-enters this method at length 16, which only updates the clear button.
            if(editStart.length()>16){  
                if(count == 1){  
                    newFolderEdit.getText().delete(start, start + 1);  
                }else if(count > 1){  
                    if(editStart.length()-count >= 16){  
                        newFolderEdit.getText().delete(start, start + count);  
                    }else{  
                        newFolderEdit.getText().delete(16-(editStart.length()-count) + start, start + count);  
                    }  
                }  
            }  
            // The clear button shows only while there is text.
            if(s.length()>0){
                clearTextLayout.setVisibility(View.VISIBLE);
            }else {
                clearTextLayout.setVisibility(View.INVISIBLE);
            }
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void loadServerType(){
        // Read once at setup; "1" adds the inbox and trash limits in canAddChildFolder.
        serverType = SettingsBSImpl.getInstance().getMailServerSettings().getServerType();
        L.infoWithTag(logTag, "FolderEdit -> serverType:"+serverType);
    }

    private void loadMailProtocol(){
        // Read once at setup; "0" hides the subscribe row in loadFolderArguments.
        mailProtocol = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();
        L.infoWithTag(logTag, "FolderEdit -> mailProtocol:"+mailProtocol);
    }

    /**
     * 对应操作成功后置为false，用于通知mailActivity更新文件夹。
     */
    private boolean notifyDelete = true;
    /**
     * Only onCallbackResult changes these flags, and a later failure sets the flag back to true.
     */
    private boolean notifyNew = true;
    private boolean notifySubscribe = true;
    private boolean notifyPush = true;
    /**
     * Called once the outstanding replies are in. After a delete it refreshes the activity with
     * "del" and closes. Otherwise, if nothing failed, it announces a created folder with "new", or
     * a successful subscribe or push change with "update", and then closes. When a save failed it
     * does nothing, and the screen stays open.
     */
    private void notifyResult(MailFolderBD folderBD) {
        if (deleting) {
            if (!notifyDelete) {
                mailActivity.updateFolder("del", folderBD, new ArrayList());
            }
            dismissLoading();
            fragmentManager.popBackStack();
        } else {
            if (saveSuccess) {
                if (hasNewFolder && !notifyNew) {
                    mailActivity.updateFolder("new", new MailFolderBD(), new ArrayList());
                    dismissLoading();
                    fragmentManager.popBackStack();
                } else {
                    if (folderChanged && (!notifyPush || !notifySubscribe)) {
                        mailActivity.updateFolder("update", folderBD, new ArrayList());
                    }
                    // Closing is posted to this thread's message queue, so it runs after the
                    // current callback returns.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            fragmentManager.popBackStack();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onCallbackResult(int opCode, int opResult,
            BasicBD basicBD) {
        // Runs on the fragment's Handler thread. Every reply hides the loading overlay and stamps
        // the edited path on folderBd.
        super.onCallbackResult(opCode, opResult, basicBD);
        folderBd.setFolderPath(folderPath);
        dismissLoading();
        switch (opCode) {
        case 1000://订阅文件夹回调
            subscribePending = true;
            L.infoWithTag(logTag,"FolderEdit -> subscribe ErrorCode:" + basicBD.getErrorCode());
            if(basicBD.getErrorCode().equals("0")){
                notifySubscribe = false;
                folderBd.setSubscribeFlag(subscribeFlag);
            }else{
                saveSuccess = false;
                saveClicked = false;
                notifySubscribe = true;
                widget.showToastResource(R.string.folder_save_failed, 1000);
            }
            // Notifies only if the push reply is also in and no create is outstanding; otherwise
            // that later reply notifies.
            if(pushPending&&newFolderFlag){
                notifyResult(folderBd);
            }
            break;
        case 1001://设置推送文件夹回调
            pushPending = true;
            L.infoWithTag(logTag,"FolderEdit -> push ErrorCode:" +  basicBD.getErrorCode());
            if(basicBD.getErrorCode().equals("0")){
                notifyPush = false;
                folderBd.setPushFlag(pushFlag);
            }else{
                saveSuccess = false;
                saveClicked = false;
                notifyPush = true;
                widget.showToastResource(R.string.folder_save_failed, 1000);
            }
            // Mirrors the subscribe case: it waits for any outstanding subscribe or create reply.
            if(subscribePending&&newFolderFlag){
                notifyResult(folderBd);
            }
            break;
        case 1004://删除当前选中的文件夹
            L.infoWithTag(logTag,"FolderEdit -> del ErrorCode:" + basicBD.getErrorCode());
            deleteButton.setEnabled(true);
            if (basicBD.getErrorCode().equals("0")) {
                folderBd.setFavourite(favourite);
                notifyDelete = false;
                notifyResult(folderBd);
            } else {
                // Error code "12001" gets the system-folder message; any other failure gets the
                // generic one.
                if ("12001".equals(basicBD.getErrorCode())) {
                    widget.showToastResource(R.string.del_sys_folder_failed, 1000);
                } else {
                    widget.showToastResource(R.string.del_folder_failed, 1000);
                }
                saveSuccess = false;
                saveClicked = false;
                notifyDelete = true;
            }
            break;
        case 1005://创建一个新的文件
            newFolderFlag = true;
            L.infoWithTag(logTag,"FolderEdit -> new ErrorCode:" +  basicBD.getErrorCode());
            if(!basicBD.getErrorCode().equals("0")){
                saveSuccess = false;
                saveClicked = false;
                notifyNew = true;
                widget.showToastResource(R.string.folder_to_create_a_failure, 1000);
            }else{
                notifyNew = false;
                // On success it still waits if a subscribe or push reply is outstanding.
                if(subscribePending && pushPending){
                    notifyResult(new MailFolderBD());
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the progress message and the overlay even if the screen closes mid-request; the
        // superclass call has already dropped any queued replies.
        if(loadingWidget!=null){
            loadingWidget.hideMessage();
        }
        overlapView.setVisibility(View.GONE);
    }

    /**
     * 保存未失败时返回加载提示控件，否则返回null
     */
    public Widget getLoadingWidget(){
        // Callers get the loading widget only while no save has failed.
        return saveSuccess?loadingWidget:null;
    }
}
