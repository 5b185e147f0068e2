/*
 * Reads and writes UTF-8 text files in the SDK's private directory or a given directory, and reads
 * assets. init must run before the single-name overloads so that mSdkDir holds the directory path.
 * The Pritatix variants wrap those overloads and swallow IO errors.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件读写工具类
 */
public class FileUtil {

    /**
     * sdk 私有数据目录：<filesDir>/pritatixSdk，由 PropertiesUtil.defaultProperties 设定
     */
    private static String mSdkDir;

    static void init(Context context) {
        // The directory is the app's files directory plus BaseConstantUtil.PRITATIX_FILE_PATH.
        mSdkDir = context.getFilesDir().getPath() + "/" + BaseConstantUtil.PRITATIX_FILE_PATH;
    }

    /**
     * 读取 dir 目录下的文本文件，不存在时返回 ""
     */
    public static String loadData(String dir, String fileName) throws IOException {
        File file = new File(dir, fileName);
        if (!file.exists()) {
            // A missing file gives "", the same as an empty file.
            return "";
        }
        return readAssetsTxt(new FileInputStream(file));
    }

    /**
     * 写入 dir 目录下的文本文件
     */
    public static void saveData(String data, String dir, String fileName) throws IOException {
        File folder = new File(dir);
        if (!folder.exists()) {
            // Missing parent directories are created before the write.
            folder.mkdirs();
        }
        // Opening without append replaces any earlier contents of the file.
        FileOutputStream out = new FileOutputStream(new File(folder, fileName));
        try {
            // The finally block closes the stream even when the write fails, and the IOException
            // still reaches the caller.
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static String loadData(String fileName) throws IOException {
        return loadData(mSdkDir, fileName);
    }

    public static void saveData(String data, String fileName) throws IOException {
        saveData(data, mSdkDir, fileName);
    }

    public static String loadPritatixData(String fileName) {
        try {
            // Any error is printed and turns into "", so callers cannot tell a read failure from a
            // missing file.
            return loadData(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void savePritatixData(String data, String fileName) {
        try {
            saveData(data, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deletePritatixFile(String fileName) {
        File file = new File(mSdkDir, fileName);
        if (file.exists()) {
            // The boolean result of delete is not checked.
            file.delete();
        }
    }

    /**
     * 以 UTF-8 读取流中的文本并关闭流
     */
    public static String readAssetsTxt(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Bytes are collected first and decoded once at the end, so a multi-byte character
            // split across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed here even when reading fails, so callers must not reuse it.
            in.close();
        }
    }

    /**
     * 读取 assets 下的文本文件，失败时返回 ""
     */
    public static String readJsonFile(String fileName, Context context) {
        try {
            // A missing asset throws inside open, and that error is caught below, giving "".
            return readAssetsTxt(context.getAssets().open(fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
