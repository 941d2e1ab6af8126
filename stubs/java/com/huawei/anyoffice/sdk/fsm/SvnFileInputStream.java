/*
 * Stand-in for the SDK's secure-file-system input stream: reads the plain file.
 */
package com.huawei.anyoffice.sdk.fsm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SvnFileInputStream extends FileInputStream {

    public SvnFileInputStream(SvnFile file) throws FileNotFoundException {
        super(file);
    }

    public SvnFileInputStream(String path) throws FileNotFoundException {
        super(path);
    }
}
