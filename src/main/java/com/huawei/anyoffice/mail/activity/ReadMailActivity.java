/*
 * Hosts a single ReadMailFragment that shows one mail. It passes the fragment the folder name and
 * path, list position, mail detail and mail type copied from the launching intent. The fragment is
 * kept in a static field that is set in onCreate and cleared in onDestroy, so the static
 * initScreenInfo can hand it to other code. Back key presses go to the fragment's handleBackKey,
 * except while a folder-management overlay is showing; then every key is swallowed.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.fragment.FolderManageFragment;
import com.huawei.anyoffice.mail.fragment.ReadMailFragment;

public class ReadMailActivity extends MailSuperActivity
{
    private static ReadMailFragment currentFragment;
    
    private String logTag = "ReadMailActivity -> ";
    
    private MailListItemBD mailDetail;
    
    private String folderName;
    
    private String folderPath;
    
    private int position;
    
    private int mailType;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // 由系统恢复的实例直接关闭
        if (savedInstanceState != null)
        {
            L.logWithTag(3, "MemRecovery", logTag + "onCreate savedInstanceState is not null");
            finish();
        }
        else
        {
            L.infoWithTag("UI_MAIL_WR", logTag + "onCreate start.");
            setContentView(R.layout.read_mail);
            
            if (getIntent() != null)
            {
                Intent intent = getIntent();
                folderName = intent.getStringExtra("folderName");
                folderPath = intent.getStringExtra("folderPath");
                position = intent.getIntExtra("position", 0);
                mailDetail = (MailListItemBD)intent.getSerializableExtra("mailDetail");
                // Passing the field as the default keeps its current value, 0 on a fresh instance,
                // when the extra is missing.
                mailType = intent.getIntExtra("mailType", mailType);
                
                currentFragment = new ReadMailFragment();
                setCurrentFragment(currentFragment);
                Bundle bundle = new Bundle();
                bundle.putString("folderName", folderName);
                bundle.putString("folderPath", folderPath);
                bundle.putInt("position", position);
                bundle.putSerializable("mailDetail", mailDetail);
                bundle.putInt("mailType", mailType);
                currentFragment.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.read_mail_fragment_container, currentFragment);
                transaction.commit();
                
                L.infoWithTag("UI_MAIL_WR", logTag + "onCreate end.");
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        L.logTagged(logTag, "ReadMainActivity -> onKeyDown:" + keyCode);
        boolean result = true;
        // 先判断“移动文件夹”页面会不会显示
        Fragment fragment = getFragmentManager().findFragmentByTag("FolderManageFragmentTag");
        if (fragment instanceof FolderManageFragment)
        {
            View view = ((FolderManageFragment) fragment).getOverlapView();
            if (view != null && view.isShown())
            {
                // Returning true here swallows every key, not just back, while the overlap view is
                // visible.
                return true;
            }
        }
        // 返回键时，看看是否应该做处理
        if (KeyEvent.KEYCODE_BACK == keyCode && null != currentFragment)
        {
            // Returns true without calling super, so back never closes the activity by itself; the
            // fragment decides what happens.
            currentFragment.handleBackKey();
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public static ReadMailFragment initScreenInfo()
    {
        return currentFragment;
    }
    
    public static void setCurrentFragment(ReadMailFragment currentFragment)
    {
        ReadMailActivity.currentFragment = currentFragment;
    }
    
    @Override
    protected void onDestroy()
    {
        L.infoWithTag("UI_MAIL_WR", logTag + "onDestroy start.");
        mailDetail = null;
        super.onDestroy();
        // Cleared after super.onDestroy so initScreenInfo returns null once this screen is gone.
        setCurrentFragment(null);
        L.infoWithTag("UI_MAIL_WR", logTag + "onDestroy end.");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
