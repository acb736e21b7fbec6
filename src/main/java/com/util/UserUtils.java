package com.util;

import com.base.PreferenceHelper;

/**
 * Names shown for users in lists.
 */
public class UserUtils {

    /**
     * The name of a user whose record has no nickname: the signed-in user's own nickname when the
     * id is theirs, else "用户" and the id.
     */
    public static String getNickName(String userId) {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        if (userId.equals(prefs.getString("uid")) && StringUtils.isNotEmpty(prefs.getString("nickname"))) {
            return prefs.getString("nickname");
        }
        return "用户" + userId;
    }
}
