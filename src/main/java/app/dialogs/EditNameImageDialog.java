/*
 * Dialog for editing a group's or a contact's name and picture. onCreate picks the target (the
 * active group, or the channel for the "id" argument) and restores any saved name, image, icon
 * state and photo paths. onCreateDialog then fills the name field and the picture. It tries the
 * saved base64 first, then GroupManager's stored icon. onActivityResult loads a new picture,
 * either from a returned URI (request 0) or from the file at photoPath (request 1). persistPhoto
 * encodes the current bitmap into imageBase64 and shows it. onSaveInstanceState writes everything
 * back in the string form that onCreate reads.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;
import com.raltevex.widget.IconView;

import java.io.File;

import imaging.BitmapLoader;

import app.devices.ActionClickListener;
import app.events.LongClickHandler;
import app.group.Channel;
import app.group.Group;
import app.group.GroupManager;
import app.util2.FileUtils;

public class EditNameImageDialog extends DialogFragment {

    public static final int STATE_UNUSED = 0;

    public Group group;
    public EditText nameInput;
    public IconView iconView;

    public Channel contact;
    public boolean isGroup;
    public long userId;

    public Bitmap bitmap;
    public String name;
    public String imageBase64;

    /**
     * 1 = CHANGE, 2 = DEFAULT, 3 = NO_CHANGE, following the string mapping in onCreate and
     * onSaveInstanceState.
     */
    public int iconState;
    /**
     * Older photo file; it is deleted once a new picture has loaded successfully.
     */
    public String lastPhotoPath;
    /**
     * File that a request-1 result is loaded from; ResponseClickListener action 1 deletes it and
     * clears this field on cancel.
     */
    public String photoPath;

    public EditNameImageDialog() {
        // A new dialog starts in NO_CHANGE until a picture is loaded or a stored icon fails to
        // decode.
        iconState = 3;
    }

    /**
     * Needs iconView, so it only works after onCreateDialog. A null bitmap skips encoding, so
     * imageBase64 keeps its earlier value. On any failure it shows a toast, switches to DEFAULT
     * with the image cleared, and calls itself again with a null bitmap.
     */
    public final void persistPhoto() {

        try {
            Bitmap thisBitmap = this.bitmap;

            if (thisBitmap != null) {
                this.imageBase64 = BitmapLoader.encodeBitmap(thisBitmap);
            }
            iconView.setImage(this.bitmap);
        } catch (Exception unused) {

            Toast.makeText(getActivity(), getActivity().getString(R.string.image_update_fail), Toast.LENGTH_SHORT).show();
            iconState = 2;
            imageBase64 = "";
            bitmap = null;
            persistPhoto();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent result) {

        super.onActivityResult(requestCode, resultCode, result);
        // Request 0 gives a content URI in the result, and request 1 gives a picture already
        // written to photoPath. Any other request code, or a result other than RESULT_OK, changes
        // nothing.
        if (requestCode != 0) {
            if (requestCode != 1) {
            } else if (resultCode == Activity.RESULT_OK) {

                String path = this.photoPath;
                try {
                    // If loading fails, the method returns before persistPhoto, so the earlier
                    // bitmap, imageBase64 and iconState all stay as they were.
                    bitmap = BitmapLoader.loadBitmap(getActivity(), path);
                } catch (Exception unused) {
                    // The previous picture stays, unchanged.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.image_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                persistPhoto();
                iconState = 1;
                String lastPath = lastPhotoPath;
                if (lastPath != null) {
                    new File(lastPath).delete();
                    lastPhotoPath = null;
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {

            Uri uri = result.getData();
            // The URI is turned into a file path so that the same BitmapLoader call serves both
            // requests.
            String path = FileUtils.getPath(getActivity(), uri, false);

            try {
                bitmap = BitmapLoader.loadBitmap(getActivity(), path);
            } catch (Exception unused2) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.image_error), Toast.LENGTH_SHORT).show();
                return;
            }
            persistPhoto();
            iconState = 1;
            String lastPath = lastPhotoPath;
            if (lastPath != null) {
                new File(lastPath).delete();
                lastPhotoPath = null;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Group mode works on the active group; contact mode looks up the channel for the "id"
        // argument, which defaults to 0.
        isGroup = getArguments().getBoolean("is_group", true);

        if (isGroup) {
            group = GroupManager.getInstance().getActiveGroup();
        } else {
            userId = getArguments().getLong("id", 0);
            contact = GroupManager.getInstance().findChannel(userId);
        }

        // Saved state always has "image_state", because onSaveInstanceState writes it. A missing
        // value throws NullPointerException, and an unknown one throws IllegalArgumentException.
        if (savedInstanceState != null) {

            name = savedInstanceState.getString("name");
            imageBase64 = savedInstanceState.getString("image_base64");
            String imageState = savedInstanceState.getString("image_state");

            if (imageState != null) {

                if (imageState.equals("CHANGE")) iconState = 1;
                else if (imageState.equals("DEFAULT")) iconState = 2;
                else if (imageState.equals("NO_CHANGE")) iconState = 3;
                else throw new IllegalArgumentException(
                            "No enum constant com.raltevex.dialog.EditNameImageDialog.IconState.".concat(imageState));

            } else {
                throw new NullPointerException("Name is null");
            }

            // The paths are restored so that a later result or cancel still finds the photo files
            // after recreation.
            photoPath = savedInstanceState.getString("photo_path");
            lastPhotoPath = savedInstanceState.getString("photo_last_path");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        Bitmap picture;

        int theme = R.style.CustomAlertDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_user, null);
        builder.setView(view);

        iconView = view.findViewById(R.id.dialog_user_icon);

        // Placeholder icon for the mode; it shows while no picture is set.
        int iconRes = isGroup ? R.drawable.ic_group_circle : R.drawable.ic_contact_circle;
        iconView.setIcon(iconRes, 0);

        nameInput = view.findViewById(R.id.user_input_text);
        // A restored name takes priority over the stored one, so edits survive recreation.
        String name = this.name;

        if (name != null) {
            nameInput.setText(name);
        } else if (isGroup) {
            nameInput.setText(group.name);
        } else {
            nameInput.setText(contact.name);
        }

        // Picture order: DEFAULT shows none, then the saved imageBase64, then the stored icon. A
        // stored entry that is null or fails to decode switches to DEFAULT. No entry at all means
        // NO_CHANGE. For example, a group whose stored icon string cannot be decoded gets a null
        // picture and iconState 2.
        if (iconState == 2) {

            picture = null;

        } else {

            String encoded = this.imageBase64;

            if (encoded != null) {

                // Flag 0 is Base64.DEFAULT. decodeByteArray returns null for bytes it cannot
                // decode, and this branch then leaves iconState as it is.
                byte[] bytes = Base64.decode(encoded, 0);
                picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            } else if (isGroup) {

                GroupManager groups = GroupManager.getInstance();
                long groupId = this.group.groupId;

                // A non-negative index means the group has an entry, even if its value is null.
                if (groups.groupIcons.indexOfKey(groupId) >= 0) {

                    String stored = (String) groups.groupIcons.get(groupId);

                    Bitmap decoded = null;

                    if (stored != null) {
                        byte[] bytes = Base64.decode(stored, 0);
                        decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    if (decoded == null) {
                        iconState = 2;
                    }
                    picture = decoded;

                } else {
                    picture = null;
                    iconState = 3;
                }

            } else {

                // Same lookup as for groups, but in channelIcons and keyed by the contact's id.
                if (GroupManager.getInstance().channelIcons.indexOfKey(contact.id) >= 0) {

                    String stored = (String) GroupManager.getInstance().channelIcons.get(contact.id);
                    Bitmap decoded = null;

                    if (stored != null) {

                        byte[] bytes = Base64.decode(stored, 0);
                        decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    if (decoded == null) {
                        iconState = 2;
                    }
                    picture = decoded;

                } else {
                    picture = null;
                    iconState = 3;
                }
            }
        }

        bitmap = picture;
        // Re-encodes the chosen picture into imageBase64, so saving state keeps it even when it
        // came from GroupManager.
        persistPhoto();

        iconView.setOnClickListener(new ActionClickListener(this, 1));
        iconView.setOnLongClickListener(new LongClickHandler(this, 1));

        if (isGroup) {
            builder.setTitle(getString(R.string.image_name_group));
            nameInput.setHint(getString(R.string.name_group));
        } else {
            // Only group mode sets a hint; contact mode puts the contact's name in the title
            // instead.
            builder.setTitle(getString(R.string.image_name_user) + " " + this.contact.name);
        }

        // Cancel deletes the captured photo file at photoPath.
        builder.setNegativeButton(getString(R.string.cancel), new ResponseClickListener(this, 1));
        // The save handler is attached later in DialogShowListener, so tapping save does not close
        // the dialog by itself.
        builder.setPositiveButton(getString(R.string.save_process), null);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogShowListener(this, alertDialog));

        return alertDialog;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        String imageState;
        // Inverse of the mapping in onCreate. A state outside 1–3 reaches throw null, which raises
        // NullPointerException.
        int state = this.iconState;
        if (state != 1) {
            if (state == 2) {
                imageState = "DEFAULT";
            } else if (state == 3) {
                imageState = "NO_CHANGE";
            } else {
                throw null;
            }
        } else {
            imageState = "CHANGE";
        }

        bundle.putString("image_state", imageState);
        bundle.putString("image_base64", imageBase64);
        // Reads the live text field, so it needs the view from onCreateDialog; this is what
        // onCreate restores into name.
        bundle.putString("name", nameInput.getText().toString());
        bundle.putString("photo_path", photoPath);
        bundle.putString("photo_last_path", lastPhotoPath);
    }
}
