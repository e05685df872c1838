/*
 * Yes/no dialog that asks whether to delete a group or a user. onCreate reads the arguments before
 * onCreateDialog runs, so the message choice sees isGroup. Both buttons go to DeleteClickListener,
 * which reports back to the target fragment.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;

public class DeleteDialogFragment extends DialogFragment {

    public boolean isGroup;
    public long targetId;

    public DeleteDialogFragment() {
    }

    public DeleteDialogFragment(int i) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When "is_group" is missing the default is true, so the group wording is shown.
        isGroup = getArguments().getBoolean("is_group", true);
        // When the argument is missing the id is 0L, and that value is passed back unchanged on
        // yes.
        targetId = getArguments().getLong("id_to_delete");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        int theme = R.style.CustomAlertDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme);

        builder.setTitle(getString(R.string.delete_title));

        if (isGroup) builder.setMessage(getString(R.string.question_delete_group));
        else builder.setMessage(getString(R.string.question_delete_user));

        builder.setPositiveButton(
                getString(R.string.yes),
                new DeleteClickListener(this, 0));

        builder.setNegativeButton(
                getString(R.string.no),
                new DeleteClickListener(this, 1));

        Dialog dialog = builder.create();
        // The dialog stays open on an outside touch, so the target always gets an answer from one
        // of the buttons.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
