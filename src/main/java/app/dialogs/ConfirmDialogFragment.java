/*
 * Asks the user to confirm a removal, using fixed strings. The "remove" button goes through
 * ResponseClickListener action 0, which sends event 10000 on the EventBus only when onAttach found
 * a host implementing ConfirmDeleteHost. Cancel has no listener and only closes the dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Set only in onAttach; ResponseClickListener checks it for null before sending the confirm
     * event.
     */
    public ConfirmDeleteHost listener;

    public ConfirmDialogFragment() {
    }

    public ConfirmDialogFragment(int i) {
    }

    @Override
    public final void onAttach(Activity context) {

        super.onAttach(context);
        // Only a host that implements the interface is kept. Otherwise confirming does nothing.
        if (context instanceof ConfirmDeleteHost)
            listener = (ConfirmDeleteHost) context;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        int theme = R.style.CustomAlertDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme);

        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.delete_alert));

        builder.setPositiveButton(
                getString(R.string.remove),
                new ResponseClickListener(this, 0));

        // A null listener leaves the default behaviour, which just closes the dialog with no
        // callback.
        builder.setNegativeButton(
                getString(R.string.cancel),
                null);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
