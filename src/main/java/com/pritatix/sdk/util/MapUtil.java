/*
 * A lazily created singleton that turns a JSON string or an existing Map into a Map<String,
 * Object>. JSON input is flattened one level deep, with every value stored as its string form.
 */
package com.pritatix.sdk.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * map 解析工具
 */
public class MapUtil {

    private MapUtil() {
    }

    public static MapUtil getInstance() {
        return MapUtilHolder.INSTANCE;
    }

    /**
     * Loaded on the first getInstance call, so the single instance is created then.
     */
    private static class MapUtilHolder {
        private static final MapUtil INSTANCE = new MapUtil();
    }

    /**
     * jsonObject to Map<String,Object>
     */
    private Map<String, Object> jsonToHashMap(JSONObject json) throws Exception {
        Map<String, Object> tmpMap = new HashMap<>();

        try {
            Iterator it = json.keys();
            while (it.hasNext()) {
                String tmpKey = String.valueOf(it.next());
                // optString turns numbers, booleans, nested objects and arrays into strings. For
                // example, {"a":1,"b":{"c":2}} gives "a"→"1" and "b"→"{\"c\":2}".
                Object tmpValue = json.optString(tmpKey);
                tmpMap.put(tmpKey, tmpValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmpMap;
    }

    /**
     * 解析map 或者json
     */
    public Map<String, Object> getMapParams(Object data) {
        Map<String, Object> map = null;
        try {
            if (data == null) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "data 不能为空！");
                return null;
            }
            if (data instanceof String) {
                map = jsonToHashMap(new JSONObject((String) data));
            } else if (data instanceof Map) {
                // An unchecked cast that returns the caller's own map instance, so changes through
                // the result affect that map.
                map = (Map<String, Object>) data;
            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "data 必须为map对象或者json字符串！");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Malformed JSON makes the JSONObject constructor throw. The catch leaves map null, so
        // null is returned.
        return map;
    }

}
