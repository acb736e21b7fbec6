package com.util;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * True when the string is null or has no characters.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
