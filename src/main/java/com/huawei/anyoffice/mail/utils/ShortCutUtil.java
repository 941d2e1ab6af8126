/*
 * Creates and detects home-screen shortcuts. createShortcut broadcasts an install request carrying
 * a launch intent for StartActivity. hasShortCut finds every home activity, reads the content
 * providers its package declares, and asks each provider's favorites table whether a row has the
 * given title, stopping at the first hit.
 */
package com.huawei.anyoffice.mail.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.activity.StartActivity;

import java.util.List;

/**
 * Launcher shortcuts that open the app on one of its screens.
 */
public class ShortCutUtil {
    private static final String TAG = "ShortCutUtil";

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Asks the launcher for a shortcut with the given name and icon. Tapping it starts
     * StartActivity with fromType "fromShortCut" and the given toDst ("toContactMain",
     * "toCalendarMain", "toMailMain").
     */
    public static void createShortcut(String name, Activity activity, int iconRes, String toDst) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setClass(activity, StartActivity.class);
        // Together these flags start StartActivity as the root of a fresh task, clearing any task
        // the app already has.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launch.putExtra("fromType", "fromShortCut");
        launch.putExtra("toDst", toDst);

        Intent install = new Intent(ACTION_INSTALL_SHORTCUT);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(activity, iconRes));
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        // Asks the launcher not to add a second shortcut with the same name; the broadcast returns
        // nothing, so success is not known here.
        install.putExtra("duplicate", false);
        activity.sendBroadcast(install);
        L.infoWithTag("UI_START", TAG + " -> createShortcut name:" + name + " toDst:" + toDst);
    }

    /**
     * Looks for a shortcut titled name in the favorites table of each home app that has one.
     * Returns false when no launcher can be asked.
     */
    public static boolean hasShortCut(String name, Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> homes = packageManager.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : homes) {
            ProviderInfo[] providers;
            try {
                // A package removed between the query and this lookup is logged and skipped.
                providers = packageManager.getPackageInfo(resolveInfo.activityInfo.packageName,
                        PackageManager.GET_PROVIDERS).providers;
            } catch (PackageManager.NameNotFoundException e) {
                L.logWithLevel(1, TAG + " -> hasShortCut NameNotFoundException");
                continue;
            }
            if (providers == null) {
                continue;
            }
            // Every provider is tried, not only launcher ones; hasTitle turns failures from
            // unrelated providers into false.
            for (ProviderInfo provider : providers) {
                if (hasTitle(activity, provider.authority, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasTitle(Activity activity, String authority, String name) {
        Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
        Cursor cursor = null;
        try {
            // The name is passed as a selection argument, so quotes or other SQL characters in it
            // cannot change the query.
            cursor = activity.getContentResolver().query(uri, new String[] {"title"}, "title = ?",
                    new String[] {name}, null);
            // Any row counts as a match; a null cursor counts as none.
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            // Providers that are not a launcher's favorites table, or that need a permission,
            // simply do not answer.
            return false;
        } finally {
            if (cursor != null) {
                // Runs on every path, including the returns above, so the cursor is always closed.
                cursor.close();
            }
        }
    }
}
