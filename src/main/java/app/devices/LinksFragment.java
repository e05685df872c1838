/*
 * Builds the links screen: two URLs come from string resources, and each URL's link view is shown
 * and wired to LinkClickListener only when that URL is non-empty. A third view is always shown and
 * uses ActionClickListener kind 0, which calls back into host. A separator view is made visible
 * only when at least one URL link is shown.
 */
package app.devices;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class LinksFragment extends Fragment {
    /**
     * Set in onAttach only for an AccessoriesHost activity; ActionClickListener kind 0 skips its
     * call while it is null.
     */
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
        View view = layoutInflater.inflate(2131558465, viewGroup, false);
        String shopUrl = getString(2131886127);
        String manualUrl = getString(2131886125);
        TextView textView;
        View.OnClickListener clickListener;
        if (shopUrl.length() > 0) {
            textView = (TextView) view.findViewById(2131361902);
            textView.setVisibility(View.VISIBLE);
            clickListener = new LinkClickListener(this, shopUrl, 0);
            textView.setOnClickListener(clickListener);
            showLine = true;
        }
        textView = (TextView) view.findViewById(2131361903);
        textView.setVisibility(View.VISIBLE);
        clickListener = new ActionClickListener(this, 0);
        textView.setOnClickListener(clickListener);
        if (manualUrl.length() > 0) {
            textView = (TextView) view.findViewById(2131361901);
            textView.setVisibility(View.VISIBLE);
            clickListener = new LinkClickListener(this, manualUrl, 1);
            textView.setOnClickListener(clickListener);
            showLine = true;
        }
        // When both URL strings are empty, only the always-shown view is made visible here.
        if (showLine) {
            view.findViewById(2131362442).setVisibility(View.VISIBLE);
        }
        return view;
    }
}
