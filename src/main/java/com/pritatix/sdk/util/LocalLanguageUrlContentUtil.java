/*
 * Builds the relative paths of language files and reads their contents, either from the app's
 * files directory or from bundled assets. Every path is rooted at mPath, which the constructors
 * switch from "language" to "viLanguage" when SdkConfigManager reports isYuenanGzone. The context
 * is held weakly, and each read returns "" once it has been collected. Which of code, version and
 * fileName are set depends on the constructor chosen. A path method that uses an unset field
 * formats "null" into the path.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import com.pritatix.sdk.SdkConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

/**
 * 本地语言包目录
 */

public class LocalLanguageUrlContentUtil {

    private final String mYuenanPath = "viLanguage";

    private final String mNormalPath = "language";

    /**
     * The final fields above are initialised first, so mNormalPath is already set here. The
     * constructors may then replace this root with mYuenanPath.
     */
    private String mPath = mNormalPath;

    WeakReference<Context> reference;

    String fileName; //文件名称

    String code;

    String version;


    /**
     * 本地language assets，默认language/en.json
     */
    public String getAssetsLanguageLocalContent() {
        try {
            Context context = reference.get();
            if (context == null) {
                throw new NullPointerException("Activity is shutdown !!!");
            }
            if(SdkConfigManager.getInstanse().isYuenanGzone()){
                BaseUtil.logErrorMsg(ConstantUtil.TAG,"==========读取assets目录language文件=========language/vi.json");
                // Re-checks the Vietnam flag directly. For example, the path becomes
                // "viLanguage/language/vi.json". Assets paths take no leading slash, unlike the
                // files-directory paths below.
                return FileUtil.readAssetsTxt(context.getAssets().open(mPath + "/language/vi.json"));
            }

            return FileUtil.readAssetsTxt(context.getAssets().open(mPath + "/language/en.json"));
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "获取本地language文件发生异常:" + e.getMessage());
        }
        return "";
    }

    /**
     * 语言自己检查版本
     */
    public String getLanguageVersionUrl() {
        // For example, fileName "en" with the default root gives "/language/en.json".
        return String.format("/" + mPath + "/%s.json", fileName);
    }

    /**
     * 语言文件url
     */
    public String getLanguageFilePath() {
        // For example, code "vi", version "1.0.1" and fileName "en" give
        // "/language/vi/1.0.1/en.json".
        return String.format("/" + mPath + "/%s/%s/%s.json", code, version, fileName);
    }

    /**
     * 语言文件url ，不包含文件名称
     */
    public String getLanguageFileOnlyPath() {
        // Same layout as getLanguageFilePath without the file name, for example
        // "/language/vi/1.0.1".
        return String.format("/" + mPath + "/%s/%s", code, version);
    }

    /**
     * 读取本地语言文件内容，如 language/vi/1.0.1/en.json  filename=en
     */
    public String getLanguageLocalContent() {

        // Read outside the try. Every constructor sets reference, so only a collected context
        // yields null here.
        Context context = reference.get();

        try {
            if (context == null) {
                throw new NullPointerException("Activity is shutdown !!!");
            }
            String path = String.format("/" + mPath + "/%s/%s/%s.json", code, version, fileName);
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "========语言包地址======" + path);

            // The path is resolved under context.getFilesDir(). A missing file falls through to ""
            // with no assets fallback, unlike getLanguageVersionLocalContent.
            File localLanguageFile = new File(context.getFilesDir().getAbsolutePath() + path);
            if (localLanguageFile.exists()) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "==========读取本地sd卡目录" + mNormalPath +"文件=========");
                return FileUtil.readAssetsTxt(new FileInputStream(localLanguageFile.getAbsolutePath()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "获取本地language文件发生异常:" + e.getMessage());
        }
        return "";
    }


    /**
     * 本地language version
     */
    public String getLanguageVersionFilePath() {
        // Produces the same string as getLanguageVersionUrl.
        return String.format("/" + mPath + "/%s.json", fileName);
    }

    /**
     * 本地language version
     */
    public String getLanguageVersionLocalContent() {

        //优先读取本地sd卡的，没有，则读取，assets目录
        try {
            Context context = reference.get();
            if (context == null) {
                throw new NullPointerException("Activity is shutdown !!!");
            }
            String path = String.format("/" + mPath + "/%s.json", fileName);
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "========语言version文件地址======" + path);

            File localLanguageFile = new File(context.getFilesDir().getAbsolutePath() + path);
            // A copy in the files directory takes priority. Otherwise the bundled mPath +
            // "/version/languageConfig.json" is read, whatever fileName is.
            if (localLanguageFile.exists()) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "==========读取本地sd卡目录languageVersion文件=========");
                return FileUtil.readAssetsTxt(new FileInputStream(localLanguageFile.getAbsolutePath()));
            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "==========读取assets目录languageConfig文件=========" + mPath + "/version/languageConfig.json");
                return FileUtil.readAssetsTxt(context.getAssets().open(mPath + "/version/languageConfig.json"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "获取本地languageVersion文件发生异常:" + e.getMessage());
        }

        return "";
    }


    /**
     * Suits getLanguageVersionUrl and the version-file reads. Code and version stay null.
     */
    public LocalLanguageUrlContentUtil(Context context, String fileName) {
        reference = new WeakReference<>(context);
        this.fileName = fileName;
        if(SdkConfigManager.getInstanse().isYuenanGzone()){
            mPath = mYuenanPath;
        }

    }

    /**
     * Leaves fileName, code and version null, so only getAssetsLanguageLocalContent and the assets
     * fallback of getLanguageVersionLocalContent give real paths.
     */
    public LocalLanguageUrlContentUtil(Context context) {
        reference = new WeakReference<>(context);
        if(SdkConfigManager.getInstanse().isYuenanGzone()){
            mPath = mYuenanPath;
        }
    }

    /**
     * Needed for getLanguageFilePath, getLanguageFileOnlyPath and getLanguageLocalContent, which
     * use all three fields.
     */
    public LocalLanguageUrlContentUtil(Context context, String code, String version, String fileName) {
        reference = new WeakReference<>(context);
        this.code = code;
        this.version = version;
        this.fileName = fileName;
        if(SdkConfigManager.getInstanse().isYuenanGzone()){
            mPath = mYuenanPath;
        }
    }
}
