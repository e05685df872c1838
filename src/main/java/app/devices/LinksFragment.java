package app.devices;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class LinksFragment extends Fragment {
    public AccessoriesHost host;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AccessoriesHost) {
            this.host = (AccessoriesHost) activity;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        boolean showLine = false;
        View inflate = layoutInflater.inflate(2131558465, viewGroup, false);
        String string = getString(2131886127);
        getString(2131886129);
        String string3 = getString(2131886125);
        TextView textView;
        View.OnClickListener actionClickListener;
        // Each link row is shown only when its text resource is non-empty.
        if (string.length() > 0) {
            textView = (TextView) inflate.findViewById(2131361902);
            textView.setVisibility(0);
            actionClickListener = new LinkClickListener(this, string, 0);
            textView.setOnClickListener(actionClickListener);
            showLine = true;
        }
        // This row is always shown; it opens the dialog through the host.
        textView = (TextView) inflate.findViewById(2131361903);
        textView.setVisibility(0);
        actionClickListener = new ActionClickListener(this, 0);
        textView.setOnClickListener(actionClickListener);
        if (string3.length() > 0) {
            textView = (TextView) inflate.findViewById(2131361901);
            textView.setVisibility(0);
            actionClickListener = new LinkClickListener(this, string3, 1);
            textView.setOnClickListener(actionClickListener);
            showLine = true;
        }
        // The separator appears only when at least one link row is visible.
        if (showLine) {
            inflate.findViewById(2131362442).setVisibility(0);
        }
        return inflate;
    }
}
