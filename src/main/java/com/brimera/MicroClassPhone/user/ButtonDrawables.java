/*
 * Builds a StateListDrawable that swaps in the pressed drawable while a view is pressed and
 * enabled.
 */
package com.brimera.MicroClassPhone.user;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ButtonDrawables {
    public static StateListDrawable createStateDrawable(Drawable normal,Drawable pressed){
        StateListDrawable listDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states all match, so the
        // pressed-and-enabled entry must come before the enabled-only one. The empty state set
        // last catches disabled views, which then show the normal drawable.
        listDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        listDrawable.addState(new int[]{android.R.attr.state_enabled}, normal);
        listDrawable.addState(new int[]{}, normal);
        return listDrawable;
    }
}
