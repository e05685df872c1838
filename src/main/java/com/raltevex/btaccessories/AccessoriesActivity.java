/*
 * Shows the accessories screen and runs the Bluetooth permission, enable and scan steps for the
 * shared GaiaLayer held in MainApp.instance. onResume refreshes the content. Then, once per start,
 * it either requests the scan and connect permissions or, if they are already held, calls
 * onPermissionResult directly. That method turns Gaia on, may ask to enable the adapter, and
 * starts a scan followed by location settings. When the enable prompt is shown, onActivityResult
 * picks up the scan and location step, and onStop stops scanning and closes the GATT link.
 */
package com.raltevex.btaccessories;

import app.bluetooth.BluetoothRunnable;

import app.devices.AccessoriesHost;
import app.devices.DeviceListFragment;
import app.devices.LinksFragment;

import app.dialogs.StepsDialogFragment;

import app.events.ToolbarActivity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.raltevex.gaia.GaiaLayer;
import com.raltevex.mainapp.MainApp;

public class AccessoriesActivity extends ToolbarActivity implements AccessoriesHost {

    /**
     * Set in onResume so the permission flow runs once per visible period, and cleared in onStop
     * so the next start repeats it.
     */
    public boolean permissionRequested;

    @Override
    public final void onPermissionResult(int requestCode, boolean granted) {
        // 26: Bluetooth permissions request
        if (requestCode == 26) {
            if (granted) {
                MainApp application = MainApp.instance;
                // Gaia setup runs only on the first grant that finds it off; later grants skip the
                // layer refresh and the delayed runnable.
                if (!application.gaiaEnabled) {
                    application.gaiaEnabled = true;

                    // The layer is built only when absent, so an existing layer and its scan state
                    // are kept.
                    if (application.gaiaLayer == null) {
                        application.refreshGaiaLayer();
                    }

                    // Posted on the application's handler to run one second later rather than
                    // inline.
                    application.handler.postDelayed(
                            new BluetoothRunnable(1),
                            1000L);
                }

                // Below Android 12 the runtime scan and connect permissions do not exist, so the
                // check defaults to true.
                boolean hasScanPermission = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    hasScanPermission = (hasPermission(Manifest.permission.BLUETOOTH_SCAN)
                            && hasPermission(Manifest.permission.BLUETOOTH_CONNECT));
                }

                if (hasScanPermission) {
                    // getDefaultAdapter returns null on devices without Bluetooth; the prompt is
                    // then skipped and the flow goes straight to scanning.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        // The enable prompt is shown at most once per activity instance through
                        // bluetoothEnableAsked; returning here defers scanning and location settings
                        // to onActivityResult.
                        if (!adapter.isEnabled() && !bluetoothEnableAsked) {
                            bluetoothEnableAsked = true;
                            startActivityForResult(
                                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                                    567);
                            return;
                        }
                    }
                }

                GaiaLayer gaiaLayer = MainApp.instance.gaiaLayer;
                if (gaiaLayer != null) {
                    // The scan starts only if it is not already running, so repeated grants or
                    // resumes do not restart it.
                    if (!gaiaLayer.scanning) {
                        gaiaLayer.startScan(true, 0L, true);
                    }
                }

                // Runs after the scan step whether or not a layer exists.
                requestLocationSettings();
            }
        }
    }

    @Override
    public final void onPermissionDenied(int requestCode) {
        if (requestCode == 26) {
            // Only the Bluetooth request code shows this toast; other denials are ignored here.
            Toast.makeText(this, 2131886466, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the screen from the number of entries in devicesByAddress. For example, a null layer
     * or 0 devices gives LinksFragment tagged no_accessories, while 2 devices give
     * DeviceListFragment tagged accessories_list, which is then reloaded. Both replace the same
     * container, so switching cases swaps one for the other.
     */
    public final void refreshContent() {
        GaiaLayer gaiaLayer = MainApp.instance.gaiaLayer;
        boolean hasAccessories = (gaiaLayer != null && gaiaLayer.devicesByAddress.size() > 0);
        if (hasAccessories) {
            DeviceListFragment f = (DeviceListFragment) getSupportFragmentManager().findFragmentByTag("accessories_list");
            // Reusing the fragment found by tag keeps repeated refreshes from queuing a new
            // replace each time.
            if (f == null) {
                f = new DeviceListFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(2131362076, f, "accessories_list")
                        .commit();
            }
            // Called for both reused and new fragments; commit is scheduled rather than run at
            // once, so a new fragment gets this call before it is attached.
            f.loadDevices();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentByTag("no_accessories");
            // The tag lookup keeps the link screen from being replaced on every refresh.
            if (f == null) {
                f = new LinksFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(2131362076, f, "no_accessories")
                        .commit();
            }
        }
    }

    /* AccessoriesHost */

    @Override
    public final void notifyDevicesChanged() { refreshContent(); }

    /**
     * The name is not read; the same steps dialog is shown under the tag genericdialog.
     */
    @Override
    public final void onConnectFailed(String name) {
        StepsDialogFragment f = new StepsDialogFragment();
        f.show(getSupportFragmentManager(), "genericdialog");
    }

    /**
     * The percent is not read; the refresh rebuilds the screen from the layer's state.
     */
    @Override
    public final void onBatteryLevel(int percent) { refreshContent(); }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 567: Bluetooth enable request
        if (requestCode == 567) {
            // A refused prompt starts neither the scan nor location settings.
            if (resultCode == RESULT_OK) {
                // The scan that onPermissionResult deferred for the enable prompt starts now.
                GaiaLayer gaiaLayer = MainApp.instance.gaiaLayer;
                if (gaiaLayer != null && !gaiaLayer.scanning) {
                    gaiaLayer.startScan(true, 0L, true);
                }
                requestLocationSettings();
            }
        } else {
            // Other request codes go to the superclass handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558433);
        setupToolbar(null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshContent();

        // The permission dialog pauses and resumes the activity, so without this flag each resume
        // would start the flow again.
        if (!permissionRequested) {
            permissionRequested = true;

            boolean hasPermissions = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                hasPermissions = (hasPermission(Manifest.permission.BLUETOOTH_SCAN)
                        && hasPermission(Manifest.permission.BLUETOOTH_CONNECT));
            }

            if (hasPermissions) {
                // Reuses the grant path under the same request code, so already granted and newly
                // granted cases run identical steps.
                onPermissionResult(26, true);
            } else {
                // The answer comes back under request code 26 to the grant or denial handler.
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_SCAN},
                        26);
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Reset so the next onResume runs the permission and scan flow again.
        permissionRequested = false;

        GaiaLayer gaiaLayer = MainApp.instance.gaiaLayer;
        if (gaiaLayer != null) {
            // oneShotScan is cleared before stopScan is called.
            gaiaLayer.oneShotScan = false;
            gaiaLayer.stopScan();

            // The GATT handle is closed and nulled so later code sees no connection and the close
            // does not run twice.
            if (gaiaLayer.gatt != null) {
                gaiaLayer.gatt.close();
                gaiaLayer.gatt = null;
            }
        }
    }

}
