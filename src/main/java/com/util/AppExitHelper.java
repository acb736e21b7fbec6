package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brimera.MicroClassPhone.main.MyApplication;

import java.lang.reflect.Field;

/**
 * Called when a screen with text input closes (onDestroy). The app-wide input method manager
 * keeps the last focused views, and through them the whole closed screen, until another view
 * takes focus; this drops those references when they belong to a closed screen.
 */
public class AppExitHelper {

    private static final String[] VIEW_FIELDS = {"mCurRootView", "mServedView", "mNextServedView"};

    public static void release(MyApplication app) {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        for (String name : VIEW_FIELDS) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                if (value instanceof View) {
                    Activity owner = findActivity(((View) value).getContext());
                    if (owner != null && ActivityUtil.isDestroyed(owner)) {
                        field.set(imm, null);
                    }
                }
            } catch (Exception e) {
                // the field is not there (or not reachable) on this Android version
            }
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
