/*
 * Attaches the positive button's click handler after the edit dialog has appeared, because the
 * builder gave that button no listener.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.devices.ActionClickListener;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final EditNameImageDialog host;
    public final AlertDialog alertDialog;

    public DialogShowListener(EditNameImageDialog editNameImageDialog, AlertDialog alertDialog) {
        this.host = editNameImageDialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {

        // Configura o botão positivo.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A listener set directly on the Button replaces AlertDialog's own handler, which would
        // otherwise close the dialog on every tap.
        button.setOnClickListener(new ActionClickListener(this, 2));
    }
}
