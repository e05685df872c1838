/*
 * Routes clicks from UserSuspendDialogFragment's dialogs, with index choosing the branch: 0 is the
 * exit confirmation, and any other value is the user options list, where which is the tapped item.
 * The exit branch removes a group through GroupManager using the fragment's pendingAction. The
 * options branch either reports a suspend toggle to the target fragment or opens a
 * DeleteDialogFragment aimed at that same target.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.group.GroupManager;
import app.groups.GroupMembersFragment;

/**
 * Handles the exit confirmation and the user management options
 */

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int index;
	public final UserSuspendDialogFragment target;

	public DialogClickListener(UserSuspendDialogFragment target, int index) {
		this.index = index;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (index) {
		case 0:
			/* removes the group referenced by the pending action, if any */
			if (target.pendingAction != null) {
				switch (target.pendingAction.action) {
				case 16:
					// For action 16 the pending target must be a ResponseClickListener whose own
					// target is a GroupActionsDialogFragment, and the group id comes from that
					// fragment's group; other types make these casts throw ClassCastException.
					GroupManager.getInstance().removeGroup(((GroupActionsDialogFragment) ((ResponseClickListener) target.pendingAction.target).target).group.id);
					break;
				default:
					// Any other action expects the pending target to be a GroupMembersFragment.
					GroupManager.getInstance().removeGroup(((GroupMembersFragment) target.pendingAction.target).groupId);
					break;
				}
			}
			break;
		default:
			switch (which) {
			case 0:
				Intent intent = new Intent();
				intent.putExtra("id_response_param", target.userId);
				// Result code 3 carries the inverted suspended flag, so a currently suspended user
				// is sent false and a non-suspended one true.
				intent.putExtra("state_response_param", !target.suspended);
				target.getTargetFragment().onActivityResult(target.getTargetRequestCode(), 3, intent);
				break;
			case 1:
				DeleteDialogFragment deleteDialog = new DeleteDialogFragment(0);
				Bundle args = new Bundle();
				args.putBoolean("is_group", false);
				args.putLong("id_to_delete", target.userId);
				deleteDialog.setArguments(args);
				// The delete confirmation reports to the same target fragment as this dialog, with
				// request code 0, and it receives is_group false and the user id as arguments.
				deleteDialog.setTargetFragment(target.getTargetFragment(), 0);
				deleteDialog.show(target.getFragmentManager(), "confirm_dialog");
				break;
			}
			break;
		}
	}
}
