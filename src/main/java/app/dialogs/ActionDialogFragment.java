/*
 * Builds a two-button alert whose title, message and button labels all come from the fragment
 * arguments ("title", "question", "positive", "negative"). Both buttons use ActionClickListener:
 * code 0 connects the device in anchor, and code 1 does nothing. The caller must set anchor before
 * the positive button is tapped, or that tap also does nothing.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;

import app.devices.DeviceItemHolder;

public class ActionDialogFragment extends DialogFragment {

    public int requestCode;
    public int extra;
    /**
     * Device that the positive button connects through MainApp's gaia layer; while it is null the
     * positive button does nothing.
     */
    public DeviceItemHolder anchor;

    public ActionDialogFragment() {
    }

    public ActionDialogFragment(int i) {
    }

    @Override
    public final void onAttach(Activity context) {

        super.onAttach(context);
        if (anchor == null) {
            getTargetFragment();
        }
    }

    @Override // android.app.DialogFragment
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // These are read on every build of the dialog, so recreation picks them up again; a
        // missing key reads as 0.
        requestCode = arguments.getInt("request_code");
        extra = arguments.getInt("extra");

        // Cria o construtor do diálogo.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialog);

        // Configure o diálogo.
        builder.setTitle(arguments.getString("title"));
        builder.setMessage(arguments.getString("question"));

        builder.setPositiveButton(
                arguments.getString("positive"),
                new ActionClickListener(this, 0));

        builder.setNegativeButton(
                arguments.getString("negative"),
                new ActionClickListener(this, 1));

        // Cria um diálogo.
        Dialog dialog = builder.create();
        // A touch outside does not dismiss the alert, so the user has to choose a button.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
