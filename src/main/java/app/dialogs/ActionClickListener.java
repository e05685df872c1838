package app.dialogs;

import android.content.DialogInterface;

import com.raltevex.mainapp.MainApp;

import app.devices.DeviceItemHolder;

/**
 * Dialog-button listener. The positive action connects the anchored device even though another one
 * is connected; every other action does
 * nothing.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final ActionDialogFragment dialog;

    public ActionClickListener(ActionDialogFragment actionDialogFragment, int action) {
        this.action = action;
        this.dialog = actionDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {

        switch (action) {

            case 0: {
                ActionDialogFragment actionDialogFragment = this.dialog;
                DeviceItemHolder deviceItemHolder = actionDialogFragment.anchor;
                // An unset anchor makes confirming a no-op.
                if (deviceItemHolder != null)
                    MainApp.instance.gaiaLayer.connectDevice(deviceItemHolder.item, true);
                break;
            }

            default: {
                // A resposta negativa não altera nada.
                break;
            }
        }
    }
}
