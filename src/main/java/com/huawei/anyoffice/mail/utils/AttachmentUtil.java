package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.huawei.anyoffice.log.L;

import java.util.List;

public class AttachmentUtil
{
    public static boolean isHuaweiAppExist(Context context)
    {
        boolean bIsExist = false;
        
        Intent attachIntent = new Intent(
                "android.intent.action.huaweiapp.data");
        attachIntent.setType("huaweiapp/*");
        // Counted as present only if an activity outside this app resolves the intent, as decided
        // by hasActivityFor.
        if (hasActivityFor(context, attachIntent))
        {
            bIsExist = true;
            L.infoWithTag("Attachment",
                "AttachmentUtil->isHuaweiAppExist exist");
        }
        else
        {
            L.infoWithTag("Attachment",
                "AttachmentUtil->isHuaweiAppExist not exist");
        }
        
        return bIsExist;
    }
    
    public static boolean hasActivityFor(Context context, Intent intent)
    {
        PackageManager packageManager = context.getPackageManager();

        final List<ResolveInfo> resolveInfos = packageManager
            .queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        
        // the only match is this app itself
        boolean onlyResolverInList = 1 == resolveInfos.size()
                && context.getPackageName().equals(resolveInfos.get(0).activityInfo.packageName);

        // True when at least one activity matches, except when the sole match belongs to this
        // app's own package; two matches count even if one of them is this app.
        return resolveInfos.size() > 0 && !onlyResolverInList;
    }
}
