package cn.valrano.shop.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON through fastjson. A Kotlin isX property maps to the key x (isSuccess to success).
 */
public class JsonUtils {

    public static String beanToJson(Object bean) {
        return JSON.toJSONString(bean);
    }

    /**
     * Throws on malformed JSON; callers catch it.
     */
    public static <T> T jsonToBean(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
