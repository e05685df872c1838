/*
 * Shows the known devices as a sorted list: onCreateView builds the ListView and its
 * DeviceListAdapter, then loadDevices copies the device map held by the app's gaiaLayer into a new
 * list, sorts it and hands it to the adapter. Row clicks go to ItemClickHandler kind 0, which
 * reads listener to start settings screens.
 */
package app.devices;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.raltevex.gaia.GaiaLayer;
import com.raltevex.mainapp.MainApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class DeviceListFragment extends Fragment {
    public DeviceListAdapter adapter;
    public ListView list;
    /**
     * Stays null unless the activity implements AccessoriesHost; ItemClickHandler then skips
     * opening settings.
     */
    public AccessoriesHost listener;

    public final void loadDevices() {
        DeviceListAdapter listAdapter = this.adapter;
        // Calls made before onCreateView has created the adapter do nothing.
        if (listAdapter != null) {
            GaiaLayer gaiaLayer = MainApp.instance.gaiaLayer;
            ArrayList devices = new ArrayList();
            for (Map.Entry entry : (Set<Map.Entry>) gaiaLayer.devicesByAddress.entrySet()) {
                devices.add((DeviceItem) entry.getValue());
            }
            // Sorting uses DeviceItem.compareTo, so connected devices come first.
            Collections.sort(devices);
            listAdapter.items = devices;
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AccessoriesHost) {
            this.listener = (AccessoriesHost) activity;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(2131558466, viewGroup, false);
        this.list = (ListView) view.findViewById(2131362170);
        this.list.setOnItemClickListener(new ItemClickHandler(this, 0));
        this.adapter = new DeviceListAdapter(getContext());
        this.list.setAdapter(this.adapter);
        loadDevices();
        return view;
    }
}
