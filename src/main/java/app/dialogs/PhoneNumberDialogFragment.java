/*
 * Displays a phone number from the number argument inside the dialog_phone_body layout, using the
 * androidx DialogFragment. onAttach keeps the hosting activity as a ProfileHost when it implements
 * that interface. The positive button hands this fragment to a ResponseClickListener with index 4.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;
import androidx.fragment.app.DialogFragment;

import app.profile.forms.ProfileHost;

/**
 * Dialog showing a given phone number
 */

public class PhoneNumberDialogFragment extends DialogFragment {

    public String number;
    public ProfileHost listener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ProfileHost) {
            // listener stays null when the activity is not a ProfileHost.
            this.listener = (ProfileHost) activity;
        }
    }

    public PhoneNumberDialogFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing number key yields an empty string, so the text view shows nothing;
        // getArguments() must not be null.
        this.number = getArguments().getString("number", "");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ProfileDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflating with a null parent means the root view's layout parameters from XML are not
        // applied.
        View dialogView = inflater.inflate(R.layout.dialog_phone_body, null);

        builder.setView(dialogView);

        TextView numberView = dialogView.findViewById(R.id.phone_edit);
        numberView.setText(number);

        // The negative button has no listener and only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.phone_edit_button), null);

        builder.setPositiveButton(getString(R.string.option_delete), new ResponseClickListener(this, 4));

        return builder.create();
    }

}
