/*
 * Lets the user browse a directory tree that starts at the path given in the launching intent,
 * tick files (but not folders), and return their paths to the caller. Each navigation step updates
 * currentPath and starts a DataAsyncTask. That task lists and sorts the directory off the UI
 * thread and stores the result in the shared files field. Back on the UI thread, it hides the SDK
 * folder, re-marks files chosen earlier, rebinds MyAdapter and rewrites the title. Selections
 * build up in selectedPaths across folders, and the bottom button returns them unless the total
 * with existing attachments exceeds 32.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.sdk.fsm.SvnFile;
import com.huawei.anyoffice.mail.utils.FileSizeSwitch;
import com.huawei.anyoffice.mail.utils.PinYinUtil;
import com.huawei.anyoffice.sdk.fsm.SvnFileTool;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileManageActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * tag
     */
    private String tag = "FileManageActivity";

    /**
     * Name of the folder most recently entered or returned to; it is passed to DataAsyncTask so
     * updateTitle can extend or trim the title.
     */
    private String currentName = null;

    /**
     * Entries of the directory being shown, folders first. Each DataAsyncTask reassigns it, and
     * MyAdapter shares it by reference, so item clicks index into the same list the rows were
     * built from. It is null when the directory is empty or cannot be listed.
     */
    private List<SvnFile> files = new ArrayList<>();

    /**
     * Created on the first completed load and reused afterwards through setData.
     */
    private MyAdapter adapter = null;

    /**
     * Directory currently listed. It grows by "/name" when a folder is opened and is cut back at
     * the last "/" when going up.
     */
    private String currentPath = "";

    /**
     * Starting directory taken from the intent. When currentPath equals it, back and cancel close
     * the activity instead of going up, and the title shows the selectFolder string.
     */
    private String rootPath = null;

    /**
     * ListView
     */
    private ListView fileListView;

    /**
     * top icon
     */
    private ImageView addFolderView = null;

    /**
     * title view
     */
    private TextView titleView = null;

    /**
     * 所选文件的path
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();

    /**
     * 选中的文件数
     */
    private int selectedCount = 0;

    /**
     * 已选个数提示
     */
    private String selectedHint;

    /**
     * 底部完成按钮
     */
    private Button finishButton = null;

    /**
     * 取消完成，标题同按钮字体
     */
    private TextView finishTextView = null;

    /**
     * 返回键
     */
    private LinearLayout cancelLayout = null;

    /**
     * 完成键
     */
    private RelativeLayout finishLayout = null;
    /**
     * Shared by both sorts in getFileList.
     */
    private Comparator<Object> comparator = new ComparatorImplementation();

    /**
     * 描述：文件排序
     */
    private static class ComparatorImplementation implements Serializable, Comparator<Object> {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Object obj, Object obj1) {
            // Both arguments must be SvnFile, or the cast throws ClassCastException. Names are
            // transliterated to pinyin and upper-cased with Locale.US before comparing, so letter
            // case in the transliterated names does not affect the order.
            SvnFile left = (SvnFile) obj;
            SvnFile right = (SvnFile) obj1;
            String leftName = PinYinUtil.getInstance().toPinyin(left.getName()).toUpperCase(Locale.US);
            String rightName = PinYinUtil.getInstance().toPinyin(right.getName()).toUpperCase(Locale.US);
            return leftName.compareTo(rightName);
        }
    }

    /**
     * 描述：listview adapter
     */
    class MyAdapter extends BaseAdapter {

        /**
         * 数据
         */
        private List<SvnFile> data = null;

        /**
         * inflater
         */
        private LayoutInflater inflater = null;

        /**
         * MyAdapter
         *
         * @param context context
         * @param data    data
         */
        public MyAdapter(Context context, List<SvnFile> data) {
            // Keeps the caller's list by reference, so later changes to that list appear on the
            // next notifyDataSetChanged.
            this.data = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list, as produced for an empty or unreadable directory, shows as zero rows.
            return (data == null) ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            SvnFile file = data.get(position);
            String path = file.getOrigPath();
            // Whether the row is a folder is decided from the real file at getOrigPath, separately
            // from the SvnFile.isDirectory check used in getFileList.
            boolean isDir = (new File(path)).isDirectory();
            // Rows are recycled: a view is inflated and its children cached in a ViewHolder only
            // when no convertView is supplied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_file_list_item, null);
                holder = new ViewHolder();

                holder.moreView = (ImageView) convertView.findViewById(R.id.list_item_more);
                holder.iconView = (ImageView) convertView.findViewById(R.id.list_item_file_img);
                holder.nameView = (TextView) convertView.findViewById(R.id.file_name);
                holder.sizeView = (TextView) convertView.findViewById(R.id.list_item_size);
                holder.dateView = (TextView) convertView.findViewById(R.id.list_item_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 文件夹
            if (isDir) {
                // countItems writes fileCount and folderCount as a side effect, so they must be
                // read right after this call, before another row is bound.
                countItems(path);
                holder.dateView.setVisibility(View.INVISIBLE);
                holder.moreView.setImageResource(R.drawable.file_manager_detail);
                // For a folder holding 3 files and 2 subfolders this builds item_files + "3" +
                // item_folders + "2" + ")".
                String size = getResources().getString(R.string.item_files) + fileCount + getResources().getString(R.string.item_folders)
                        + folderCount + ")";
                holder.sizeView.setText(size);
                holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.folder));
            } else {// 非文件夹
                // The path tag lets onFileClicked find this row's selection image with
                // findViewWithTag.
                holder.moreView.setTag(path);
                // The image follows the isChoose flag, which onLoadFinished restores from
                // selectedPaths after each reload.
                if (file.isChoose()) {
                    holder.moreView.setImageResource(R.drawable.picture_selected);
                } else {
                    holder.moreView.setImageResource(R.drawable.picture_unselected);
                }
                holder.dateView.setVisibility(View.VISIBLE);
                long length = SvnFileTool.getFileLength(path);
                String size = FileSizeSwitch.getInstance().formatSize(length, false);
                holder.sizeView.setText(size);
                // A new formatter is made for each bound row; the date uses the device's default
                // locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                holder.dateView.setText(sdf.format(file.lastModified()));
                holder.iconView.setImageDrawable(getResources().getDrawable(getFileIcon(path)));

            }
            holder.nameView.setText(file.getName());
            return convertView;
        }

        /**
         * @param data data
         */
        public void setData(List<SvnFile> data) {
            // Only swaps the reference, so callers must call notifyDataSetChanged afterwards.
            this.data = data;
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView moreView;
        ImageView iconView;
        TextView nameView;
        TextView sizeView;
        TextView dateView;
    }

    /**
     * Number of attachments the caller already has, read from the existAttachments extra (0 if
     * absent). It counts toward the 32-item limit checked in onClick.
     */
    private int existAttachmentCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout, fields and the first load are set up only when an intent is present. The first
        // task passes an empty folder name, which onLoadFinished replaces with the selectFolder
        // string.
        Intent intent = getIntent();
        if (intent != null) {
            setContentView(R.layout.file_manage);
            initScreenInfo();
            new DataAsyncTask("", false).execute();
        }
    }

    /**
     * 描述：初始化界面
     */
    private void initScreenInfo() {
        L.logMethodStart();

        cancelLayout = (LinearLayout) findViewById(R.id.new_relation_cancel);
        cancelLayout.setOnClickListener(this);
        finishLayout = (RelativeLayout) findViewById(R.id.new_relation_finish);
        finishLayout.setOnClickListener(this);
        finishTextView = (TextView) findViewById(R.id.new_ralation_finish_tv);
        // finishLayout is labeled with the cancel string, and clicking it closes the activity
        // without setting a result.
        finishTextView.setText(getResources().getString(R.string.cancel));
        finishButton = (Button) findViewById(R.id.btnfinish);
        finishButton.setOnClickListener(this);
        Intent intent = getIntent();
        titleView = (TextView) findViewById(R.id.new_ralation_title);
        titleView.setText(getResources().getString(R.string.selectFolder));
        // Long nested titles are shortened in the middle, so the start and end of the path stay
        // visible.
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleView.setSingleLine(true);
        addFolderView = (ImageView) findViewById(R.id.add_folder);
        addFolderView.setOnClickListener(this);

        // The same path sets both the current and the root directory, so browsing starts here, and
        // pressing back at this level closes the screen.
        currentPath = intent.getStringExtra("filePath");
        existAttachmentCount = intent.getIntExtra("existAttachments", 0);
        rootPath = currentPath;
        fileListView = (ListView) findViewById(R.id.file_list);
        selectedHint = getResources().getString(R.string.hasselect);
        L.logMethodEnd();
    }

    /**
     * 描述：列举文件
     *
     * @param path path
     * @return list
     */
    private List<SvnFile> getFileList(String path) {
        // Runs on the background thread of DataAsyncTask.
        SvnFile folder = new SvnFile(path);
        long start = System.currentTimeMillis();
        SvnFile[] fileArray = folder.listFiles();

        // An empty or unreadable directory yields null rather than an empty list, and callers
        // treat null as no rows.
        if (fileArray == null || fileArray.length <= 0) {// 避免取不到fileArray时出现异常
            return null;
        }

        // Entries are split into two lists so that, after separate sorts, all folders come before
        // all files.
        List<SvnFile> folderList = new ArrayList<>();
        List<SvnFile> fileList = new ArrayList<>();
        int length = fileArray.length;
        for (int i = 0; i < length; i++) {
            SvnFile currentFile = fileArray[i];
            if (currentFile.isDirectory()) {
                folderList.add(currentFile);
            } else {
                fileList.add(currentFile);
            }
        }
        long sortStart = System.currentTimeMillis();
        // 将文件名按照拼音排序
        Collections.sort(folderList, comparator);
        Collections.sort(fileList, comparator);
        // folderList now holds the sorted folders followed by the sorted files; for example, one
        // folder and two files come back as [folder, file, file].
        folderList.addAll(fileList);

        long end = System.currentTimeMillis();
        // Logs the listing and sort durations in seconds.
        L.infoWithTag(tag, "getFileList Time " + ((end - start) / (float) 1000.0) + ", sortTime "
                + ((end - sortStart) / (float) 1000.0));

        return folderList;
    }

    /**
     * 描述：.txt, .doc, .xlsx, .ppt, .zip, .rar.
     *
     * @param path path
     * @return int
     */
    private int getFileIcon(String path) {
        // The extension is the text from the last dot, including the dot. With no dot, the whole
        // path is compared, never matches, and gives the default icon.
        String extension = path;
        if (path.contains(".")) {
            int startIndex = path.lastIndexOf(".");
            extension = path.substring(startIndex);
        }
        // Matching is exact and case-sensitive, so "report.TXT" or ".docx" get the default icon. A
        // dot only in a directory name, as in "/a.b/readme", yields ".b/readme" and also the
        // default.
        if (extension.equals(".txt")) {
            return R.drawable.file_manager_txt;
        } else if (extension.equals(".doc")) {
            return R.drawable.file_manager_doc;
        } else if (extension.equals(".xlsx")) {
            return R.drawable.file_manager_xls;
        } else if (extension.equals(".ppt")) {
            return R.drawable.file_manager_ppt;
        } else if (extension.equals(".zip") || extension.equals(".rar")) {
            return R.drawable.file_manager_zip;
        }
        return R.drawable.file_manager_default;
    }

    /**
     * Results of the last countItems call, read by getView for the folder row being bound.
     */
    private int folderCount;
    private int fileCount;

    /**
     * 描述：子目录内容统计
     *
     * @param path path
     */
    private void countItems(String path) {
        SvnFile folder = new SvnFile(path);
        // 先不显示sdk文件夹
        boolean isSandBox = path.endsWith("sandbox");

        L.infoWithTag(tag, "list() start");
        SvnFile[] fileArray = folder.listFiles();
        L.infoWithTag(tag, "list() end " + (fileArray == null ? 0 : fileArray.length));

        // The counters are reset before checking the listing, so an empty or unreadable folder
        // reports 0 files and 0 folders.
        fileCount = 0;
        folderCount = 0;

        if (fileArray != null && fileArray.length > 0) {
            int length = fileArray.length;
            for (int i = 0; i < length; i++) {
                // Each entry is checked through java.io.File on its path rather than through
                // SvnFile.
                File currentFile = new File(fileArray[i].getPath());
                if (currentFile.isDirectory()) {
                    // The name is compared case-insensitively; a non-directory with that name is
                    // still counted as a file.
                    if (isSandBox && currentFile.getName().toLowerCase(Locale.US).equals("anyofficesdk")) {
                        // 不显示anyofficesdk文件夹
                    } else {
                        folderCount++;
                    }
                } else {
                    fileCount++;
                }
            }
        }
    }

    /**
     * 描述：选择文件
     *
     * @param file file
     * @param view view
     */
    private void onFileClicked(SvnFile file, View view) {
        // currentName is set in both branches but only used when opening a folder.
        currentName = file.getName();
        if (file.isDirectory()) {
            // Enters the folder by appending "/name"; showProtocolChangedDialog reverses this by
            // cutting at the last "/".
            currentPath = currentPath + "/" + currentName;
            new DataAsyncTask(currentName, false).execute();
        } else {
            String path = file.getPath();
            // Finds the row's selection image by the path tag set in getView. If no image is
            // found, neither the flag nor selectedPaths changes, but the button text below is
            // still refreshed.
            ImageView selectImageView = (ImageView) view.findViewWithTag(file.getAbsolutePath());
            if (selectImageView != null) {
                // Each toggle updates the file's choose flag, selectedPaths and selectedCount
                // together, so the counter tracks the list size.
                if (file.isChoose()) {
                    file.setChoose(false);
                    selectedPaths.remove(path);
                    selectedCount--;
                    selectImageView.setImageResource(R.drawable.picture_unselected);
                } else {
                    file.setChoose(true);
                    selectedPaths.add(path);
                    selectedCount++;
                    selectImageView.setImageResource(R.drawable.picture_selected);
                }
            }
            // With three files chosen the button reads hasselect(3); at zero it shows just the
            // hint text.
            if (selectedCount > 0) {
                finishButton.setText(selectedHint + "(" + selectedCount + ")");
            } else {
                finishButton.setText(selectedHint);
            }
        }
    }

    /**
     * @param currentName currentName
     * @param backward    backward
     */
    private void updateTitle(String currentName, boolean backward) {

        String title = "";
        // Title rules: at the root, show the selectFolder string; one level down, show the folder
        // name; deeper, append "/name" when going forward or strip the last "/name" when going
        // back. For example, "Docs" becomes "Docs/Work" on opening Work and returns to "Docs" on
        // going back.
        if (rootPath.equals(currentPath)) {
            title = getResources().getString(R.string.selectFolder);
        } else {
            String oldTitleStr = titleView.getText().toString();
            // A title still equal to the root string means this is the first step below the root,
            // so the name replaces it instead of being appended.
            if (oldTitleStr.equals(getResources().getString(R.string.selectFolder))) {
                title = currentName;
            } else {
                if (backward) {
                    int startIndex = oldTitleStr.lastIndexOf(File.separator);
                    title = oldTitleStr.substring(0, startIndex);
                } else {
                    title = oldTitleStr + File.separator + currentName;
                }

            }
        }
        titleView.setText(title);
    }

    private void showProtocolChangedDialog() {
        // Goes up one level: for example, "/r/Docs/Work" becomes "/r/Docs" and currentName becomes
        // "Docs". The task is marked backward so the title is trimmed.
        currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
        currentName = currentPath.substring(currentPath.lastIndexOf("/") + 1);
        new DataAsyncTask(currentName, true).execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one level at a time until currentPath is the root, then closes without a
        // result; any exception is only logged.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (!currentPath.equals(rootPath)) {
                    showProtocolChangedDialog();
                } else {
                    FileManageActivity.this.finish();
                }
            } catch (Exception e) {
                L.logWithLevel(1, "FileManageActivity onKeyDown exception error.");
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The cancel layout behaves like the back key.
        if (view == cancelLayout) {
            if (!currentPath.equals(rootPath)) {
                showProtocolChangedDialog();
            } else {
                FileManageActivity.this.finish();
            }
        }

        // The top-right layout, labeled cancel, closes without setting a result.
        if (view == finishLayout) {
            FileManageActivity.this.finish();
        }

        if (view == finishButton) {

            if (selectedPaths != null) {
                // Existing attachments plus the new selection may total at most 32. For example,
                // 30 existing plus 3 selected shows the size_error toast and keeps the screen
                // open.
                if (existAttachmentCount + selectedPaths.size() > 32) {
                    Toast.makeText(this, getResources().getString(R.string.size_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Returns the chosen paths under FILE_PATH with flag 2; with nothing selected, an
                // empty list is still returned with RESULT_OK.
                Intent intent = new Intent();
                intent.putStringArrayListExtra("FILE_PATH", selectedPaths);
                intent.putExtra("flag", 2);
                this.setResult(RESULT_OK, intent);
            }
            FileManageActivity.this.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the files field, which is the same list MyAdapter displays.
        if (null != files) {
            SvnFile file = files.get(position);
            onFileClicked(file, view);
        }
    }

    /**
     * 描述：异步加载文件列表
     */
    private class DataAsyncTask extends AsyncTask<Void, SvnFile, List<SvnFile>> {

        /**
         * 对话框
         */
        Dialog progressDialog = new Dialog(FileManageActivity.this, R.style.StartAlretDialog);

        /**
         * True when going up a level, so updateTitle trims the title instead of extending it.
         */
        private boolean backward = false;

        /**
         * Folder name for the title; empty on the first load.
         */
        private String folderName = null;


        /**
         * DataAsyncTask
         *
         * @param folderName folderName
         * @param backward   backward
         */
        public DataAsyncTask(String folderName, boolean backward) {
            this.backward = backward;
            this.folderName = folderName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            L.infoWithTag("UI_MAIL_WR", "FileManageActivity -> asyncTask onPreExecute");
            // The loading dialog is shown before listing starts and dismissed at the end of
            // onLoadFinished.
            showProgress();
        }

        /**
         * 描述：显示等待框
         */
        private void showProgress() {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.hybrid_custom_progress_dialog, null, false);
            TextView message = (TextView) layout.findViewById(R.id.id_tv_loadingmsg);
            message.setText(getResources().getString(R.string.is_loading_data));
            progressDialog.setContentView(layout);
            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            progressDialog.show();
        }

        @Override
        protected List<SvnFile> doInBackground(Void... params) {
            // Runs off the UI thread.
            return loadFiles(params);
        }

        @Override
        protected void onPostExecute(List<SvnFile> files) {
            onLoadFinished(files);
        }

        protected List<SvnFile> loadFiles(Void... params) {
            L.logMethodStart();
            // Writes the outer files field directly from the background thread; onLoadFinished
            // then works on that same field.
            files = getFileList(currentPath);
            L.logMethodEnd();
            return files;
        }

        protected void onLoadFinished(List<SvnFile> files) {
            L.logMethodStart();

            // Filtering and selection restore run only when the listing is non-null.
            if (null != FileManageActivity.this.files) {
                // 取消sdk文件夹的显示
                if (currentPath.toLowerCase(Locale.US).endsWith("sandbox")) {
                    for (SvnFile file : FileManageActivity.this.files) {
                        if (file.getName().toLowerCase(Locale.US).equals("anyofficesdk")) {
                            FileManageActivity.this.files.remove(file);
                            break;
                        }
                    }
                }

                // 恢复已选文件的选中状态
                if (selectedPaths != null) {
                    // Selections made in other folders stay in selectedPaths, so files shown again
                    // are re-marked as chosen by matching their absolute path.
                    if (selectedPaths.size() > 0 && FileManageActivity.this.files.size() > 0) {
                        int count = FileManageActivity.this.files.size();

                        for (int i = 0; i < count; i++) {
                            SvnFile file = FileManageActivity.this.files.get(i);

                            if (selectedPaths.contains(file.getAbsolutePath())) {
                                file.setChoose(true);
                            }
                        }
                    }

                }
            }

            // The parameter and the outer field refer to the same list, so either branch binds the
            // newly loaded entries.
            if (adapter != null) {
                adapter.setData(files);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MyAdapter(FileManageActivity.this, FileManageActivity.this.files);
                fileListView.setAdapter(adapter);
            }
            // The listener is set after every load; setting it again just replaces it.
            fileListView.setOnItemClickListener(FileManageActivity.this);
            if (TextUtils.isEmpty(folderName)) {
                folderName = getResources().getString(R.string.selectFolder);
            }
            updateTitle(folderName, backward);

            progressDialog.dismiss();
            L.logMethodEnd();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
