/*
 * Serves two dialogs chosen by the exit_param argument: an exit confirmation, or a two-item menu
 * for the user given by user_id_param. onCreate reads the arguments and onCreateDialog builds the
 * matching dialog. Clicks go to DialogClickListener with index 0 for exit and 1 for the menu, and
 * that listener reads userId, suspended and pendingAction directly from this fragment.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;

import app.callbacks.DialogCallback;

/**
 * To suspend or delete a user, or to confirm an exit
 */

public class UserSuspendDialogFragment extends DialogFragment {
    public long userId;
    public boolean suspended;
    public boolean exit;
    /**
     * Nothing here sets pendingAction; DialogClickListener's exit branch removes a group only if a
     * caller assigned it before the click.
     */
    public DialogCallback pendingAction;

    public UserSuspendDialogFragment() {
    }

    public UserSuspendDialogFragment(int ignored) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.exit = getArguments().getBoolean("exit_param");
            // In exit mode userId and suspended keep their defaults of 0 and false, and with no
            // arguments at all the fragment shows the user menu for id 0.
            if (!this.exit) {
                this.userId = getArguments().getLong("user_id_param");
                this.suspended = getArguments().getBoolean("user_suspended_param");
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DefaultDialog);
        if (exit) {
            builder.setTitle(getString(R.string.lbl_exit_group));
            builder.setPositiveButton(getString(R.string.option_delete), new DialogClickListener(this, 0));
            // The negative button just dismisses, leaving pendingAction untouched.
            builder.setNegativeButton(getString(R.string.lbl_mute), null);
        } else {
            builder.setTitle(getString(R.string.lbl_user_mng_options));
            String[] options = new String[2];
            // Item 0's label shows the current state, so a suspended user sees lbl_suspend_off;
            // DialogClickListener maps item 0 to the suspend toggle and item 1 to delete, so this
            // order must match.
            if (suspended) {
                options[0] = getString(R.string.lbl_suspend_off);
            } else {
                options[0] = getString(R.string.lbl_suspend_on);
            }
            options[1] = getString(R.string.lbl_delete);
            builder.setNegativeButton(getString(R.string.lbl_button_cancel), null);
            builder.setItems(options, new DialogClickListener(this, 1));
        }
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(false);
        return d;
    }

}
