/*
 * Dispatches clicks from several screens through one View.OnClickListener: the constructor stores
 * a target and an int kind, and onClick casts the target to the type that kind expects and runs
 * that screen's action. Kind 0 calls back the links screen's host, kinds 1 and 3 launch an image
 * picker, and kind 2 checks and returns the name-and-image dialog's result to its target fragment.
 * Kind 4 closes MainActivity's drawer if it is open, and kind 5 posts an event once the SMS code
 * fragment reports no seconds left. A target of the wrong type for its kind throws
 * ClassCastException at click time.
 */
package app.devices;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.raltevex.activity.MainActivity;
import com.raltevex.activity.ProfilationActivity;
import com.raltevex.btaccessories.AccessoriesActivity;
import com.raltevex.fragment.WrapperFragment;
import com.raltevex.widget.CBTalkIconView;

import app.dialogs.DialogShowListener;
import app.dialogs.EditNameImageDialog;
import app.dialogs.MessageDialogFragment;

import app.messaging.EventBus;

import app.groups.FragmentHost;
import app.groups.GroupCreateFragment;

import util.EnumCode;

import app.profile.forms.SmsCodeFragment;

import app.scheduling.Constants;

import java.io.File;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object target = this.target;
        switch (this.kind) {
            case 0: {
                // host is set only when the fragment was attached to an AccessoriesHost, so a null
                // host makes this click do nothing.
                AccessoriesHost host = ((LinksFragment) target).host;
                if (host != null) {
                    ((AccessoriesActivity) host).onConnectFailed("");
                }
                return;
            }
            case 1: {
                Fragment fragment = (EditNameImageDialog) target;
                // If no installed app handles the pick intent, startActivityForResult throws and a
                // short toast is shown instead; a chosen image returns to the fragment's
                // onActivityResult with request code 0.
                try {
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setType("image/*");
                    fragment.startActivityForResult(intent, 0);
                } catch (Exception e) {
                    Toast.makeText(fragment.getActivity(), fragment.getString(2131886280), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 2: {
                EditNameImageDialog dialog = ((DialogShowListener) target).host;
                // Only an exactly empty name is rejected; a name made only of spaces passes this
                // check and goes on to be sanitized.
                if (dialog.nameInput.getText().toString().equals("")) {
                    MessageDialogFragment.newInstance(null, dialog.getResources().getString(2131886347))
                            .show(dialog.getFragmentManager(), "genericdialog");
                } else {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("id", dialog.userId);
                    intent.putExtra("is_group", dialog.isGroup);
                    intent.putExtra("name", Constants.sanitize(-1, dialog.nameInput.getText().toString()));
                    // The image extra depends on the icon state's ordinal: 0 sends the dialog's
                    // base64 data, 1 sends an empty string, and any other value leaves the extra
                    // out.
                    int imageSource = EnumCode.ordinal(dialog.iconState);
                    if (imageSource != 0) {
                        if (imageSource == 1) {
                            intent.putExtra("image_base64", "");
                        }
                    } else {
                        intent.putExtra("image_base64", dialog.imageBase64);
                    }
                    Fragment targetFragment = dialog.getTargetFragment();
                    // The result goes straight to the target fragment with RESULT_OK and the
                    // dialog's request code; with no target fragment the result is dropped and the
                    // photo file is kept.
                    if (targetFragment != null) {
                        targetFragment.onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, intent);
                        if (dialog.photoPath != null) {
                            new File(dialog.photoPath).delete();
                            dialog.photoPath = null;
                        }
                    }
                }
                return;
            }
            case 3: {
                Fragment fragment = (GroupCreateFragment) target;
                try {
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setType("image/*");
                    fragment.startActivityForResult(intent, 0);
                } catch (Exception e) {
                    Toast.makeText(fragment.getActivity(), fragment.getString(2131886280), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 4: {
                FragmentHost host = ((WrapperFragment) target).host;
                if (host != null) {
                    ((MainActivity) host).closeDrawerIfOpen(true);
                }
                return;
            }
            case 5: {
                SmsCodeFragment smsCodeFragment = (SmsCodeFragment) target;
                if (smsCodeFragment.getRemainingSeconds() <= 0) {
                    ((ProfilationActivity) smsCodeFragment.host).getClass();
                    EventBus.getInstance().send(50913, 0, 0, null);
                }
                return;
            }
            default: {
                ((CBTalkIconView) target).getClass();
                return;
            }
        }
    }
}
