/*
 * Hosts a photo-folder fragment for picking images and returns the picked paths to the caller. The
 * selection is held in a static list, exposed through initScreenInfo and replaced through
 * setSelectedPaths or onPhotosChanged, which also updates the finish button label. onCreate
 * empties the list on each launch. The finish button returns the list unless, together with
 * existing attachments, it exceeds 32 items.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.PhotoFolderFragment;

import java.util.ArrayList;

/**
 * 描述：文件夹列表
 *
 */
public class MainPhotoActivity extends SuperActivity implements View.OnClickListener {

    /**
     * Attachments the caller already has, read from existAttachments (0 if absent).
     */
    private int existAttachmentCount;
    /**
     * Static, so it is shared by every instance and outlives the activity.
     */
    private static ArrayList<String> selectedPaths = new ArrayList<>();

    /**
     * 已选个数提示
     */
    private String selectedHint;

    /**
     * 底部完成按钮
     */
    private Button finishButton = null;
    private PhotoFolderFragment photoFolderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.logWithTag(3, "UI_MAIL_WR", "MainPhotoActivity -> onCreate TASK_ID:" + this.getTaskId());
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            setContentView(R.layout.mainphoto);
            /**清除选取数据**/
            selectedPaths.clear();
            existAttachmentCount = intent.getIntExtra("existAttachments", 0);
            selectedHint = getResources().getString(R.string.hasselect);
            // Only finds the finish button and registers the click listener. It must run before
            // onPhotosChanged sets the button text.
            showProtocolChangedDialog();
            initAppNames();
        }
    }

    /**
     * 描述：初始化完成按钮
     */
    private void showProtocolChangedDialog() {
        finishButton = (Button) findViewById(R.id.btnfinish);
        finishButton.setOnClickListener(this);
    }

    /**
     * 描述：初始化相册列表
     */
    private void initAppNames() {
        photoFolderFragment = new PhotoFolderFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the fragment to the container with id main.
        fragmentTransaction.add(R.id.main, photoFolderFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        if (v == finishButton) {
            L.logTagged("UI_MAIL_WR", "MainPhotoActivity -> click finish button");
            if (selectedPaths != null) {
                // For example, 31 existing attachments plus 2 picked exceed 32, so a toast is
                // shown and the screen stays open.
                if (existAttachmentCount + selectedPaths.size() > 32) {
                    Toast.makeText(this, getResources().getString(R.string.size_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The result carries isFileManager set to false and the paths under picPathList.
                bundle.putBoolean("isFileManager", false);
                bundle.putStringArrayList("picPathList", selectedPaths);
                intent.putExtras(bundle);
                this.setResult(RESULT_OK, intent);//返回码
            }
            MainPhotoActivity.this.finish();
        }
    }

    /**
     * @param selectedPaths 已选path
     */
    public void onPhotosChanged(ArrayList<String> selectedPaths) {
        // Replaces the static list with the given one, then shows its size on the button, for
        // example hasselect(2).
        setSelectedPaths(selectedPaths);
        int selectedCount = selectedPaths.size();
        if (selectedCount > 0) {
            finishButton.setText(selectedHint + "(" + selectedCount + ")");
        } else {
            finishButton.setText(selectedHint);
        }
    }

    /**
     * Returns the live static list itself rather than a copy.
     */
    public static ArrayList<String> initScreenInfo() {
        return selectedPaths;
    }

    public static void setSelectedPaths(ArrayList<String> selectedPaths) {
        MainPhotoActivity.selectedPaths = selectedPaths;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
