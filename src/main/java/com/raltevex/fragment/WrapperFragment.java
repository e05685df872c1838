/*
 * Hosts the settings screen in a panel with a close button. onCreateView inflates the wrapper,
 * sets a tinted close icon whose clicks go to ActionClickListener with code 4, and places a fresh
 * SettingsFragment in its child container. onAttach keeps the activity as host when it implements
 * FragmentHost.
 */
package com.raltevex.fragment;

import app.devices.ActionClickListener;

import app.groups.FragmentHost;
import app.groups.SettingsFragment;

import app.scheduling.Constants;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raltevex.R;

public class WrapperFragment extends Fragment {

    /**
     * Stays null when the attaching activity does not implement FragmentHost.
     */
    public FragmentHost host;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wrapper, container, false);
        ImageView closeButton = view.findViewById(R.id.drawer_close);
        Drawable drawable = Constants.loadDrawable(getActivity(), R.drawable.ic_close_white, 33);
        closeButton.setImageDrawable(drawable);
        closeButton.setOnClickListener(new ActionClickListener(this, 4));

        SettingsFragment settingsFragment = new SettingsFragment();
        // Each view creation puts in a new SettingsFragment; the child manager ties it to this
        // fragment's lifecycle.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, settingsFragment)
                .commit();
        return view;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof FragmentHost) {
            host = (FragmentHost) activity;
        }
    }

}
