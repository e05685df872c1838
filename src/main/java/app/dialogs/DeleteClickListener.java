/*
 * Sends the delete dialog's answer back to its target fragment through onActivityResult, with
 * request code 200. Action 0 (yes) sends result 2 and an intent carrying the id to delete. Any
 * other action sends result 0 with no intent. With no target fragment, a tap only closes the
 * dialog.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

public final class DeleteClickListener implements DialogInterface.OnClickListener {

    /**
     * 0 means the user confirmed; every other value is treated as a refusal.
     */
    public final int action;

    public final DeleteDialogFragment dialog;

    public DeleteClickListener(DeleteDialogFragment deleteDialogFragment, int action) {
        this.action = action;
        this.dialog = deleteDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {

        switch (action) {

            case 0: {

                DeleteDialogFragment deleteDialogFragment = this.dialog;

                if (deleteDialogFragment.getTargetFragment() != null) {

                    int DELETE_DIALOG = 200;
                    int RESULT_DELETE = 2;
                    Intent intent = new Intent();
                    // targetId was read from the "id_to_delete" argument in
                    // DeleteDialogFragment.onCreate.
                    intent.putExtra("id_response_param", deleteDialogFragment.targetId);
                    deleteDialogFragment.getTargetFragment().onActivityResult(DELETE_DIALOG, RESULT_DELETE, intent);
                }
                break;
            }

            default: {

                DeleteDialogFragment deleteDialogFragment = this.dialog;
                if (deleteDialogFragment.getTargetFragment() != null) {

                    // Same request code 200 as the confirm path, so the target tells the two apart
                    // only by the result code.
                    deleteDialogFragment.getTargetFragment().onActivityResult(200, 0, null);
                }
            }
        }
    }
}
