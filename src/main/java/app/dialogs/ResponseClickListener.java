/*
 * Click listener shared by several dialogs; the action code chooses what target is cast to and
 * what happens. Code 0 is ConfirmDialogFragment (sends a bus event), 1 is EditNameImageDialog
 * (discards the taken photo), 2 is MessageDialogFragment (sends result 0), 3 is
 * GroupActionsDialogFragment (picks a handler by list entry), and any other code is
 * PhoneNumberDialogFragment (sends a phone request). A code paired with the wrong target type
 * throws ClassCastException on click.
 */
package app.dialogs;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.raltevex.activity.ProfilationActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.group.Channel;
import app.group.GroupManager;
import app.profile.forms.ProfileHost;
import app.util2.FileUtils;

import app.callbacks.DialogCallback;

import app.messaging.EventBus;

public final class ResponseClickListener implements DialogInterface.OnClickListener {

    public final int action;

    /**
     * Dialog that owns the buttons; its real type depends on action.
     */
    public final Object target;

    public ResponseClickListener(Object dialog, int action) {
        this.action = action;
        this.target = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (action) {

            case 0: {
                if (((ConfirmDialogFragment) target).listener != null) {
                    // The host listener is not called here; its presence only gates sending event
                    // 10000.
                    EventBus.getInstance().send(10000);
                }
                break;
            }

            case 1: {
                // Descarta a foto tirada.
                EditNameImageDialog editNameImageDialog = (EditNameImageDialog) target;
                if (editNameImageDialog.photoPath != null) {
                    new File(editNameImageDialog.photoPath).delete();
                    // Cleared after deletion, so the path is neither saved nor deleted a second
                    // time.
                    editNameImageDialog.photoPath = null;
                }
                break;
            }

            case 2: {
                Fragment targetFragment = ((MessageDialogFragment) target).getTargetFragment();
                if (targetFragment != null) {
                    // The answer goes back under the target's own request code, as result 0 with
                    // no data.
                    targetFragment.onActivityResult(((MessageDialogFragment) target).getTargetRequestCode(), 0, null);
                }
                break;
            }

            case 3: {

                Channel channel;
                Intent intent;

                GroupActionsDialogFragment groupActionsDialogFragment = (GroupActionsDialogFragment) target;

                // which is the index of the tapped list entry; indexes outside 0–5 do nothing.
                switch (which) {

                    case 0: {
                        channel = groupActionsDialogFragment.group;
                        // When the group's ownerId equals the active group id, the target gets
                        // result 3 with the id. Otherwise a UserSuspendDialogFragment is opened
                        // with exit_param set and a DialogCallback(this, 16) as its pending
                        // action.
                        if (channel != null && channel.ownerId == GroupManager.getInstance().activeGroupId) {

                            intent = new Intent();
                            intent.putExtra("id_response_param", groupActionsDialogFragment.group.id);
                            groupActionsDialogFragment.getTargetFragment().onActivityResult(groupActionsDialogFragment.getTargetRequestCode(), 3, intent);
                        } else {
                            UserSuspendDialogFragment userSuspendDialogFragment = new UserSuspendDialogFragment(0);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("exit_param", true);
                            userSuspendDialogFragment.setArguments(bundle);
                            userSuspendDialogFragment.pendingAction = new DialogCallback(this, 16);
                            userSuspendDialogFragment.show(groupActionsDialogFragment.getFragmentManager(), "edituserdialog");
                        }
                        break;
                    }

                    case 1: {
                        intent = new Intent();
                        intent.putExtra("id_response_param", groupActionsDialogFragment.group.id);
                        // Entries 1 and 2 both send result 1 and differ in which flag is inverted.
                        // For isPublic true and locked false, entry 1 sends public true and
                        // suspended true, while entry 2 sends public false and suspended false.
                        intent.putExtra("public_response_param", groupActionsDialogFragment.group.isPublic);
                        intent.putExtra("suspended_response_param", !groupActionsDialogFragment.group.locked);
                        groupActionsDialogFragment.getTargetFragment().onActivityResult(groupActionsDialogFragment.getTargetRequestCode(), 1, intent);
                        break;
                    }

                    case 2: {
                        intent = new Intent();
                        intent.putExtra("id_response_param", groupActionsDialogFragment.group.id);
                        intent.putExtra("public_response_param", !groupActionsDialogFragment.group.isPublic);
                        intent.putExtra("suspended_response_param", groupActionsDialogFragment.group.locked);
                        groupActionsDialogFragment.getTargetFragment().onActivityResult(groupActionsDialogFragment.getTargetRequestCode(), 1, intent);
                        break;
                    }

                    case 3: {
                        long groupId = groupActionsDialogFragment.group.id;
                        // Hands off to the delete dialog, aimed at the same target fragment.
                        // DeleteClickListener answers with request code 200 and ignores the 0
                        // given here.
                        DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment(0);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_group", true);
                        bundle.putLong("id_to_delete", groupId);
                        deleteDialogFragment.setArguments(bundle);
                        deleteDialogFragment.setTargetFragment(groupActionsDialogFragment.getTargetFragment(), 0);
                        deleteDialogFragment.show(groupActionsDialogFragment.getFragmentManager(), "confirm_dialog");
                        break;
                    }

                    // Entries 4 and 5 send the inverted public-invite or priority flag, with result codes 6
                    // and 7.
                    case 4: {
                        boolean publicInvite = !groupActionsDialogFragment.group.publicInvite;
                        intent = new Intent();
                        intent.putExtra("id_response_param", groupActionsDialogFragment.group.id);
                        intent.putExtra("bool_param", publicInvite);
                        groupActionsDialogFragment.getTargetFragment().onActivityResult(groupActionsDialogFragment.getTargetRequestCode(), 6, intent);
                        break;
                    }

                    case 5: {
                        boolean priority = !groupActionsDialogFragment.group.priority;
                        intent = new Intent();
                        intent.putExtra("id_response_param", groupActionsDialogFragment.group.id);
                        intent.putExtra("bool_param", priority);
                        groupActionsDialogFragment.getTargetFragment().onActivityResult(groupActionsDialogFragment.getTargetRequestCode(), 7, intent);
                        break;
                    }
                }
                break;
            }

            default: {

                PhoneNumberDialogFragment phoneNumberDialogFragment = (PhoneNumberDialogFragment) target;
                ProfileHost profileHost = phoneNumberDialogFragment.listener;
                if (profileHost != null) {

                    // The listener must be a ProfilationActivity, since its phone fields are read
                    // directly.
                    ProfilationActivity profilationActivity = (ProfilationActivity) profileHost;
                    JSONObject request = new JSONObject();

                    try {

                        request.put("phone", profilationActivity.formattedPhone);
                        request.put("prefix", profilationActivity.countryCode);
                        String phone = profilationActivity.formattedPhone;
                        request.put(
                                "hash",
                                String.valueOf(FileUtils.computeHash(phone.length(), phone)));

                    } catch (JSONException unused) {
                        // If the JSON cannot be built, nothing is sent.
                        return;
                    }
                    // Event 5091 carries the request as a JSON string.
                    EventBus.getInstance().send(5091, 0, 0, request.toString());
                }
            }
        }
    }
}
