package app.groups;

import app.sync.BluetoothButtonReceiver;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.ProfileThresholds;
import app.bluetooth.SettingsStore;
import app.bluetooth.VibratorHelper;
import app.events.EventRouter;
import app.group.Group;
import app.group.GroupManager;
import app.scheduling.Constants;

import com.raltevex.widget.PreferenceLabel;
import com.raltevex.widget.VolumePreference;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.EventBus;

/**
 * This fragment holds the settings screen. It wires click listeners by resource key and keeps
 * three threshold sliders in line with ProfileThresholds.
 */
public class SettingsFragment extends PreferenceFragment {
    public static final int noFlags = 0;
    public FragmentHost activity;
    public final EventRouter callbackReceiver = new EventRouter(this, 11);
    public VolumePreference firstVolume;
    public final BluetoothButtonReceiver headsetReceiver = new BluetoothButtonReceiver(this, 2);
    public PreferenceLabel statusLabel;
    public VolumePreference thirdVolume;
    public PreferenceLabel versionLabel;
    public VolumePreference secondVolume;

    /**
     * This copies the low, mid and high thresholds into the three sliders and rebuilds the status
     * label. The progress bars and text view exist only once the views are bound, so the stored
     * value is always set and the widget only when present.
     */
    public final void refreshValues() {
        VolumePreference first = firstVolume;
        int low = first.progress = ProfileThresholds.getInstance().getThresholdLow();
        ProgressBar firstBar = first.seekBar;
        if (firstBar != null) {
            firstBar.setProgress(low);
        }
        VolumePreference second = secondVolume;
        int mid = second.progress = ProfileThresholds.getInstance().getThresholdMid();
        ProgressBar secondBar = second.seekBar;
        if (secondBar != null) {
            secondBar.setProgress(mid);
        }
        VolumePreference third = thirdVolume;
        int high = third.progress = ProfileThresholds.getInstance().getThresholdHigh();
        ProgressBar thirdBar = third.seekBar;
        if (thirdBar != null) {
            thirdBar.setProgress(high);
        }
        PreferenceLabel label = this.statusLabel;
        String title = getString(2131886180);
        ProfileThresholds thresholds = ProfileThresholds.getInstance();
        String profileName;
        // Profiles 100, 101 and 102 map to labels; any other value leaves an empty name, so the
        // label ends in " - ".
        switch (thresholds.profile) {
            case 100:
                profileName = thresholds.app.getString(2131886167);
                break;
            case 101:
                profileName = thresholds.app.getString(2131886166);
                break;
            case 102:
                profileName = thresholds.app.getString(2131886165);
                break;
            default:
                profileName = "";
                break;
        }
        String text = label.text = title + " - " + profileName;
        TextView textView = label.textView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Request 101 returns the profile edit. The icon and the nickname are sent as separate
        // events, and the nickname only when it differs from the group's current name. A result
        // without a "name" extra throws NullPointerException at the equals call.
        if (i == 101) {
            if (i2 == -1) {
                String displayName = intent.getStringExtra("name");
                String iconData = intent.getStringExtra("image_base64");
                if (intent.getBooleanExtra("is_group", true)) {
                    Group group = GroupManager.getInstance().getActiveGroup();
                    if (group != null) {
                        if (iconData != null) {
                            EventBus eventBus = EventBus.getInstance();
                            JSONObject object = new JSONObject();
                            try {
                                object.put("icon", iconData);
                            } catch (JSONException e) {
                            }
                            eventBus.send(5505, 0, 0, object.toString());
                        }
                        if (!displayName.equals(group.name)) {
                            EventBus eventBus = EventBus.getInstance();
                            JSONObject object = new JSONObject();
                            try {
                                object.put("nick", displayName);
                            } catch (JSONException e) {
                            }
                            eventBus.send(201, 0, 0, object.toString());
                        }
                    }
                }
            }
        } else if (i == 200 && i2 == -1) {
            EventBus.getInstance().send(10000);
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        // Hosts that are not FragmentHost leave the field null, and the click handlers then skip
        // closing the drawer.
        if (activity instanceof FragmentHost) {
            this.activity = (FragmentHost) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        new SettingsStore(getActivity());
        EventBus.getInstance();
        EventRouter eventRouter = this.callbackReceiver;
        // The listener is added once here, while register and unregister in onResume and onPause
        // switch it on and off.
        EventBus.addListener(eventRouter);
        // Every findPreference below depends on this XML. Lookups without a null check assume the
        // key is present and throw NullPointerException if it is removed.
        addPreferencesFromResource(2132082690);
        Preference preference = findPreference(getResources().getText(2131886135));
        preference.setOnPreferenceClickListener(new SettingsClickListener(this, 0));
        VolumePreference volumePreference = (VolumePreference) findPreference(getString(2131886170));
        this.firstVolume = volumePreference;
        // Ids 1000 to 1002 tell the sliders apart. The first is capped at 70 and the others at
        // 100.
        volumePreference.id = 1000;
        this.firstVolume.maxValue = 70;
        VolumePreference volumePreference2 = (VolumePreference) findPreference(getString(2131886176));
        this.secondVolume = volumePreference2;
        volumePreference2.id = 1001;
        this.secondVolume.maxValue = 100;
        VolumePreference volumePreference3 = (VolumePreference) findPreference(getString(2131886151));
        this.thirdVolume = volumePreference3;
        volumePreference3.id = 1002;
        this.thirdVolume.maxValue = 100;
        this.statusLabel = (PreferenceLabel) findPreference(getString(2131886481));
        // Runs after all three sliders and the status label are assigned, because refreshValues
        // dereferences each of them.
        refreshValues();
        this.versionLabel = (PreferenceLabel) findPreference(getString(2131886480));
        // -1 is opaque white as an ARGB int. It is stored on the label too, so a view bound later
        // picks it up.
        this.versionLabel.textColor = -1;
        TextView versionView = this.versionLabel.textView;
        if (versionView != null) {
            versionView.setTextColor(-1);
        }
        PreferenceLabel preferenceLabel = this.versionLabel;
        String versionName = "";
        try {
            // If the package lookup fails, the label shows an empty string.
            versionName = "v " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        preferenceLabel.text = versionName;
        TextView labelView = preferenceLabel.textView;
        if (labelView != null) {
            labelView.setText(versionName);
        }
        PreferenceLabel preferenceLabel2 = this.versionLabel;
        // An icon id of 0 clears the icon when there is no connection.
        int iconId = 0;
        if (preferenceLabel2 != null) {
            if (GroupManager.getInstance().connected) {
                iconId = 2131231349;
            }
            preferenceLabel2.setIcon(iconId);
        }
        Preference preference2 = findPreference(getResources().getText(2131886145));
        if (preference2 != null) {
            preference2.setOnPreferenceClickListener(new SettingsClickListener(this, 1));
        }
        Preference preference3 = findPreference(getResources().getText(2131886118));
        preference3.setOnPreferenceClickListener(new SettingsClickListener(this, 2));
        Preference preference4 = findPreference(getResources().getText(2131886349));
        preference4.setOnPreferenceClickListener(new SettingsClickListener(this, 3));
        Preference preference5 = findPreference(getResources().getText(2131886600));
        if (preference5 != null) {
            preference5.setOnPreferenceClickListener(new SettingsClickListener(this, 4));
        }
        Preference preference6 = findPreference(getResources().getText(2131886603));
        preference6.setOnPreferenceClickListener(new SettingsClickListener(this, 5));
        Preference preference7 = findPreference(getResources().getText(2131886484));
        preference7.setOnPreferenceClickListener(new SettingsClickListener(this, 6));

        // The vibration options are added only on devices with a vibrator, and all of them default
        // to off.
        if (VibratorHelper.getInstance().hasVibrator) {
            PreferenceScreen screen = (PreferenceScreen) findPreference(getString(2131886292));
            PreferenceCategory category = new PreferenceCategory(getActivity());
            category.setTitle(getString(2131886302));
            screen.addPreference(category);
            android.preference.Preference preference8 = new CheckBoxPreference(getActivity());
            preference8.setTitle(getString(2131886309));
            preference8.setKey(getString(2131886307));
            preference8.setDefaultValue(false);
            android.preference.Preference preference9 = new CheckBoxPreference(getActivity());
            preference9.setTitle(getString(2131886300));
            preference9.setKey(getString(2131886305));
            preference9.setDefaultValue(false);
            android.preference.Preference preference10 = new CheckBoxPreference(getActivity());
            preference10.setTitle(getString(2131886595));
            preference10.setKey(getString(2131886303));
            preference10.setDefaultValue(false);
            android.preference.Preference preference11 = new CheckBoxPreference(getActivity());
            preference11.setTitle(getString(2131886299));
            preference11.setKey(getString(2131886304));
            preference11.setDefaultValue(false);
            android.preference.Preference preference12 = new CheckBoxPreference(getActivity());
            preference12.setTitle(getString(2131886301));
            preference12.setKey(getString(2131886306));
            preference12.setDefaultValue(false);
            category.addPreference(preference8);
            category.addPreference(preference9);
            category.addPreference(preference10);
            category.addPreference(preference11);
            category.addPreference(preference12);
        }
        // One shared listener watches these five checkboxes, and each of them must exist in the
        // XML.
        PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();
        ((CheckBoxPreference) findPreference(getResources().getText(2131886298))).setOnPreferenceChangeListener(preferenceChangeListener);
        ((CheckBoxPreference) findPreference(getResources().getText(2131886296))).setOnPreferenceChangeListener(preferenceChangeListener);
        ((CheckBoxPreference) findPreference(getResources().getText(2131886294))).setOnPreferenceChangeListener(preferenceChangeListener);
        ((CheckBoxPreference) findPreference(getResources().getText(2131886295))).setOnPreferenceChangeListener(preferenceChangeListener);
        ((CheckBoxPreference) findPreference(getResources().getText(2131886297))).setOnPreferenceChangeListener(preferenceChangeListener);
    }
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        onCreateView.setBackgroundColor(getResources().getColor(2131099760));
        return onCreateView;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // This mirrors onResume. Unregistering a receiver that was never registered throws
        // IllegalArgumentException, so the two methods must stay paired.
        this.callbackReceiver.unregister();
        getActivity().unregisterReceiver(headsetReceiver);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.callbackReceiver.register();
        Constants.registerReceiver(getActivity(), headsetReceiver, new IntentFilter("bt_headset_action"));
    }
}
