/*
 * Stand-in for the SDK's secure-file-system file: there is no encrypted file system here, so it
 * is a plain java.io.File whose original path is its own path. It carries the chosen mark that
 * file lists show.
 */
package com.huawei.anyoffice.sdk.fsm;

import java.io.File;

public class SvnFile extends File {

    private static final long serialVersionUID = 1L;

    private boolean choose;

    public SvnFile(String path) {
        super(path);
    }

    public String getOrigPath() {
        return getPath();
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    @Override
    public SvnFile[] listFiles() {
        String[] names = list();
        if (names == null) {
            return null;
        }
        SvnFile[] files = new SvnFile[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new SvnFile(new File(this, names[i]).getPath());
        }
        return files;
    }
}
