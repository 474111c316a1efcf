// Stand-in for the maker's JSON library, which is not to be fetched here: only the two calls this
// project makes, handed on to Gson.
package com.alibaba.fastjson;

import com.google.gson.Gson;

public class JSON {

    private static final Gson GSON = new Gson();

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }
}
