/*
 * Holds two shared Gson instances and parses JSON text into a map through MapUtil.
 */
package com.pritatix.sdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

/**
 * json 工具类
 */
public class JsonUtil {

    private static final Gson INSTANCE = new Gson();

    /**
     * Leaves <, >, & and similar characters as they are instead of writing them as unicode
     * escapes.
     */
    private static final Gson INSTANCE_NO_CODE = new GsonBuilder().disableHtmlEscaping().create();

    public static Gson getInstance() {
        return INSTANCE;
    }

    /**
     * 不转义 html 字符的编解码器
     */
    public static Gson getInstanceNoCode() {
        return INSTANCE_NO_CODE;
    }

    /**
     * 解析 json 对象，值均转为字符串；空或非法时返回 null
     */
    public static Map<String, Object> fromJson(String json) {
        if (PreCheck.isAnyBlank(json)) {
            return null;
        }
        return MapUtil.getInstance().getMapParams(json);
    }
}
