/*
 * Resolves the language code the SDK should use. A choice saved in shared preferences wins.
 * Otherwise a code is built from the device locale. getLanguageCode reads the saved value through
 * getLastTimeLanguageCode and falls back to getSdkSysLanguageCode when it is blank. The system
 * path maps Chinese locales to a region tag and Portuguese to "pt-BR" or "pt". It reduces every
 * other locale to its bare language part.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * 语言
 */
public class LanguageUtil {

    /**
     * 从sp获取到上次的语言版本
     */
    public static String getLastTimeLanguageCode(Context context) {

        String lastLanguageCode = "";

        try {
            // Reads key "type" from file "localization_language_tags_file" with default "". Any
            // exception, including a stored non-string value failing the cast, leaves "", so
            // getLanguageCode falls back to the system language.
            lastLanguageCode = (String) SharedPreferencesUtil.get(context, "localization_language_tags_file",
                    "type", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastLanguageCode;
    }

    /**
     * 获取上次使用的语言，没有则取系统语言
     */
    public static String getLanguageCode(Context context) {
        //上次使用的
        String languageCodeLastTime = getLastTimeLanguageCode(context);
        if (PreCheck.isAnyBlank(languageCodeLastTime)) {
            //之前没有使用过，取系统语言
            return getSdkSysLanguageCode(context);
        }
        //使用历史
        return languageCodeLastTime;
    }

    /**
     * 系统语言标识
     */
    public static String getSdkSysLanguageCode(Context context) {
        String langCode = "";

        if (context == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "context不能为空");
            return langCode;
        }

        try {
            int sysVersion = Build.VERSION.SDK_INT;
            Locale currentLocale;
            // getLocales() exists from API 24 (N) upward; older devices use the single locale
            // field instead.
            if (sysVersion >= Build.VERSION_CODES.N) {
                currentLocale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                currentLocale = context.getResources().getConfiguration().locale;
            }
            if (null != currentLocale) {
                StringBuilder builder = new StringBuilder();
                builder.append(currentLocale.getLanguage());
                builder.append("-");
                builder.append(currentLocale.getCountry());
                // For example, a zh_TW locale gives "zh-TW", and a locale with no country gives
                // "zh-", which the "zh-" check below maps to zh-CN.
                String sysLang = builder.toString();
                if (!PreCheck.isAnyBlank(sysLang)) {
                    sysLang = sysLang.toLowerCase();
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "getSdkSysLanguageCode===sysLang转小写=" + sysLang);
                    if (sysLang.startsWith("zh")) {
                        String script = "";
                        //中文简体，以及各地区中文处理
                        if (sysVersion >= Build.VERSION_CODES.LOLLIPOP) {
                            // The script comes from the default locale rather than from
                            // currentLocale. It is read only from Lollipop up, so older devices
                            // keep "" and never match "Hans".
                            script = Locale.getDefault().getScript();
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "getSdkSysLanguageCode===script=" + script);
                        }

                        // The checks run in order and the first match wins. "zh-cn" and "zh-" give
                        // zh-CN, and a "Hans" script gives zh-CN even for "zh-tw". "zh-hk" gives
                        // zh-HK, and any unmatched Chinese locale gives zh-TW.
                        if (sysLang.contains("-cn") ||"zh-".equals(sysLang)||
                                "Hans".equals(script)) {
                            langCode = "zh-CN";
                        } else if (sysLang.contains("hk")) {
                            langCode = "zh-HK";
                        } else if (sysLang.contains("mo")) {
                            langCode = "zh-MO";
                        } else if (sysLang.contains("sg")) {
                            langCode = "zh-SG";
                        } else {
                            //其余都返回TW版本
                            langCode = "zh-TW";
                        }

                    } else if (sysLang.startsWith("pt")) {
                        if ("pt-br".equals(sysLang)) {
                            langCode = "pt-BR";
                        } else {
                            langCode = "pt";
                        }
                    } else {
                        // For example, "en-us" gives "en" and "fr-" gives "fr", because split
                        // drops the trailing empty string.
                        String[] split = sysLang.split("-");
                        if (null != split && split.length > 0) {
                            langCode = split[0];
                        }
                    }
                }
            }

            BaseUtil.logDebugMsg(ConstantUtil.TAG, "getSdkSysLanguageCode===langCode=" + langCode);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns "" when the context or locale is null or when any step throws.
        return langCode;
    }


}
