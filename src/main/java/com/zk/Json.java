/*
 * Static helpers that turn any object into JSON text and parse JSON text back into a given class,
 * both through fastjson.
 */
package com.zk;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转换
 */
public class Json {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T toBean(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
