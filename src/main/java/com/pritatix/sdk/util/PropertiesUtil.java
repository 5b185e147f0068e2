/*
 * Loads key/value settings from a UTF-8 properties file in assets into one static Properties table
 * and serves lookups by key. defaultProperties must run before the getters, or they see an empty
 * table. A failed load leaves the previous contents in place, because the table is replaced only
 * after a successful parse.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * sdk 配置文件（assets/pritatix_sdk.properties）读取
 */
public class PropertiesUtil {

    public static final String GAME = "game";

    public static final String CHANNEL_TYPE = "channelType";

    public static final String GAME_NAME = "gameName";

    public static final String SEA_CHANNEL_TAG = "seaChannelTag";

    public static final String LOG_SWITCH = "logSwitch";

    private static final String PROPERTIES_FILE = "pritatix_sdk.properties";

    private static final Properties mProperties = new Properties();

    /**
     * 加载 assets 下的配置文件
     */
    public static void defaultProperties(Context context) {
        // FileUtil is initialised here too, even when the properties file then fails to load.
        FileUtil.init(context);
        InputStream in = null;
        try {
            in = context.getAssets().open(PROPERTIES_FILE);
            // Parsed into a separate object first, so an error partway through the read never
            // leaves a half-filled table.
            Properties properties = new Properties();
            properties.load(new InputStreamReader(in, "UTF-8"));
            // Clear and putAll run together under the table's monitor, so the old contents are
            // replaced in a single step.
            synchronized (mProperties) {
                mProperties.clear();
                mProperties.putAll(properties);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "读取配置文件失败：" + PROPERTIES_FILE);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 配置值，不存在时返回 ""
     */
    public static String getPropertiesValue(String key) {
        String value = mProperties.getProperty(key);
        // A missing key reads as "", the same as a key set to an empty value.
        return value == null ? "" : value;
    }

    /**
     * 按分隔符拆分的配置值，不存在时返回 null
     */
    public static String[] getPropertiesValues(String key, String separator) {
        String value = mProperties.getProperty(key);
        if (value == null) {
            return null;
        }
        // separator is a regular expression, so "|" or "." must be escaped. Each piece is trimmed;
        // for example, "a, b" split on "," gives "a" and "b".
        String[] values = value.split(separator);
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }
}
