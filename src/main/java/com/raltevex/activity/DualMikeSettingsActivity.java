package com.raltevex.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import app.events.ToolbarActivity;
import app.settings.ui.DualMikeColorFragment;
import app.settings.ui.DualMikeFunctionFragment;
import app.settings.ui.DualMikeHomeFragment;
import app.settings.ui.DualMikeLanguageFragment;
import app.settings.ui.DualMikePttFragment;
import app.settings.ui.DualMikeSettingsFragment;

import com.raltevex.gaia.GaiaLayer;
import com.raltevex.mainapp.MainApp;

import connection.AccessorySlot;

/**
 * Settings of one accessory. The extra "type" names it (1 DualMike, 2 PTT-Dual, 4 DualHeadset,
 * 8 BTT Button, the same numbers as the GAIA slots) and "submenu" opens one page directly instead
 * of the home page.
 */
public class DualMikeSettingsActivity extends ToolbarActivity {

    /**
     * Read statically by the setting pages, so it always names the accessory last opened.
     */
    public static int dualMikeType = 1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any page exists, because the pages read it statically. A missing extra means
        // the DualMike.
        dualMikeType = getIntent().getIntExtra("type", 1);

        setupToolbar(null);

        // After a recreation the fragment manager restores the pages itself.
        if (savedInstanceState == null) {
            // A missing or zero "submenu" shows the home page.
            int submenu = getIntent().getIntExtra("submenu", 0);
            if (submenu != 0) {
                // A page opened directly is not on the back stack, so back and home leave the
                // activity.
                getFragmentManager().beginTransaction().replace(android.R.id.content, createPage(submenu)).commit();
            } else {
                // refreshHome finds the home page by the tag "home".
                getFragmentManager().beginTransaction().replace(android.R.id.content, new DualMikeHomeFragment(), "home").commit();
            }
        }
    }

    /**
     * Page numbers as the home entries pass them: 1 function, 2 voice language, 3 LED, 4 audio
     * settings, 5 PTT / sidetone.
     */
    public static Fragment createPage(int submenu) {
        // Any number other than 1 to 4, including 0, gives the PTT / sidetone page.
        switch (submenu) {
            case 1:
                return new DualMikeFunctionFragment();
            case 2:
                return new DualMikeLanguageFragment();
            case 3:
                return new DualMikeColorFragment();
            case 4:
                return new DualMikeSettingsFragment();
            default:
                return new DualMikePttFragment();
        }
    }

    /**
     * Opens a page over the home page; back returns to it.
     */
    public final void showSubmenu(int submenu) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, createPage(submenu))
                .addToBackStack(null).commit();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home acts as back: it pops a page opened by showSubmenu, otherwise it leaves the
            // activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The accessory slot that belongs to a type, or null for an unknown type.
     */
    public static AccessorySlot getSlot(GaiaLayer gaiaLayer, int type) {
        switch (type) {
            case 1:
                return gaiaLayer.dualMikeSlot;
            case 2:
                return gaiaLayer.pttSlot;
            case 4:
                return gaiaLayer.dualHeadsetSlot;
            case 8:
                return gaiaLayer.buttonSlot;
            default:
                return null;
        }
    }

    /**
     * Compares the dual mike's firmware ("x.y.z") with version part by part; false while the
     * dual mike is not connected or its version is not known yet.
     */
    public static boolean isFirmwareAtLeast(String version) {
        GaiaLayer gaiaLayer = MainApp.instance.gaiaLayer;
        // The checks run in this order, so the slot's version is read only while the layer exists
        // and slot 1 is connected.
        if (gaiaLayer == null || !gaiaLayer.isSlotConnected(1) || gaiaLayer.dualMikeSlot.firmwareVersion == null) {
            return false;
        }
        // Parts are compared as numbers, not text: installed "2.10" against "2.9" gives 10 > 9, so
        // true. A part that is not a number throws NumberFormatException.
        String[] have = gaiaLayer.dualMikeSlot.firmwareVersion.split("\\.");
        String[] wanted = version.split("\\.");
        for (int i = 0; i < wanted.length; i++) {
            // A missing installed part counts as 0: "1.2" passes "1.2.0" but fails "1.2.1". Extra
            // installed parts are never looked at, so "1.2.5" passes "1.2".
            int part = i < have.length ? Integer.parseInt(have[i]) : 0;
            int wantedPart = Integer.parseInt(wanted[i]);
            if (part != wantedPart) {
                return part > wantedPart;
            }
        }
        // All wanted parts equal: an equal version counts as at least.
        return true;
    }

    /**
     * True only while slot 1 is connected and the layer reports device mode 6.
     */
    public static boolean isModeSix() {
        GaiaLayer gaiaLayer = MainApp.instance.gaiaLayer;
        return gaiaLayer != null && gaiaLayer.isSlotConnected(1) && gaiaLayer.deviceMode == 6;
    }

    /**
     * The home entries work only while the accessory of the current type is connected and, except
     * for the BTT Button, which reports no version, its firmware version is known.
     */
    public static boolean isModeSupported() {
        GaiaLayer gaiaLayer = MainApp.instance.gaiaLayer;
        if (gaiaLayer == null || !gaiaLayer.isSlotConnected(dualMikeType)) {
            return false;
        }
        // Type 8 skips the version check.
        return dualMikeType == 8 || getSlot(gaiaLayer, dualMikeType).firmwareVersion != null;
    }

    /**
     * Redraws the home page, if it is showing, after an accessory event.
     */
    public final void refreshHome() {
        DualMikeHomeFragment home = (DualMikeHomeFragment) getFragmentManager().findFragmentByTag("home");
        // The view is null before the page has drawn and after it is gone.
        if (home != null && home.getView() != null) {
            home.bindSettingViews(home.getView());
            home.refreshHeader();
        }
    }

    @Override
    public final void notifyDevicesChanged() {
        refreshHome();
    }

    @Override
    public final void onSlotConnectionChanged(int type, boolean connected) {
        refreshHome();
    }

    @Override
    public final void onBatteryLevel(int percent) {
        refreshHome();
    }

    @Override
    public final void onReadyFlag(boolean ready) {
        refreshHome();
    }

    @Override
    public final void onSerialNumber(String serial) {
        refreshHome();
    }
}
