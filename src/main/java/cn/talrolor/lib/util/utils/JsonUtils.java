/*
 * Wraps fastjson parsing and serialising so callers get null instead of an exception. Empty input
 * is not parsed, and any exception is printed and swallowed. fromJson is only an alias of
 * parseObject.
 */
package cn.talrolor.lib.util.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

import cn.talrolor.lib.util.text.StringUtils;

public class JsonUtils {

    public static <T> List<T> parseArray(String jsonString, Class<T> clazz) {
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                return JSON.parseArray(jsonString, clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static <T> T parseObject(String jsonString, Class<T> clazz) {
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                return JSON.parseObject(jsonString, clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static <T> T fromJson(String jsonString, Class<T> clazz) {
        return parseObject(jsonString, clazz);
    }

    /**
     * Null is handed straight to fastjson rather than checked first; a failure leaves the result
     * null.
     */
    public static String toJsonString(Object object) {
        String jsonString = null;
        try {
            jsonString = JSON.toJSONString(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

}
