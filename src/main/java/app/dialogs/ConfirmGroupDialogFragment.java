/*
 * Shows a two-button confirmation dialog whose message depends on the is_group argument, which
 * onCreate reads before onCreateDialog builds the dialog. Each button gets a
 * FragmentResultClickListener, and that listener reports the choice to this fragment's target
 * fragment.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;

/**
 * Asks for a confirmation and reports the answer to the target fragment
 */

public class ConfirmGroupDialogFragment extends DialogFragment {

    public boolean isGroup;

    public ConfirmGroupDialogFragment() {
    }

    public ConfirmGroupDialogFragment(int ignored) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here; a missing is_group key reads as false, which
        // selects the exit message.
        this.isGroup = getArguments().getBoolean("is_group");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(getActivity(), R.style.DefaultDialog);
        dBuilder.setTitle(getString(R.string.lbl_exit_confirm));
        if (isGroup) {
            dBuilder.setMessage(getString(R.string.msg_undone_deletion));
        } else {
            dBuilder.setMessage(getString(R.string.msg_exit_confirm));
        }
        // Index 0 makes the listener send RESULT_OK and the negative button's index 1 sends
        // RESULT_CANCELED, both with request code 1.
        dBuilder.setPositiveButton(getString(R.string.option_delete), new FragmentResultClickListener(this, 0));
        dBuilder.setNegativeButton(getString(R.string.lbl_mute), new FragmentResultClickListener(this, 1));
        Dialog d = dBuilder.create();
        // A back-press cancel still closes the dialog but fires neither listener, so the target
        // then gets no result at all.
        d.setCanceledOnTouchOutside(false);
        return d;
    }

}
