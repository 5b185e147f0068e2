/*
 * Keeps one shared translation table for the SDK and keeps the language packs on the device in
 * step with a remote version list. switchLanguage stores the requested code and an activity
 * reference, then starts a worker thread. That thread compares the local version file with the
 * copy fetched from mConfigUrl, sends needed files to downloadFiles, removes the folders of older
 * versions, and always ends in initLanguages. initLanguages rebuilds the list of languages to
 * choose from, loads the pack for mLanguageCode into mLanguagesMaps, falls back to the bundled
 * asset text when nothing usable is found, and reports through notify. getLanguageCodeList and
 * initLanguages both read the activity reference that switchLanguage sets.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.LanguageTypeBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.PlugManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The worker threads started by getLanguageCodeList, checkLanguageVersionAndInit and downloadFiles
 * write these fields. The public getters read them on the caller's thread.
 */
public class LocalLanguageUtil {

    /**
     * Maps each key to its text for the loaded language. Only initLanguages replaces it, and only
     * with a pack that parsed to a non-empty map or with the bundled asset text.
     */
    private Map<String, Object> mLanguagesMaps;
    /**
     * The parsed version file. Each key is a language code, and its value parses into a map that
     * the code reads for "name", "version" and "url".
     */
    private Map<String, Object> mLanguagesVersionMaps;
    /**
     * Every rebuild makes a new list of code and name pairs and does not add to the old one.
     */
    private List<LanguageTypeBean> mLanguagesCodeList;
    /**
     * The requested code. When it is blank, the check thread replaces it with the choice saved
     * under LANGUAGE_CHOOSE_TYPE, or with the spare code if none was saved.
     */
    private String mLanguageCode = "";
    /**
     * The base address. The version file path is added to its end for each remote request.
     */
    private String mConfigUrl;

    /**
     * The code whose text is actually loaded. It changes only after a pack loads or after a fall
     * back to the spare language, so after a failure it can differ from mLanguageCode.
     */
    private String mCurrentLanguageCode = "";
    /**
     * The language offered and loaded when neither the remote nor the local version data gives a
     * usable choice.
     */
    private String mSpareLangCode = "en";
    private String mSpareLangName = "English";

    /**
     * The preference key for the chosen code. The same preferences file also holds one version
     * number per language, keyed by the language code itself.
     */
    public static final String LANGUAGE_CHOOSE_TYPE = "type";

    /**
     * Held weakly so the singleton does not keep the activity alive, which means any get() here
     * can return null once the activity has been collected.
     */
    private WeakReference<Activity> mActivity;
    /**
     * An optional second receiver for every result that notify sends.
     */
    private Callable<Object> mGlobalCallback;

    /**
     * The holder class creates INSTANCE on the first call here, and the JVM's class initialisation
     * runs that only once, even across threads.
     */
    public static LocalLanguageUtil getInstance() {
        return LocalLanguageUtilHolder.INSTANCE;
    }

    /**
     * Configuration is read once, here. Later changes in SdkConfigManager do not change the URL or
     * the spare language of the existing instance.
     */
    private LocalLanguageUtil() {
        mConfigUrl = SdkConfigManager.getInstanse().getLanguageUrl();
        if (PreCheck.isAnyBlank(mConfigUrl)) {
            mConfigUrl = PropertiesUtil.getPropertiesValue("sdkConfigUrl");
        }

        // When this flag is set, the spare language becomes "vi" instead of "en".
        if (SdkConfigManager.getInstanse().isYuenanGzone()) {
            mSpareLangCode = "vi";
            mSpareLangName = "Tiếng Việt";
        }

    }


    /**
     * 切换语言并初始化
     *
     * @param activity     当前activity
     * @param languageCode 语言code
     * @param callback     回调
     */
    public void switchLanguage(Activity activity, String languageCode, Callable<String> callback) {
        // The code is stored before the thread starts. The worker reads it and may replace a blank
        // value with the saved choice.
        this.mLanguageCode = languageCode;
        mActivity = new WeakReference<>(activity);
        checkLanguageVersionAndInit(callback);
    }

    public void setGlobalListener(Callable<Object> callback) {
        // A null argument is ignored, so this method cannot clear a listener once one is set.
        if (callback != null)
            mGlobalCallback = callback;
    }

    /**
     * 获取当前使用的语言code
     *
     * @return 语言code
     */
    public String getCurrentLanguage() {
        // Stays empty until initLanguages first loads a pack or falls back to the spare language.
        return mCurrentLanguageCode;
    }


    /**
     * 获取可用的语言包code、name
     *
     * @param callback 回调
     */
    public void getLanguageCodeList(final Callable<String> callback) {
        // Runs on a new thread, so the callback is called from that thread with a JSON array of
        // code and name pairs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalLanguageUrlContentUtil urlContentUtil = new LocalLanguageUrlContentUtil(mActivity.get(), "languageConfig");
                    String filePath = urlContentUtil.getLanguageVersionUrl();
                    String languageContent = HttpUtils.get(mConfigUrl + filePath, "");
                    mLanguagesCodeList = new ArrayList<>();
                    // A reply that contains the poor-network message text is handled like an empty
                    // reply, as a failed download.
                    if (!PreCheck.isAnyBlank(languageContent) && !languageContent.contains("您当前网络不佳，请稍后再试")) {
                        mLanguagesVersionMaps = MapUtil.getInstance().getMapParams(languageContent);
                        if (mLanguagesVersionMaps != null && mLanguagesVersionMaps.size() > 0) {
                            // Each top-level key becomes one entry. String.valueOf turns a missing
                            // "name" into the text "null".
                            for (Object key : mLanguagesVersionMaps.keySet()) {
                                String code = key.toString();
                                String value = String.valueOf(MapUtil.getInstance().getMapParams(mLanguagesVersionMaps.get(code)).get("name"));
                                mLanguagesCodeList.add(new LanguageTypeBean(code, value));
                            }
                        } else {
                            // A reply that parses to an empty or null map yields a single fixed
                            // English entry rather than the spare language.
                            mLanguagesCodeList.add(new LanguageTypeBean("en", "English"));
                        }
                    } else {
                        // When the remote file cannot be fetched, only the spare language is
                        // offered.
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "线上语言version文件获取失败，提供备用语言选择 " + mSpareLangCode);
                        mLanguagesCodeList.add(new LanguageTypeBean(mSpareLangCode, mSpareLangName));
                    }
                    if (callback != null) {
                        callback.call(new Gson().toJson(mLanguagesCodeList));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception on the way still gives the caller a list, holding only the
                    // spare language.
                    mLanguagesCodeList = new ArrayList<>();
                    mLanguagesCodeList.add(new LanguageTypeBean(mSpareLangCode, mSpareLangName));
                    if (callback != null) {
                        callback.call(new Gson().toJson(mLanguagesCodeList));
                    }
                }
            }
        }).start();
    }


    /**
     * 检测当前语言，并下载对应语言包
     *
     * @param callback 回调
     */
    private void checkLanguageVersionAndInit(final Callable<String> callback) {
        BaseUtil.logErrorMsg(ConstantUtil.TAG, "===根据语言文件检查协议版本并更新===");
        // The whole check runs off the caller's thread. The callback is later called from this
        // thread or from the download thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A collected activity is turned into an exception so that the catch below
                    // still ends in initLanguages, which reports a result.
                    Context context = mActivity.get();
                    if (context == null) {
                        throw new NullPointerException("Activity is shutdown!");
                    }

                    // A null or blank request falls back to the last saved choice, and to the
                    // spare code when nothing was saved.
                    if (PreCheck.isAnyBlankOrNull(mLanguageCode)) {
                        mLanguageCode = (String) SharedPreferencesUtil.get(context, "localization_language_tags_file",
                                LANGUAGE_CHOOSE_TYPE, mSpareLangCode);
                    }
                    // The code is kept for this whole check, so a later switchLanguage call cannot change
                    // which language this worker stores and cleans up.
                    final String languageCode = mLanguageCode;

                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "===获取本地语言版本文件信息===");
                    // Reads the version file already on the device. If it lists this language, its
                    // version is copied into preferences, so the comparison below uses the file's
                    // value.
                    LocalLanguageUrlContentUtil languageUrlContentUtil = new LocalLanguageUrlContentUtil(mActivity.get(), "languageConfig");
                    String versionLanguageContent = languageUrlContentUtil.getLanguageVersionLocalContent();
                    if (!PreCheck.isAnyBlank(versionLanguageContent)) {
                        // Filling mLanguagesVersionMaps here lets initLanguages reuse it when it
                        // later receives this same local content.
                        mLanguagesVersionMaps = MapUtil.getInstance().getMapParams(versionLanguageContent);
                        Map<String, Object> languagePackMaps = MapUtil.getInstance().getMapParams(mLanguagesVersionMaps.get(languageCode));
                        if (languagePackMaps != null && languagePackMaps.size() > 0) {
                            String version = String.valueOf(languagePackMaps.get("version"));
                            if (!PreCheck.isAnyBlank(version)) {
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "===获取本地语言版本文件信息===localVersion=" + version);
                                SharedPreferencesUtil.put(context, "localization_language_tags_file", languageCode, version);
                            }
                        }
                    }

                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "===获取服务端语言文件信息===");
                    LocalLanguageUrlContentUtil languageConfigUrlContentUtil = new LocalLanguageUrlContentUtil(mActivity.get(), "languageConfig");
                    String filePath = languageConfigUrlContentUtil.getLanguageVersionUrl();
                    String languageFileConfigPath = languageConfigUrlContentUtil.getLanguageVersionFilePath();
                    // Fetches the remote version file from the same base URL and path that the
                    // download step reuses.
                    String onlineContent = HttpUtils.get(mConfigUrl + filePath, "");
                    if (!PreCheck.isAnyBlank(onlineContent) && !onlineContent.contains("您当前网络不佳，请稍后再试")) {
                        Set<String> needRefreshKeys = new HashSet<>();
                        Map<String, String> tasks = new HashMap<>();
                        // Versions are compared as integers. With online "3" and local "2", both
                        // the version file and the pack are queued. With "3" and "3", the pack is
                        // queued only if its file is missing. With a lower online version nothing
                        // is queued. Text that is not a number throws and reaches the outer catch.
                        Map<String, Object> onlineVersionMaps = MapUtil.getInstance().getMapParams(onlineContent);
                        Map<String, Object> onlineLanguagePackMaps = MapUtil.getInstance().getMapParams(onlineVersionMaps.get(languageCode));
                        if (onlineLanguagePackMaps != null && onlineLanguagePackMaps.size() > 0) {
                            String version = String.valueOf(onlineLanguagePackMaps.get("version"));
                            String url = String.valueOf(onlineLanguagePackMaps.get("url"));
                            // The default "0" means any positive online version counts as newer
                            // when no version has been recorded.
                            String localVersion = (String) SharedPreferencesUtil.get(context, "localization_language_tags_file", languageCode, "0");
                            if (Integer.parseInt(version) > Integer.parseInt(localVersion)) {
                                // The version file is fetched again from the same URL and saved
                                // under the app's files directory, so the local copy matches what
                                // was compared.
                                File versionFile = new File(context.getFilesDir().getAbsolutePath() + languageFileConfigPath);
                                String save = versionFile.getAbsolutePath();
                                tasks.put(save, mConfigUrl + filePath);
                                needRefreshKeys.add("languageVersionFile");

                                // The pack path is built from the code and the version, so each
                                // version has its own location. This is what lets old versions be
                                // removed by number later.
                                LocalLanguageUrlContentUtil contentUtil = new LocalLanguageUrlContentUtil(mActivity.get(), languageCode, version, languageCode + "_text");
                                String path = contentUtil.getLanguageFilePath();
                                File languageFile = new File(context.getFilesDir().getAbsolutePath() + path);
                                save = languageFile.getAbsolutePath();
                                tasks.put(save, url);
                                // needRefreshKeys records what was queued, so the completion
                                // callback knows whether to store the new version.
                                needRefreshKeys.add("language_" + languageCode);
                            } else if (Integer.parseInt(version) == Integer.parseInt(localVersion)) {
                                LocalLanguageUrlContentUtil contentUtil = new LocalLanguageUrlContentUtil(mActivity.get(), languageCode, version, languageCode + "_text");
                                String path = contentUtil.getLanguageFilePath();
                                File languageFile = new File(context.getFilesDir().getAbsolutePath() + path);
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "languageFile.getParentFile()=" + languageFile.getParentFile()
                                        + "\n" + "languageFile.getAbsolutePath()=" + languageFile.getAbsolutePath());
                                // Equal versions but no pack file on disk: only the pack is
                                // downloaded again, and the version file is left as it is.
                                if (!languageFile.exists()) {
                                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "本地不存在对应语言包，需要下载对应语言文件" );

                                    tasks.put(languageFile.getAbsolutePath(), url);
                                    needRefreshKeys.add("language_" + languageCode);
                                }
                            }
                            if (tasks.size() > 0) {
                                // This callback runs on the download thread. On failure no version
                                // is stored and no old folder is removed, but initLanguages still
                                // runs and loads whatever is on disk.
                                downloadFiles(context, tasks, new Callable<Boolean>() {
                                    @Override
                                    public void call(Boolean success) {
                                        if (success) {
                                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "语言文件更新完成~");
                                            if (needRefreshKeys.contains("languageVersionFile")) {
                                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "language version file updated~");
                                            }
                                            if (needRefreshKeys.contains("language_" + languageCode)) {
                                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "language file updated~" + languageCode);
                                                // The new version is recorded only after every
                                                // download succeeded. A failed download therefore
                                                // keeps the old number, and initLanguages then looks
                                                // for the old pack.
                                                SharedPreferencesUtil.put(context, "localization_language_tags_file", languageCode, version);

                                                // Removes the folders of versions 0 up to version
                                                // minus one. For example, a new version 4 removes 0,
                                                // 1, 2 and 3; folders that are missing only log a
                                                // failure.
                                                int oldVersion = Integer.parseInt(version);
                                                for (int i = 0; i < oldVersion; i++) {
                                                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "删除旧文件 oldVersion=" + i + " , newVersion=" + version);
                                                    LocalLanguageUrlContentUtil contentUtil = new LocalLanguageUrlContentUtil(mActivity.get(), languageCode, "" + i, languageCode + "_text");
                                                    String path = contentUtil.getLanguageFileOnlyPath();
                                                    deleteDirectory(context.getFilesDir().getAbsolutePath() + path);
                                                }
                                            }
                                        }
                                        // An empty string makes initLanguages read the version
                                        // file from disk again, so it picks up a copy that was
                                        // just downloaded.
                                        initLanguages("", callback);
                                    }
                                });
                            } else {
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "语言文件无需更新~");
                                // Passing the local content makes initLanguages reuse the map
                                // parsed from it earlier, instead of parsing it again.
                                initLanguages(versionLanguageContent, callback);
                            }
                        } else {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "未获取到对应语言代码文件" + languageCode);
                            // The remote list has no entry for this code, so initLanguages reads
                            // the local version file and the stored version.
                            initLanguages("", callback);
                        }
                    } else {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "获取线上文件失败，使用本地文件");
                        // When the remote fetch fails, the local version content and the versions
                        // already recorded are used.
                        initLanguages(versionLanguageContent, callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseUtil.logErrorMsg(ConstantUtil.TAG, "语言文件版本检测异常：" + e.getMessage());
                    // Any failure in the check still leads to a result, by way of the
                    // empty-content path of initLanguages.
                    initLanguages("", callback);
                }
            }
        }).start();
    }

    /**
     * 删除文件夹及其中的文件
     *
     * @param dir 删除的文件夹路径
     */
    private boolean deleteDirectory(String dir) { //dir被删除文件夹路径
        // Works depth first. It deletes files and subfolders, stops at the first failure, and
        // removes the folder itself only when every child went. A path that is missing or not a
        // folder returns false.
        File dirFile = new File(dir); //创建File对象
        //判断文件是否存在，或是否为文件夹
        boolean flag;
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "删除目录失败:" + dir + "不存在");
            flag = false;
        } else {
            //删除文件夹内所有文件及子文件夹，使用for循环
            File[] files = dirFile.listFiles();
            boolean childrenDeleted = true;
            // Entries that are neither a file nor a folder are skipped and leave childrenDeleted
            // unchanged.
            for (File file : files) {
                //判断文件
                if (file.isFile()) {
                    //如果是文件就删除
                    childrenDeleted = this.deleteSingleFile(file.getAbsolutePath());
                    if (!childrenDeleted) { //如果删除失败就跳出循环提示
                        break;
                    }
                } else if (file.isDirectory()) { //判断是否是文件夹，recursion
                    childrenDeleted = this.deleteDirectory(file.getAbsolutePath());
                    if (!childrenDeleted) { //如果删除失败就跳出循环提示
                        break;
                    }
                }
            }
            //如果删除本文件下的文件都成功，那文件夹为空，则下面进行文件夹的删除；否则提示仍然有文件未删除
            if (!childrenDeleted) { //如果文件夹里文件未删除正确
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "删除目录失败！");
                flag = false;
            } else { //如果文件夹内为空
                // The folder itself is deleted last, because File.delete removes only empty
                // folders.
                if (dirFile.delete()) { //删除目录本身
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "Copy_Delete.deleteDirectory: 删除目录" + dir + "成功！");
                    flag = true;
                } else {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "删除目录：" + dir + "失败！");
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 删除单个文件
     *
     * @param filePath 删除的文件路径
     */
    private boolean deleteSingleFile(String filePath) {
        // Returns true only when an existing regular file was deleted. A missing path or a folder
        // returns false, which makes deleteDirectory stop.
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "del : " + filePath);
        File file = new File(filePath);
//判断文件是否存在，或者是否是文件
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "file.exists() :" + file.exists() + " , file.isFile():" + file.isFile());
        if (file.exists() && file.isFile()) {
            if (file.delete()) { //删除单个文件File对象的delete方法
                BaseUtil.logDebugMsg("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath + "成功！");
                return true;
            } else {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    /**
     * 异步下载文件
     *
     * @param tasks    待下载文件数据集合
     * @param callback 回调
     */
    private void downloadFiles(final Context context, final Map<String, String> tasks, final Callable<Boolean> callback) {
        // With null or empty tasks no thread starts and the callback is never called, so callers
        // must only pass a non-empty map.
        if (tasks != null && tasks.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 全部下载成功才回调true，任一失败即停止
                    boolean isSuccess = false;
                    for (Map.Entry<String, String> entry : tasks.entrySet()) {
                        try {
                            // Parent folders are created first because each pack version has its
                            // own folder, which may not exist yet.
                            if (!new File(entry.getKey()).getParentFile().exists()) {
                                new File(entry.getKey()).getParentFile().mkdirs();
                            }
                            // A null result counts as a failure. Throwing sends it through the
                            // same catch as other download errors.
                            if (HttpUtils.httpGetFile(entry.getKey(), entry.getValue(), BaseConstantUtil.TIMEOUT_DEFAULT) != null) {
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, entry.getValue() + "：下载成功");
                                isSuccess = true;
                            } else {
                                isSuccess = false;
                                throw new Exception("下载失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, entry.getValue() + "：下载失败");
                            isSuccess = false;
                            break;
                        }
                    }

                    // The callback is called exactly once, on this thread, after the loop ends.
                    if (callback != null) {
                        callback.call(isSuccess);
                    }
                }
            }).start();
        }
    }

    /**
     * 初始化语言包
     *
     * @param localVersionLanguageContent 本地版本文件内容
     * @param callback                    回调
     */
    private void initLanguages(String localVersionLanguageContent, Callable<String> callback) {
        // Picks the source of the version map, rebuilds the list of choices, loads the pack for
        // mLanguageCode, falls back when needed, updates the plug, and reports the result.
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "===init language===");
        try {
            String msg = "success";
            String status = "1";
            // Non-blank content with a map already present reuses the map parsed at the check
            // step. Other non-blank content is parsed here. Blank content makes the code read the
            // version file from disk.
            if (!PreCheck.isAnyBlank(localVersionLanguageContent)
                    && mLanguagesVersionMaps != null && mLanguagesVersionMaps.size() > 0) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "本地语言版本文件已加载");
            } else if (!PreCheck.isAnyBlank(localVersionLanguageContent) && !localVersionLanguageContent.contains("您当前网络不佳，请稍后再试")) {
                mLanguagesVersionMaps = MapUtil.getInstance().getMapParams(localVersionLanguageContent);
            } else {
                LocalLanguageUrlContentUtil urlContentUtil = new LocalLanguageUrlContentUtil(mActivity.get(), "languageConfig");
                String languageContent = urlContentUtil.getLanguageVersionLocalContent();

                if (!PreCheck.isAnyBlank(languageContent) && !localVersionLanguageContent.contains("您当前网络不佳，请稍后再试")) {
                    mLanguagesVersionMaps = MapUtil.getInstance().getMapParams(languageContent);
                }
            }
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "===init language===初始化可供选择语言列表");
            // The list comes from whichever version map is now present. If there is none, it holds
            // only the spare language.
            mLanguagesCodeList = new ArrayList<>();
            if (mLanguagesVersionMaps != null && mLanguagesVersionMaps.size() > 0) {
                for (Object key : mLanguagesVersionMaps.keySet()) {
                    String code = key.toString();
                    String value = String.valueOf(MapUtil.getInstance().getMapParams(mLanguagesVersionMaps.get(code)).get("name"));
                    mLanguagesCodeList.add(new LanguageTypeBean(code, value));
                }
            } else {
                mLanguagesCodeList.add(new LanguageTypeBean(mSpareLangCode, mSpareLangName));
            }
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "===init language===加载对应语言包");
            /* 读取本地语言包文件，初始化文本数据 */
            String version = (String) SharedPreferencesUtil.get(mActivity.get(), "localization_language_tags_file", mLanguageCode, "0");
            LocalLanguageUrlContentUtil contentUtil = new LocalLanguageUrlContentUtil(mActivity.get(), mLanguageCode, version, mLanguageCode + "_text");
            String languageContent = contentUtil.getLanguageLocalContent();
            if (!PreCheck.isAnyBlank(languageContent)) {
                final Map<String, Object> languageMaps = MapUtil.getInstance().getMapParams(languageContent);
                // Only a pack that parses to a non-empty map updates the saved choice and
                // mCurrentLanguageCode, so a failed switch leaves the earlier choice saved.
                if (!(languageMaps == null || languageMaps.isEmpty())) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "===获取本地数据正常===");
                    mLanguagesMaps = languageMaps;
                    SharedPreferencesUtil.put(mActivity.get(), "localization_language_tags_file", LANGUAGE_CHOOSE_TYPE, mLanguageCode);
                    mCurrentLanguageCode = mLanguageCode;
                } else {
                    // The result is reported as a failure even when an earlier table is kept in
                    // use.
                    status = "0";
                    msg = "fail";
                    // The earlier table is kept, and the unusable pack folder is removed. On the
                    // next check the versions are equal and the file is missing, so a new download
                    // is queued.
                    if (mLanguagesMaps != null && mLanguagesMaps.size() > 0) {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "===获取本地数据失败，保持原数据不变===");
                        LocalLanguageUrlContentUtil contentUtil2 = new LocalLanguageUrlContentUtil(mActivity.get(), mLanguageCode, version, mLanguageCode + "_text");
                        String path = contentUtil2.getLanguageFileOnlyPath();
                        deleteDirectory(mActivity.get().getFilesDir().getAbsolutePath() + path);
                    } else {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "===获取本地数据失败，再次尝试备用数据===");

                        LocalLanguageUrlContentUtil contentUtil2 = new LocalLanguageUrlContentUtil(mActivity.get(), mLanguageCode, version, mLanguageCode + "_text");
                        String path = contentUtil2.getLanguageFileOnlyPath();
                        deleteDirectory(mActivity.get().getFilesDir().getAbsolutePath() + path);

                        // With no earlier table, the bundled asset text is loaded and the current
                        // code becomes the spare code.
                        LocalLanguageUrlContentUtil languageUrlContentUtil = new LocalLanguageUrlContentUtil(mActivity.get());
                        String languageContentBackup = languageUrlContentUtil.getAssetsLanguageLocalContent();
                        mLanguagesMaps = MapUtil.getInstance().getMapParams(languageContentBackup);
                        mCurrentLanguageCode = mSpareLangCode;
                    }
                }
            } else {
                status = "0";
                msg = "fail";
                // An empty or missing pack leaves the earlier table in place, or loads the bundled
                // asset text when there is none.
                if (mLanguagesMaps != null && mLanguagesMaps.size() > 0) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "===本地数据为空,回归之前的数据===");
                } else {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "===本地数据为空，启动备用数据===");
                    LocalLanguageUrlContentUtil languageUrlContentUtil = new LocalLanguageUrlContentUtil(mActivity.get());
                    String languageContentBackup = languageUrlContentUtil.getAssetsLanguageLocalContent();
                    mLanguagesMaps = MapUtil.getInstance().getMapParams(languageContentBackup);
                    mCurrentLanguageCode = mSpareLangCode;
                }
            }

            // When that plug is supported, it is started with a JSON object holding "lan". That
            // value is always mLanguageCode, even when the spare language was loaded instead.
            if (PlugManager.getInstance().isPlugSupport("Aihelp")) {
                if (mActivity.get() != null) {
                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("lan", mLanguageCode);
                    String value = JsonUtil.getInstance().toJson(values);
                    PlugManager.getInstance().getToolPlug("Aihelp", mActivity.get()).start(mActivity.get(), null, value);
                }
            }

            notify(status, msg, mLanguageCode, callback);

        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "initLanguages异常！！！！！ " + e.getMessage(), e);

            // The bundled asset text is the last fallback. If loading it also throws, an error is
            // reported and a Toast is shown, and the early return stops a second notify.
            String fallbackMsg;
            try {
                LocalLanguageUrlContentUtil languageUrlContentUtil = new LocalLanguageUrlContentUtil(mActivity.get());
                String languageContentBackup = languageUrlContentUtil.getAssetsLanguageLocalContent();
                mLanguagesMaps = MapUtil.getInstance().getMapParams(languageContentBackup);
                mCurrentLanguageCode = mSpareLangCode;
                fallbackMsg = "初始化异常 采用备用文件:" + e.getMessage();
            } catch (Exception e1) {
                notify("0", "Error. Please restart the application. " + e.getMessage(), mLanguageCode, callback);
                // This runs on a worker thread, so the Toast has to be posted to the UI thread. With the
                // Activity already gone there is nothing to show it on.
                final Activity activity = mActivity.get();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Error. Please restart the application.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }
            notify("0", fallbackMsg, mLanguageCode, callback);
        }
    }

    /**
     * 处理通知
     *
     * @param status       当前状态
     * @param msg          提示信息
     * @param languageCode 语言code
     * @param callback     回调
     */
    private void notify(String status, String msg, String languageCode, Callable<String> callback) {
        // Sends status, msg and result as JSON to the callback first. The global listener then
        // gets the same fields plus cType, which is added only after the callback's JSON was
        // built. If anything throws, the callback receives the exception message instead.
        try {
            Map<String, String> temp = new HashMap<>();
            temp.put("status", status);
            temp.put("msg", msg);
            temp.put("result", languageCode);
            if (callback != null) {
                String value = JsonUtil.getInstance().toJson(temp);
                callback.call(value);
            }
            if (mGlobalCallback != null) {
                temp.put("cType", "LocalizationLanguageCallback");
                mGlobalCallback.call(JsonUtil.getInstance().toJson(temp));
            }
        } catch (Throwable t) {
            if (callback != null) {
                callback.call(t.getMessage());
            }
        }
    }

    /**
     * 根据语言code获取文本内容
     *
     * @param key 获取文本key
     * @return 当前语言对应文本
     */
    public String getLanguageText(String key) {
        // Returns an empty string when no table is loaded or the key is missing. Otherwise
        // String.valueOf gives the string form of whatever is stored.
        if (mLanguagesMaps == null || mLanguagesMaps.isEmpty()) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "语言信息为空");
            return "";
        }
        if (mLanguagesMaps.get(key) == null) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "无对应翻译");
            return "";
        }
        return String.valueOf(mLanguagesMaps.get(key));
    }


    /**
     * 获取系统当前使用的语言代码
     *
     * @return 系统语言
     */
    public String getSystemLanguage() {
        // mActivity is null until switchLanguage first runs, and then an empty string is returned.
        if (mActivity != null) {
            return PhoneUtil.getLanguage(mActivity.get());
        }
        return "";
    }

    /**
     * Holds the single instance so it is created only when getInstance is first called.
     */
    private static class LocalLanguageUtilHolder {
        private final static LocalLanguageUtil INSTANCE = new LocalLanguageUtil();
    }
}
