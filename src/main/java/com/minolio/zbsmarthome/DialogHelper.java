/*
 * Builds and shows a two-button AlertDialog in one call; the resource-id overload turns each id
 * into text through the context and passes it on to the CharSequence overload.
 */
package com.minolio.zbsmarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Confirmation dialog with an OK and a cancel button.
 */
public class DialogHelper {

    public static void Confirm(Context context, int title, int message, int okText,
            DialogInterface.OnClickListener okListener, int cancelText,
            DialogInterface.OnClickListener cancelListener) {
        Confirm(context, context.getText(title), context.getText(message), context.getText(okText),
                okListener, context.getText(cancelText), cancelListener);
    }

    public static void Confirm(Context context, CharSequence title, CharSequence message,
            CharSequence okText, DialogInterface.OnClickListener okListener,
            CharSequence cancelText, DialogInterface.OnClickListener cancelListener) {
        // Shown at once; a null listener leaves that button only dismissing the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .show();
    }
}
