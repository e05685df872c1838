/*
 * Shows a help dialog from the dialog_test_steps layout, writing the fixed labels STEP 1 to STEP 3
 * into its three text views. It takes no arguments and reports nothing back, since OK only
 * dismisses.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;
import androidx.fragment.app.DialogFragment;

/**
 * Description of procedure for this tests
 */

public class StepsDialogFragment extends DialogFragment {

    public StepsDialogFragment() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DefaultDialog);
        builder.setTitle(R.string.lbl_help);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_test_steps, null);
        // The view is given to the builder before its texts are filled, which works because the
        // same view object is shown once the dialog is created; the ids step1, step2 and step3
        // must exist in the layout or setText throws NullPointerException.
        builder.setView(dialogView);
        ((TextView)dialogView.findViewById(R.id.step1)).setText("STEP 1");
        ((TextView)dialogView.findViewById(R.id.step2)).setText("STEP 2");
        ((TextView)dialogView.findViewById(R.id.step3)).setText("STEP 3");
        builder.setPositiveButton(getString(R.string.lbl_ok), null);
        return builder.create();
    }

}
