package com.util;

import android.app.Activity;
import android.os.Build;

public class ActivityUtil {

    /**
     * True when the activity is gone or going (null, finishing or destroyed), so no dialog may be
     * shown on it. The destroyed state is known from API 17.
     */
    public static boolean isDestroyed(Activity activity) {
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
