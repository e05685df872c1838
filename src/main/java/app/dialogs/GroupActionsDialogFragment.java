/*
 * Builds an item list of actions for a Channel that arrives as the serialized group_param
 * argument. Most labels flip with the channel's locked, isPublic, publicInvite and priority flags.
 * Taps go to a ResponseClickListener with index 3, which receives this fragment and so can read
 * group.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;

import app.group.Channel;
import app.group.GroupManager;

/**
 * Manage elements of a given group
 */

public class GroupActionsDialogFragment extends DialogFragment {

    public static final int UNSET = 0;


    public Channel group;

    public GroupActionsDialogFragment() {
    }

    public GroupActionsDialogFragment(int ignored) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, group stays null, and onCreateDialog then offers only the join
            // entry.
            this.group = (Channel) getArguments().getSerializable("group_param");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DefaultDialog);
        builder.setTitle(getString(R.string.lbl_actions));
        // Full actions appear only when the group's ownerId equals the manager's
        // activeGroupId; otherwise the list holds a single join entry.
        boolean isCurrent = group != null && group.ownerId == GroupManager.getInstance().activeGroupId;
        // Positions 0 to 5 hold the leave, lock/unlock, select/unselect, delete, exchange/default
        // and talk labels in that order, so any click handling by position depends on it.
        String[] options = new String[isCurrent ? 6 : 1];
        if (isCurrent) {
            options[0] = getString(R.string.lbl_just_leave);
            if(group.locked) {
                options[1] = getString(R.string.lbl_just_unlock);
            } else {
                options[1] = getString(R.string.lbl_just_lock);
            }
            if(group.isPublic) {
                options[2] = getString(R.string.lbl_just_unselect);
            } else {
                options[2] = getString(R.string.lbl_just_select);
            }
            options[3] = getString(R.string.lbl_just_delete);
            if(group.publicInvite) {
                options[4] = getString(R.string.lbl_just_exchange);
            } else {
                options[4] = getString(R.string.lbl_just_default);
            }
            // priority picks which string fills the lbl_just_talk format: true inserts the
            // upper-cased lbl_mute text, and false the upper-cased option_delete text.
            String talkStatus = group.priority ? getString(R.string.lbl_mute).toUpperCase() : getString(R.string.option_delete).toUpperCase();
            options[5] = String.format(getString(R.string.lbl_just_talk), talkStatus);
        } else {
            options[0] = getString(R.string.lbl_join);
        }
        // Cancel has no listener, so it only dismisses.
        builder.setNegativeButton(getString(R.string.lbl_button_cancel), null);
        builder.setItems(options, new ResponseClickListener(this, 3));
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(false);
        return d;
    }

}
