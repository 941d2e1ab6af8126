/*
 * Builds zip archives with java.util.zip. An instance writes a whole file or directory tree to its
 * target file through compress or tryCompress, the static zipFiles writes a flat archive from a
 * list of files, and compressLogToZip packages the log folder under the SD card path. compress
 * walks the tree recursively through compressItem, compressDirectory and compressFile, all writing
 * into one ZipOutputStream with entry names that carry the relative directory path. Every compress
 * call, on any instance, holds the shared compressMonitor and compressLock, so only one runs at a
 * time; zipFiles takes neither.
 */
package com.huawei.anyoffice.mail.utils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 用于zip log<br>
 */
public class ZipCompressor {

    /** 压缩锁. */
    public static final ReentrantLock compressLock = new ReentrantLock();

    /**
     * Static monitor that serializes compress across all instances; compressLock is taken inside
     * it, so the lock's state shows whether a compress is running.
     */
    public static final Object compressMonitor = new Object();

    /**
     * Archive path fixed at construction; each compress call rewrites this file from the start.
     */
    private File targetFile;

    /**
     * 构造函数
     * 
     * @param compressFileName - compressFileName
     */
    public ZipCompressor(String compressFileName) {
        targetFile = new File(compressFileName);
    }

    /**
     * 把要压缩的文件/文件夹压缩成目标文件.targetfile
     * 
     * @param pathName 要压缩的文件/文件夹
     */
    public void compress(String pathName) {
        synchronized (compressMonitor) {
            L.infoWithTag("ZipCompressor", "file compress thread lock");
            compressLock.lock();
            try {
                File pathFile = new File(pathName);
                if (!pathFile.exists()) {
                    // A missing source fails as an unchecked exception, which tryCompress turns
                    // into false.
                    throw new RuntimeException(pathName + "not exists \uff01");
                }
                // FileOutputStream without append truncates an existing archive, so each call
                // yields a fresh zip.
                FileOutputStream fos = new FileOutputStream(targetFile);
                CheckedOutputStream cos = new CheckedOutputStream(fos, new Adler32());
                ZipOutputStream zos = new ZipOutputStream(cos);
                // An empty base makes the source's own name the first path segment: compressing
                // log/ that holds crash/a.txt yields the entry log/crash/a.txt, while compressing
                // a single file yields just its name.
                compressItem(pathFile, zos, "");
                // close finishes the last entry and writes the zip central directory before
                // closing the checked stream and the file stream.
                zos.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // Unlocked in finally, so a failed compress does not leave other callers blocked
                // on compressLock.
                compressLock.unlock();
                L.infoWithTag("ZipCompressor", "file compress thread unlock");
            }
        }
    }

    /**
     * 按文件或文件夹分别压缩
     * 
     * @param compressFile - compressFile
     * @param zos - zos
     * @param baseDir - baseDir
     */
    private void compressItem(File compressFile, ZipOutputStream zos, String baseDir) {
        if (compressFile.isDirectory()) {
            compressDirectory(compressFile, zos, baseDir);
        } else {
            compressFile(compressFile, zos, baseDir);
        }
    }

    /**
     * 压缩文件夹
     * 
     * @param dir 要压缩的文件夹
     * @param zos zip流
     * @param baseDir 文件夹名
     */
    private void compressDirectory(File dir, ZipOutputStream zos, String baseDir) {
        if (!dir.exists()) {
            return;
        }

        // listFiles returns null when the directory cannot be listed, and the loop condition
        // treats that as empty; an empty directory adds no entry at all.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            compressItem(files[i], zos, baseDir + dir.getName() + "/");
        }
    }

    /**
     * 压缩文件
     * 
     * @param file 要压缩的文件
     * @param zos zip流
     * @param dir 文件名
     */
    private void compressFile(File file, ZipOutputStream zos, String dir) {

        if (!file.exists()) {
            return;
        }

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            // putNextEntry closes any entry still open, so this method never closes its own entry;
            // the name is the accumulated directory prefix plus the file name.
            ZipEntry entry = new ZipEntry(dir + file.getName());
            zos.putNextEntry(entry);
            int count;
            byte[] data = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at the end of the file.
            while ((count = bis.read(data, 0, 8192)) != -1) {
                zos.write(data, 0, count);
            }
        } catch (RuntimeException re) {
            // Unchecked exceptions pass through unchanged and checked ones are wrapped, so callers
            // of compress only ever see RuntimeException.
            throw re;

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    L.logWithLevel(1, "ZipCompressor compressFile:IOException");
                }
            }
        }
    }

    /**
     * 压缩一个或多个文件，生成zip文件<br>
     * 
     * @param fileList 要压缩的文件列表
     * @param zipFilePath 压缩后保存压缩文件的路径，比如/dir/target.zip
     * @return 如果压缩成功返回true，否则返回false
     */
    public static boolean zipFiles(ArrayList<File> fileList, String zipFilePath) {
        boolean success = false;

        // A null, empty or blank path returns false before any file is touched.
        if (zipFilePath == null || zipFilePath.trim().equals("")) {
            L.infoWithTag("ZipCompressor", "zipFiles:zipFilePath is null or empty");
            return success;
        }

        File zipFile = new File(zipFilePath);
        // Creates the archive file up front, so a failure to create it is reported here as false
        // rather than as an exception later.
        if (!zipFile.exists()) {
            boolean isZipFileCreateSuccess = false;
            try {
                isZipFileCreateSuccess = zipFile.createNewFile();
            } catch (IOException e) {
                L.infoWithTag("ZipCompressor", "zipFiles:zipFile.createNewFile exception");
                return success;
            }
            if (!isZipFileCreateSuccess) {
                L.infoWithTag("ZipCompressor", "zipFiles:isZipFileCreateSuccess=false");
                return success;
            }
        }

        ZipOutputStream zipOut = null;
        FileInputStream inputStream = null;
        byte[] buffer = new byte[1024];

        try {
            // Entries use only the file name, so two files of the same name from different folders
            // make putNextEntry throw a ZipException, which is an IOException, and the method
            // returns false; an empty list gives true and an empty archive.
            zipOut = new ZipOutputStream(new FileOutputStream(zipFilePath));
            int size = fileList.size();
            for (int i = 0; i < size; i++) {
                inputStream = new FileInputStream(fileList.get(i));
                ZipEntry entry = new ZipEntry(fileList.get(i).getName());
                zipOut.putNextEntry(entry);
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    zipOut.write(buffer, 0, len);
                }
                zipOut.closeEntry();
                inputStream.close();
            }
            success = true;
            L.infoWithTag("ZipCompressor", "ZipCompressor:zipFiles success");
        } catch (IOException e) {
            L.infoWithTag("ZipCompressor", "ZipCompressor:zipFiles exception");
        } finally {
            // Closes the last opened input if the loop stopped partway; closing a stream already
            // closed in the loop has no further effect.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    L.logWithLevel(1, "ZipCompressor zipFiles IOException in error.");
                }
            }

            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (IOException ioe) {
                    L.logWithLevel(1, "ZipCompressor zipFiles IOException out error.");
                }
            }
        }

        return success;
    }

    /**
     * 批量zip日志
     * 
     * @param pathName zip文件路径的名字
     * @return 是否ok
     */
    public boolean tryCompress(String pathName) {
        boolean result = false;
        try {

            // Any RuntimeException from compress, including a missing source or a wrapped
            // IOException, becomes false plus a log line.
            compress(pathName);
            result = true;
        } catch (RuntimeException e) {
            L.logWithLevel(1, "compressLogToZip compress zip error:" + e);
        }

        return result;
    }

    /**
     * zip日志包
     * 
     * @param application AnyMailApplication
     * @return true or false
     */
    public static boolean compressLogToZip(AnyMailApplication application) {
        // All paths hang off the SD card path plus AnyMail; crash.zip sits beside the log folder
        // being zipped, not inside it.
        String sdPath = application.getSdcardPath() + File.separator + "AnyMail" + File.separator;
        ZipCompressor zipUtils = new ZipCompressor(sdPath + "crash.zip");
        boolean isLogLoadSuccess = true;
        File logPathFile = new File(sdPath + "log" + File.separator + "crash");
        // The whole log folder is zipped only when its crash subfolder exists; otherwise nothing
        // is written and false is returned.
        if (logPathFile.exists()) {
            isLogLoadSuccess = zipUtils.tryCompress(sdPath + "log" + File.separator);
            L.infoWithTag("UI_MAIL_WR", "ZipCompressor-->compressLogToZip() return " + isLogLoadSuccess);
        } else {
            isLogLoadSuccess = false;
            L.infoWithTag("UI_MAIL_WR", "ZipCompressor-->crash is no exists ");
        }

        return isLogLoadSuccess;
    }
}
