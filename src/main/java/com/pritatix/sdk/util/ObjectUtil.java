/*
 * Reflection helpers that turn an object's fields, or a map, into JSON text or
 * "key=value&key=value" strings. Fields come from getDeclaredFields, so inherited fields are not
 * seen. Values are mostly read through public getters named "get" plus the field name with its
 * first letter upper-cased by getMethodName. For Boolean and boolean fields, getObjectToJsonString
 * instead calls a method named exactly like the field. A field whose getter is missing or throws
 * is left out.
 */
package com.pritatix.sdk.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * 泛型对象 转换公共类
 */
public class ObjectUtil {

    /**
     * Any failure, including a missing getter, returns null, and both callers then skip the field.
     */
    private static Object getFieldValueByName(String fieldName, Object o) {
        try {
            String getter = "get" + getMethodName(fieldName);
            Method method = o.getClass().getMethod(getter);
            return method.invoke(o);
        } catch (Exception e) {
            return null;
        }
    }

    private static String getMethodName(String fieldName) throws Exception {
        byte[] items = fieldName.getBytes();
        // Shifts the first byte by 'A' - 'a', so only a lowercase ASCII first letter maps to its
        // capital. For example, "name" becomes "Name". An empty name throws here.
        items[0] = (byte) ((char) items[0] - 'a' + 'A');
        return new String(items);
    }

    /**
     * 对象所有属性 转换为json string
     *
     * @param obj 对象
     */
    public static String getObjectToJsonString(Object obj) {
        JSONObject json = new JSONObject();

        if (obj != null) {
            Field[] fields = obj.getClass().getDeclaredFields();

            for (Field field : fields) {
                // A field without its getter is left out; the other fields are still written.
                try {

                    // Types are matched by Type.toString(), such as "class java.lang.String".
                    // Primitive int, double and short fields give "int", "double" and "short",
                    // match no branch, and are skipped. Of the primitives, only boolean is
                    // handled.
                    if (field.getGenericType().toString().equals("class java.lang.String")) {
                        Method m = obj.getClass().getMethod("get" + getMethodName(field.getName()));

                        String val = (String) m.invoke(obj);

                        if (val != null) {
                            json.put(field.getName(), val);
                        } else {
                            // A null getter result is written as "" rather than being omitted or
                            // written as JSON null.
                            json.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString().equals("class java.lang.Integer")) {
                        Method m = obj.getClass().getMethod("get" + getMethodName(field.getName()));
                        Integer val = (Integer) m.invoke(obj);
                        if (val != null) {
                            json.put(field.getName(), val);
                        } else {
                            json.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString().equals("class java.lang.Double")) {
                        Method m = obj.getClass().getMethod("get" + getMethodName(field.getName()));

                        Double val = (Double) m.invoke(obj);
                        if (val != null) {
                            json.put(field.getName(), val);
                        } else {
                            json.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString().equals("class java.lang.Boolean")) {
                        // Looks up a method named exactly like the field, with no "get" or "is"
                        // prefix. For example, field "enabled" needs a public method enabled().
                        Method m = obj.getClass().getMethod(field.getName());

                        Boolean val = (Boolean) m.invoke(obj);

                        if (val != null) {
                            json.put(field.getName(), val);
                        } else {
                            json.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString().equals("boolean")) {
                        Method m = obj.getClass().getMethod(field.getName());

                        Boolean val = (Boolean) m.invoke(obj);

                        if (val != null) {
                            json.put(field.getName(), val);
                        } else {
                            json.put(field.getName(), "");
                        }
                    }

                    if (field.getGenericType().toString().equals("class java.util.Date")) {

                        Method m = obj.getClass().getMethod("get"
                                + getMethodName(field.getName()));
                        Date val = (Date) m.invoke(obj);

                        if (val != null) {
                            // Stored as the Date object itself. When the JSON text is written, it
                            // appears as its toString() string.
                            json.put(field.getName(), val);
                        } else {
                            json.put(field.getName(), "");
                        }
                    }
                    if (field.getGenericType().toString().equals("class java.lang.Short")) {
                        Method m = obj.getClass().getMethod("get" + getMethodName(field.getName()));

                        Short val = (Short) m.invoke(obj);

                        if (val != null) {
                            json.put(field.getName(), val);
                        } else {
                            json.put(field.getName(), "");
                        }
                    }

                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return json.toString();
    }

    /**
     * map 转换 参数（字符串）
     *
     * @param param 参数
     */
    public static String map2HttpParams(Map<String, ?> param) {
        StringBuffer p = new StringBuffer();
        // Values go through String.valueOf, so null becomes "null". Nothing is URL-encoded. For
        // example, {a=1, b=x} gives "a=1&b=x" in the map's iteration order.
        for (Map.Entry<String, ?> entry : param.entrySet()) {
            p.append(entry.getKey()).append("=").append(String.valueOf(entry.getValue())).append("&");
        }
        // Removes the last "&". An empty map has nothing to remove and gives "".
        if (p.length() > 0) {
            p.deleteCharAt(p.length() - 1);
        }
        return p.toString();
    }

    /**
     * 对象转换 参数（字符串）
     *
     * @param obj 对象
     */
    public static String obj2HttpParams(Object obj) {
        StringBuilder sb = new StringBuilder();

        if (obj != null) {

            Class c = obj.getClass();

            Field[] fields = c.getDeclaredFields();

            for (Field f : fields) {
                Object val = getFieldValueByName(f.getName(), obj);
                if (val != null) {
                    // "&" is added only between pairs, so no trailing one needs removing. Null
                    // values are skipped, unlike in map2HttpParams.
                    if (sb.length() != 0) {
                        sb.append("&");
                    }
                    sb.append(f.getName()).append("=").append(val);
                }
            }
        }

        return sb.toString();
    }

    /**
     * 对象转换 json字符串
     *
     * @param obj 对象
     */
    public static String obj2Json(Object obj) {
        JSONObject json = new JSONObject();

        if (obj != null) {

            Field[] fields = obj.getClass().getDeclaredFields();

            try {
                for (Field f : fields) {
                    Object val = getFieldValueByName(f.getName(), obj);
                    if (val != null) {
                        // Getter results are stored as they are. A value that is not a JSON type
                        // is written through its toString() when the text is produced.
                        json.putOpt(f.getName(), val);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return json.toString();
    }

    /**
     * map 转换 json字符串
     *
     * @param map map
     */
    public static String toJson(Map<String, ?> map) {
        if (map == null) {
            return "";
        }
        // A null map gives "" above, while an empty map gives "{}".
        JSONObject j = new JSONObject(map);
        return j.toString();
    }
}
