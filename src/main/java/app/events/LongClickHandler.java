/*
 * Clears a chosen photo or avatar on a long press. The constructor's action decides what kind of
 * object target is and how it is reset. Each branch casts target to its own type, so a target that
 * does not match the action throws ClassCastException.
 */
package app.events;

import android.view.View;

import app.dialogs.EditNameImageDialog;
import app.groups.GroupCreateFragment;
import app.profile.forms.ProfileEditFragment;

import com.raltevex.activity.ProfileActivity;

public final class LongClickHandler implements View.OnLongClickListener
{
    public final Object target;
    public final int action;

    public LongClickHandler(Object target, int action)
    {
        this.action = action;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View v)
    {
        switch(action)
        {
            // Any action other than 0, 1 or 2 lands here and treats target as a profile edit
            // fragment. Every branch returns true, which marks the long press as consumed.
            default:
                ProfileEditFragment pfrag = (ProfileEditFragment) target;

                pfrag.photo.photoView.setImageResource(pfrag.defaultPhotoId);
                pfrag.avatarUri = "";
                pfrag.avatarChanged = true;
                pfrag.updateSubmitState();
                return(true);
            case 0:
                ProfileActivity pa = ((ProfileActivity) target);

                pa.avatarEdited = true;
                pa.setAvatar(null);
                return(true);
            case 1:
                EditNameImageDialog dlg = ((EditNameImageDialog) target);

                dlg.iconState = 2;
                dlg.bitmap = null;
                dlg.persistPhoto();
                return(true);
            case 2:
                GroupCreateFragment gfrag = ((GroupCreateFragment) target);

                gfrag.photoView.setImage(null);
                gfrag.hasPhoto = false;
                gfrag.confirmed = false;
                gfrag.groupIcon = "";
                gfrag.photoPath = null;
                return(true);
        }
    }
}
