/*
 * Removes this app's home-screen shortcuts from every installed launcher. onHandleIntent finds
 * each app that answers the home intent and walks the content providers it declares. It passes
 * each provider's authority to deleteShortCutFromDB, which queries that provider's favorites table
 * for rows whose intent names this package or whose title is one of three fixed names. Each
 * matching row is turned back into an Intent and handed to sendDeleteBroadcast, which broadcasts a
 * shortcut-uninstall request. Requests run one at a time on the IntentService worker thread.
 */
package com.huawei.anyoffice.mail.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.anyoffice.log.L;

import java.net.URISyntaxException;
import java.util.List;

/**
 * 删除快捷方式Service
 */
public class DeleteShortCutService extends IntentService {
    public DeleteShortCutService() {
        super("DeleteShortCutService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Activities in the home category are launchers, and only their providers are searched.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        L.infoWithTag("UI_START", "ShortCutUtil -> list size :" + list.size());
        for (ResolveInfo resolveInfo : list) {
            String packageName = resolveInfo.activityInfo.packageName;
            ProviderInfo providers[] = null;
            try {
                // Every provider a launcher declares is tried, because the code does not know
                // which one holds favorites. A provider whose query throws is logged and skipped,
                // so the others still run.
                providers = getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers;
                if (providers != null) {
                    L.infoWithTag("UI_START", "ShortCutUtil -> providers.length :" + providers.length);
                    int providerCounts = providers.length;
                    for (int i = 0; i < providerCounts; i++) {
                        L.infoWithTag("UI_START", "ShortCutUtil -> providerInfo :" + providers[i].toString());
                        try {
                            deleteShortCutFromDB(DeleteShortCutService.this, providers[i].authority);
                        } catch (Exception e) {
                            L.logWithLevel(1, "ShortCutUtil -> Exception happends when deleteShortCutFromDB");
                            continue;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A launcher whose package can no longer be found is skipped, and the loop goes on
                // to the next one.
                L.logWithLevel(1, "ShortCutUtil -> deleteAllLauncherShortCut(): NameNotFoundException happends");
                continue;
            }
        }
    }

    private void deleteShortCutFromDB(Context context, String authority) {
        L.infoWithTag("UI_START", "ShortCutUtil -> deleteShortCutFromDB start");
        final String AUTHORITY = authority;
        final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
        L.infoWithTag("UI_START", "ShortCutUtil -> deleteShortCutFromDB uri:" + CONTENT_URI.toString());
        final String PACKAGE_NAME = context.getPackageName();
        // The four placeholders bind in order. The first is a LIKE pattern matching any intent
        // string containing package= followed by this app's package name; the other three are
        // exact titles. A row matching any one of them is selected.
        String where = "intent like ? or title = ? or title = ? or title = ?";
        String packageName = "%package=" + PACKAGE_NAME + "%";
        String anyMailTitle = "AnyMail";
        String anyContantTitle = "AnyContact";
        String anyCalTitle = "AnyCalendar";
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, where, new String[] {
                packageName, anyMailTitle, anyContantTitle, anyCalTitle
        }, null);
        String title = null;
        // A null cursor means nothing is sent for this provider. Other query failures propagate to
        // the catch in onHandleIntent.
        if (null != cursor) {
            L.infoWithTag("UI_START", "ShortCutUtil -> deleteShortCutFromDB count:" + cursor.getCount());
            while (cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndex("intent"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                try {
                    // The stored intent string is parsed back, and its component and selector are
                    // cleared before it goes out as the shortcut intent. A row whose intent does
                    // not parse is logged and skipped, and the rest of the rows are still
                    // processed.
                    Intent intent = Intent.parseUri(uri, 0);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    sendDeleteBroadcast(title, intent, context);
                } catch (URISyntaxException e) {
                    L.logWithLevel(1, "DeleteShortCutService deleteShortCutFromDB URISyntaxException error.");
                }
            }
            cursor.close();
        }
    }

    private void sendDeleteBroadcast(String title, Intent intent, Context context) {
        L.infoWithTag("UI_START", "ShortCutUtil -> sendDeleteBroadcast name:" + title);
        // The broadcast carries the row's title as the shortcut name and the parsed intent as the
        // shortcut intent, with the duplicate extra set to false.
        Intent sender = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        sender.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        sender.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        sender.putExtra("duplicate", false);
        context.sendBroadcast(sender);
    }
}
