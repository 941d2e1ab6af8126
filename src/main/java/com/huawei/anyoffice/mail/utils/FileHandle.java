package com.huawei.anyoffice.mail.utils;

import com.huawei.anyoffice.log.L;

import java.io.File;

/**
 * File helpers for attachments picked from the device.
 */
public class FileHandle {
    private static volatile FileHandle instance;

    public static FileHandle getInstance() {
        if (null == instance) {
            synchronized (FileHandle.class) {
                if (null == instance) {
                    instance = new FileHandle();
                }
            }
        }
        return instance;
    }

    /**
     * @return the size in bytes of a file, or 0 when it is missing or not a plain file
     */
    public long getFileSize(File file) {
        if (file == null || !file.isFile()) {
            L.logWithLevel(1, "FileHandle -> getFileSize file does not exist");
            return 0;
        }
        return file.length();
    }
}
