/*
 * Opens the suspend dialog for a long-pressed member row of GroupMembersFragment; its result comes
 * back as request 0 in that fragment's onActivityResult.
 */
package app.groups;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import app.dialogs.UserSuspendDialogFragment;
import app.group.Channel;
import app.group.GroupManager;
import app.group.Member;

public final class MemberLongClickListener implements AdapterView.OnItemLongClickListener {
    public final GroupMembersFragment fragment;

    public MemberLongClickListener(GroupMembersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        GroupManager manager = GroupManager.getInstance();
        GroupMembersFragment frag = this.fragment;
        Channel channel = manager.findChannel(frag.groupId);
        frag.group = channel;

        // the footer row is not a member
        if (channel != null && position != frag.memberAdapter.getCount()) {
            Member member = frag.group.findMember();
            // Same gate as the edit menu item: an unlocked group and a non-suspended member from
            // findMember.
            if (!frag.group.locked && member != null && !member.suspended) {
                ListAdapter adapter = frag.listView.getAdapter();
                Member item = (Member) adapter.getItem(position);
                // Rows whose groupId equals the group's ownerId may not be edited by a
                // public-only user unless canEdit is set.
                boolean isOwner = frag.group.ownerId == item.groupId;

                // The user's own row, whose id equals the active group id, never opens the dialog.
                if (item.groupId != GroupManager.getInstance().activeGroupId) {
                    // In a public group without canEdit, the owner's row does nothing while any
                    // other member row opens the dialog.
                    if (frag.canEdit || (frag.group.isPublic && !isOwner)) {
                        UserSuspendDialogFragment dialog = new UserSuspendDialogFragment(0);
                        Bundle args = new Bundle();
                        args.putBoolean("exit_param", false);
                        args.putLong("user_id_param", item.groupId);
                        args.putBoolean("user_suspended_param", item.suspended);
                        dialog.setArguments(args);
                        dialog.setTargetFragment(frag, 0);
                        dialog.show(frag.getFragmentManager(), "edituserdialog");
                    }
                }
            }
        }

        // Always true, so a long press never also fires the item click.
        return true;
    }
}
