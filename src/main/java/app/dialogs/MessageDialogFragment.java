/*
 * Shows a one-button message dialog whose title and optional message come from arguments that
 * newInstance packs into a Bundle. onCreate reads them back, falling back to a warning title, and
 * onCreateDialog builds a dialog that cannot be cancelled. Its OK button goes to a
 * ResponseClickListener with index 2.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;

/**
 * Reusable simple dialogs for common use
 */

public class MessageDialogFragment extends DialogFragment {

    public static final int DEFAULT_CODE = 0;

    public String title;
    public String message;

    public MessageDialogFragment() {
    }

    public MessageDialogFragment(int ignored) {
    }

    /**
     * Creates a new instance of a dialog with the provided parameters, ready to be used
     */
    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment(0);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unused")
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DialogHost) {
            DialogHost sender = (DialogHost) context;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required; an instance made with a constructor and no setArguments call
        // throws NullPointerException here.
        Bundle args = getArguments();
        // Bundle.getString returns the default for a stored null as well as a missing key, so
        // newInstance(null, text) still gets the warning title.
        title = args.getString("title", getString(R.string.lbl_warning));
        message = args.getString("message", null);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DefaultDialog);
        builder.setTitle(title);
        // A null message leaves the dialog with only its title and the OK button.
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(getString(R.string.lbl_ok), new ResponseClickListener(this, 2));
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(false);
        // Together with the outside-touch setting, this blocks the back press too, so the OK
        // button is the only way to close the dialog.
        this.setCancelable(false);
        return d;
    }

}
