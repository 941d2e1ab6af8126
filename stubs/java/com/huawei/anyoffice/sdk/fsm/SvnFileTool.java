/*
 * Stand-in for the SDK's secure-file-system tools: works on plain files.
 */
package com.huawei.anyoffice.sdk.fsm;

import java.io.File;

public class SvnFileTool {

    /**
     * @return the file's length in bytes, or -1 when it is not a readable file
     */
    public static long getFileLength(String path) {
        if (path == null) {
            return -1;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : -1;
    }
}
