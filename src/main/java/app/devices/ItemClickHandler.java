/*
 * Handles item clicks for three lists, chosen by kind: the device list (0), the group members list
 * (1) and the groups grid (any other value). onItemClick casts target to the fragment that kind
 * expects and reads the clicked item from that fragment's adapter. Connected devices open a
 * settings screen and unconnected ones ask the app's gaiaLayer to connect; a members list click
 * may open a dialog; a group choice is checked for lock and suspension before an event carrying
 * its id is posted.
 */
package app.devices;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltevex.activity.DualMikeSettingsActivity;
import com.raltevex.btaccessories.AccessoriesActivity;
import com.raltevex.mainapp.MainApp;

import app.callbacks.DialogCallback;
import app.bluetooth.CallController;
import app.dialogs.ActionDialogFragment;
import app.dialogs.MessageDialogFragment;
import app.dialogs.UserSuspendDialogFragment;
import app.messaging.EventBus;
import app.group.Channel;
import app.group.Member;
import app.groups.GroupMembersFragment;
import app.groups.GroupsFragment;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object target;

    public ItemClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        switch (this.kind) {
            case 0: {
                DeviceListFragment deviceListFragment = (DeviceListFragment) this.target;
                ListView listView = deviceListFragment.list;
                DeviceItem item = (DeviceItem) listView.getAdapter().getItem(position);
                if (item != null) {
                    if (item.isConnected()) {
                        int deviceType = item.deviceType;
                        // Without an AccessoriesHost listener nothing happens; the listener is
                        // used as an AccessoriesActivity context to start
                        // DualMikeSettingsActivity.
                        if (deviceListFragment.listener != null) {
                            Context context = (AccessoriesActivity) deviceListFragment.listener;
                            // Types 2, 8 and 4 pass their own value as the "type" extra; any other
                            // type starts the screen with no extra.
                            if (deviceType == 2) {
                                context.startActivity(new Intent(context, DualMikeSettingsActivity.class).putExtra("type", 2));
                            } else if (deviceType == 8) {
                                context.startActivity(new Intent(context, DualMikeSettingsActivity.class).putExtra("type", 8));
                            } else if (deviceType == 4) {
                                context.startActivity(new Intent(context, DualMikeSettingsActivity.class).putExtra("type", 4));
                            } else {
                                context.startActivity(new Intent(context, DualMikeSettingsActivity.class));
                            }
                        }
                    } else if (MainApp.instance.gaiaLayer.connectDevice(item, false)) {
                        String question = deviceListFragment.getString(2131886117);
                        String connect = deviceListFragment.getString(2131886232);
                        String cancel = deviceListFragment.getString(2131886206);
                        // The bundle carries request code 0 and no title, and the clicked item is
                        // attached as the dialog's anchor inside a DeviceItemHolder.
                        ActionDialogFragment dialog = new ActionDialogFragment(0);
                        Bundle bundle = new Bundle();
                        bundle.putInt("request_code", 0);
                        bundle.putString("title", null);
                        bundle.putString("question", question);
                        bundle.putString("positive", connect);
                        bundle.putString("negative", cancel);
                        bundle.putInt("extra", 0);
                        dialog.setArguments(bundle);
                        dialog.anchor = new DeviceItemHolder(item);
                        dialog.show(deviceListFragment.getActivity().getFragmentManager(), "confirm_dialog");
                    }
                }
                break;
            }
            case 1: {
                GroupMembersFragment membersFragment = (GroupMembersFragment) this.target;
                // Only the position one past the last adapter item reacts; e.g. with 3 members, a
                // click at position 3 opens the dialog and positions 0 to 2 do nothing.
                if (position == membersFragment.memberAdapter.getCount()) {
                    UserSuspendDialogFragment dialog = new UserSuspendDialogFragment(0);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("exit_param", true);
                    dialog.setArguments(bundle);
                    dialog.pendingAction = new DialogCallback(membersFragment, 17);
                    dialog.show(membersFragment.getFragmentManager(), "edituserdialog");
                }
                break;
            }
            default: {
                GroupsFragment groupsFragment = (GroupsFragment) this.target;
                Channel channel = (Channel) groupsFragment.gridView.getAdapter().getItem(position);
                Member member = channel.findMember();
                // Checks run in order: a locked channel shows one message, then a suspended member
                // shows another; findMember returning null counts as not suspended.
                if (channel.locked) {
                    MessageDialogFragment.newInstance(null, groupsFragment.getResources().getString(2131886344)).show(groupsFragment.getFragmentManager(), "genericdialog");
                } else if (member == null || !member.suspended) {
                    // The long id is cast to int for the event argument, so ids beyond int range
                    // wrap. After posting, any dialing call is released and back is pressed on the
                    // activity.
                    EventBus.getInstance().send(501, (int) id, 0, null);
                    CallController.getInstance().releaseIfDialing();
                    groupsFragment.getActivity().onBackPressed();
                } else {
                    String message = groupsFragment.getResources().getString(2131886635);
                    MessageDialogFragment.newInstance(null, message).show(groupsFragment.getFragmentManager(), "genericdialog");
                }
                break;
            }
        }
    }
}
