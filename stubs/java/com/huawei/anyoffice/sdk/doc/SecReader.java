/*
 * Stand-in for the SDK's secure document reader: there is no secure reader here, so a document
 * opens in the device's own viewer for its type (ACTION_VIEW), preferring the recommended app
 * when it is installed. Extensions set as unsupported are refused.
 */
package com.huawei.anyoffice.sdk.doc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.huawei.anyoffice.sdk.exception.NoRMSAppFoundException;
import com.huawei.anyoffice.sdk.exception.NoRecommendedAppException;

import java.io.File;
import java.util.Locale;

public class SecReader {

    private static String[] nonsupportExtensions = new String[0];

    private static String recommendedPackage;

    public static void setNonsupportFileExtensions(String[] extensions) {
        nonsupportExtensions = extensions == null ? new String[0] : extensions.clone();
    }

    /**
     * Names the app to open documents with; only the package (the first part) is used here.
     */
    public void setRecommendedApp(String packageName, String className, String downloadUrl, String mimeType) {
        recommendedPackage = packageName;
    }

    public void openDocWithSDK(Context context, String filePath, String mimeType, String extra)
            throws NoRMSAppFoundException, NoRecommendedAppException {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(filePath)).toString())
                .toLowerCase(Locale.ROOT);
        for (String refused : nonsupportExtensions) {
            if (refused.equalsIgnoreCase(extension)) {
                throw new NoRecommendedAppException("unsupported document type: " + extension);
            }
        }
        String type = mimeType;
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), type == null ? "*/*" : type);
        intent.putExtra("anyofficeSecReaderOpenDoc", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (recommendedPackage != null && !recommendedPackage.isEmpty()) {
            Intent preferred = new Intent(intent).setPackage(recommendedPackage);
            if (preferred.resolveActivity(context.getPackageManager()) != null) {
                intent = preferred;
            }
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new NoRecommendedAppException("no app opens " + filePath);
        }
    }

    public void openDocWithSDK(OpenDocOption option) throws NoRMSAppFoundException, NoRecommendedAppException {
        openDocWithSDK(option.getContext(), option.getFilePath(), null, null);
    }
}
