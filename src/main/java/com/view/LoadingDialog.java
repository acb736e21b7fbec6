package com.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.brimera.MicroClassPhone.R;

/**
 * Spinner dialog shown while something loads. It is not cancelable unless the caller makes it so.
 */
public class LoadingDialog extends ProgressDialog {

    /** A dialog with the message "正在加载…". */
    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.global_loading));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /** A dialog with the given message. */
    public static LoadingDialog create(Context context, String message) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        return dialog;
    }
}
