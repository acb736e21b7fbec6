package com.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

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

    /**
     * True when the string is null or holds only whitespace.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Counts the non-overlapping occurrences of sub in source, e.g. "a.b.c" and "." give 2.
     */
    public static int countOf(String source, String sub) {
        if (isEmpty(source) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int index = source.indexOf(sub);
        while (index >= 0) {
            count++;
            index = source.indexOf(sub, index + sub.length());
        }
        return count;
    }

    /**
     * Keeps only letters and digits (Chinese characters count as letters), dropping the
     * punctuation and spaces that dictation adds, e.g. "你好。" gives "你好".
     */
    public static String cleanInput(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 密码应由6～15位数字或字母组成
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("[0-9A-Za-z]{6,15}");
    }

    /**
     * Appends the parameters to the URL as a query string, each key and value URL-encoded in
     * UTF-8. A null or empty map returns the URL unchanged.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        return buildUrl(url, params, "UTF-8");
    }

    /**
     * Appends the parameters to the URL as a query string ("?" or, when the URL already has a
     * query, "&"), each key and value URL-encoded with the given encoding. A null value is sent
     * empty.
     */
    public static String buildUrl(String url, Map<String, String> params, String encoding) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), encoding))
                        .append('=')
                        .append(URLEncoder.encode(value, encoding));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }
}
