package com.pritatix.sdk.util;

import b.d.c.f;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

/**
 * json 工具类
 */
public class JsonUtil {

    /**
     * json 编解码器，同时提供 toJson
     */
    public static class JsonCodec extends f {

        JsonCodec(Gson gson) {
            super(gson);
        }

        public String toJson(Object src) {
            return t(src);
        }
    }

    private static final JsonCodec INSTANCE = new JsonCodec(new Gson());

    private static final JsonCodec INSTANCE_NO_CODE = new JsonCodec(new GsonBuilder().disableHtmlEscaping().create());

    public static JsonCodec getInstance() {
        return INSTANCE;
    }

    /**
     * 不转义 html 字符的编解码器
     */
    public static JsonCodec getInstanceNoCode() {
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
