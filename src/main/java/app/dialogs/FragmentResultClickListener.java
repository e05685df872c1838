/*
 * Turns a ConfirmGroupDialogFragment button click into an onActivityResult call on that fragment's
 * target, with request code 1 and no Intent. Index 0 sends RESULT_OK and any other index sends
 * RESULT_CANCELED; the which argument is not read.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Communicates the dialog result to the triggering fragment
 * To be used as listener for a dialog
 */

public final class FragmentResultClickListener implements DialogInterface.OnClickListener {
	public final int index;
	public final ConfirmGroupDialogFragment target;

	public FragmentResultClickListener(ConfirmGroupDialogFragment target, int index) {
		this.index = index;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (index) {
		case 0:
			// With no target fragment set, the click is dropped silently.
			if (target.getTargetFragment() != null) {
				target.getTargetFragment().onActivityResult(1, Activity.RESULT_OK, null);
			}
			break;
		default:
			if (target.getTargetFragment() != null) {
				target.getTargetFragment().onActivityResult(1, Activity.RESULT_CANCELED, null);
			}
			break;
		}
	}
}
