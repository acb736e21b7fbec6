package com.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimera.MicroClassPhone.R;

/**
 * Toasts with a tips icon (tips_error, tips_warning, tips_success, tips_smile) beside the message.
 */
public class ToastUtil {

    /** Durations above this are shown as a long toast, the others as a short one. */
    private static final int SHORT_DURATION_MS = 2000;

    public static void show(Context context, int iconRes, String msg) {
        show(context, iconRes, msg, SHORT_DURATION_MS);
    }

    public static void show(Context context, int iconRes, int msgRes) {
        show(context, iconRes, context.getString(msgRes), SHORT_DURATION_MS);
    }

    /**
     * Shows the toast for about durationMs: Android only offers a short (2 s) and a long (3.5 s)
     * toast, so anything above 2000 ms is shown long.
     */
    public static void show(Context context, int iconRes, String msg, int durationMs) {
        View view = LayoutInflater.from(context).inflate(R.layout.global_toast, null);
        ((ImageView) view.findViewById(R.id.tips_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.tips_msg)).setText(msg);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(durationMs > SHORT_DURATION_MS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
