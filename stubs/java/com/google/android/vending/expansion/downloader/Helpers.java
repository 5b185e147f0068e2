// Stand-in for the Play APK-expansion downloader library's
// `com.google.android.vending.expansion.downloader.Helpers`: expansion file names
// ("main|patch.<version>.<package>.obb") and where they live: the app's OBB dir, or
// <files dir>/obb when there is no OBB dir (no external storage, as under Robolectric).
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        File obbDir = c.getObbDir();
        if (obbDir == null) {
            obbDir = new File(c.getFilesDir(), "obb");
        }
        return obbDir + File.separator + fileName;
    }

    /**
     * True when the expansion file is in the OBB dir with exactly this size (the plug passes
     * deleteFileOnMismatch false).
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        return file.exists() && file.length() == fileSize;
    }
}
