/*
 * Builds a plain Dialog from the dialog_loading layout with the given message; the caller still
 * has to show it.
 */
package com.drasavio.app.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.drasavio.app.R;

public class LoadingDialog {

    public static Dialog createLoadingDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_loading);
        ((TextView) dialog.findViewById(R.id.loading_msg)).setText(msg);
        return dialog;
    }
}
