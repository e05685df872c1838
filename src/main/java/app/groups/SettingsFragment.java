/*
 * Builds the settings screen from the settings XML. It wires each entry to a SettingsClickListener
 * action code, gives the three threshold sliders ids and limits, and fills the level-profile and
 * version labels. On devices with a vibrator it appends a category of five vibration checkboxes.
 * Results from activities it started become EventBus messages, some carrying JSON payloads. The
 * EventRouter is added to the bus in onCreate; it and the headset broadcast receiver are
 * registered in onResume and removed in onPause.
 */
package app.groups;

import app.sync.BluetoothButtonReceiver;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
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

import com.raltevex.R;

import com.raltevex.widget.PreferenceLabel;
import com.raltevex.widget.VolumePreference;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.EventBus;

/**
 * The preference fields are assigned in onCreate and read by refreshValues, so refreshValues
 * depends on onCreate having found them.
 */
public class SettingsFragment extends PreferenceFragment {
    public static final int noFlags = 0;
    /**
     * Set only when the attaching Activity implements FragmentHost; otherwise it stays null, which
     * SettingsClickListener checks before closing the drawer.
     */
    public FragmentHost activity;
    public final EventRouter callbackReceiver = new EventRouter(this, 11);
    public VolumePreference lowThreshold;
    public final BluetoothButtonReceiver headsetReceiver = new BluetoothButtonReceiver(this, 2);
    public PreferenceLabel statusLabel;
    public VolumePreference highThreshold;
    public PreferenceLabel versionLabel;
    public VolumePreference midThreshold;

    /**
     * Copies the low, mid and high thresholds into the sliders and rebuilds the status label as
     * "title - profile name".
     */
    public final void refreshValues() {
        VolumePreference first = lowThreshold;
        // The threshold is stored into progress first, and the same value is reused for the bar.
        int low = first.progress = ProfileThresholds.getInstance().getThresholdLow();
        ProgressBar firstBar = first.seekBar;
        // When seekBar is null only the stored progress changes; otherwise the bar moves too.
        if (firstBar != null) {
            firstBar.setProgress(low);
        }
        VolumePreference second = midThreshold;
        int mid = second.progress = ProfileThresholds.getInstance().getThresholdMid();
        ProgressBar secondBar = second.seekBar;
        if (secondBar != null) {
            secondBar.setProgress(mid);
        }
        VolumePreference third = highThreshold;
        int high = third.progress = ProfileThresholds.getInstance().getThresholdHigh();
        ProgressBar thirdBar = third.seekBar;
        if (thirdBar != null) {
            thirdBar.setProgress(high);
        }
        PreferenceLabel label = this.statusLabel;
        String title = getString(R.string.level_profile_title);
        ProfileThresholds thresholds = ProfileThresholds.getInstance();
        String profileName;
        // Profiles 100, 101 and 102 map to their name strings. Any other value leaves the name
        // empty, so the label reads the title followed by " - ".
        switch (thresholds.profile) {
            case 100:
                profileName = thresholds.app.getString(R.string.level_profile_default);
                break;
            case 101:
                profileName = thresholds.app.getString(R.string.level_profile_1);
                break;
            case 102:
                profileName = thresholds.app.getString(R.string.level_profile_2);
                break;
            default:
                profileName = "";
                break;
        }
        // label.text keeps the string even when no TextView is bound.
        String text = label.text = title + " - " + profileName;
        TextView textView = label.textView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 returns a name, an optional base64 image and an is_group flag that defaults
        // to true. Nothing is sent unless the result is OK, the flag is true and a group is
        // active.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                String displayName = data.getStringExtra("name");
                String iconData = data.getStringExtra("image_base64");
                if (data.getBooleanExtra("is_group", true)) {
                    Group group = GroupManager.getInstance().getActiveGroup();
                    if (group != null) {
                        // The icon is sent as JSON {"icon": data} with event 5505, and only when
                        // an image came back.
                        if (iconData != null) {
                            EventBus eventBus = EventBus.getInstance();
                            JSONObject object = new JSONObject();
                            try {
                                object.put("icon", iconData);
                            } catch (JSONException e) {
                            }
                            eventBus.send(5505, 0, 0, object.toString());
                        }
                        // The nickname is sent as {"nick": name} with event 201, and only when it
                        // differs from the group's current name. The name extra must be present,
                        // since equals is called on it.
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
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            EventBus.getInstance().send(10000);
        }
    }

    @Override
    public final void onAttach(Activity activity) {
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
        // The router is added to the bus once here, and it registers and unregisters itself on
        // resume and pause.
        EventBus.addListener(eventRouter);
        // The XML must be loaded before the findPreference calls below, which return null for keys
        // that are not present.
        addPreferencesFromResource(R.xml.settings);
        Preference profilePreference = findPreference(getResources().getText(R.string.key_pref_profile));
        // These action codes match the switch in SettingsClickListener: 0 profile, 1 contacts, 2
        // accessories, 3 share, 4 support, 5 terms, 6 privacy.
        profilePreference.setOnPreferenceClickListener(new SettingsClickListener(this, 0));
        VolumePreference lowPreference = (VolumePreference) findPreference(getString(R.string.key_threshold_low));
        this.lowThreshold = lowPreference;
        // Each slider gets an id from 1000 to 1002 and an upper bound: 70 for low, 100 for mid and
        // high.
        lowPreference.id = 1000;
        this.lowThreshold.maxValue = 70;
        VolumePreference midPreference = (VolumePreference) findPreference(getString(R.string.key_threshold_mid));
        this.midThreshold = midPreference;
        midPreference.id = 1001;
        this.midThreshold.maxValue = 100;
        VolumePreference highPreference = (VolumePreference) findPreference(getString(R.string.key_threshold_high));
        this.highThreshold = highPreference;
        highPreference.id = 1002;
        this.highThreshold.maxValue = 100;
        this.statusLabel = (PreferenceLabel) findPreference(getString(R.string.key_status_label));
        // Runs only after all three sliders and statusLabel have been found, since it dereferences
        // each of them.
        refreshValues();
        this.versionLabel = (PreferenceLabel) findPreference(getString(R.string.key_version_label));
        // White is stored on the label too, so a view bound later
        // picks it up.
        this.versionLabel.textColor = Color.WHITE;
        TextView versionView = this.versionLabel.textView;
        if (versionView != null) {
            versionView.setTextColor(Color.WHITE);
        }
        PreferenceLabel versionPreference = this.versionLabel;
        String versionName = "";
        // The label reads "v " followed by versionName; if the package lookup fails, it stays
        // empty.
        try {
            versionName = "v " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionPreference.text = versionName;
        TextView labelView = versionPreference.textView;
        if (labelView != null) {
            labelView.setText(versionName);
        }
        PreferenceLabel iconLabel = this.versionLabel;
        int iconId = 0;
        // The icon is ic_connected while GroupManager reports a connection, and 0 otherwise.
        if (iconLabel != null) {
            if (GroupManager.getInstance().connected) {
                iconId = R.drawable.ic_connected;
            }
            iconLabel.setIcon(iconId);
        }
        Preference contactsPreference = findPreference(getResources().getText(R.string.key_pref_contacts));
        // Contacts and support are null-checked and skipped when absent; the other entries are
        // dereferenced directly.
        if (contactsPreference != null) {
            contactsPreference.setOnPreferenceClickListener(new SettingsClickListener(this, 1));
        }
        Preference accessoriesPreference = findPreference(getResources().getText(R.string.key_pref_accessories));
        accessoriesPreference.setOnPreferenceClickListener(new SettingsClickListener(this, 2));
        Preference sharePreference = findPreference(getResources().getText(R.string.key_pref_share));
        sharePreference.setOnPreferenceClickListener(new SettingsClickListener(this, 3));
        Preference supportPreference = findPreference(getResources().getText(R.string.key_pref_support));
        if (supportPreference != null) {
            supportPreference.setOnPreferenceClickListener(new SettingsClickListener(this, 4));
        }
        Preference termsPreference = findPreference(getResources().getText(R.string.key_pref_terms));
        termsPreference.setOnPreferenceClickListener(new SettingsClickListener(this, 5));
        Preference privacyPreference = findPreference(getResources().getText(R.string.key_pref_privacy));
        privacyPreference.setOnPreferenceClickListener(new SettingsClickListener(this, 6));

        // On devices with a vibrator, a new category is appended to the end of the screen and five
        // checkboxes, all off by default, are added in the order listed.
        if (VibratorHelper.getInstance().hasVibrator) {
            PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.key_pref_screen));
            PreferenceCategory category = new PreferenceCategory(getActivity());
            category.setTitle(getString(R.string.vibrate_category_title));
            screen.addPreference(category);
            android.preference.Preference vibrateHeadset = new CheckBoxPreference(getActivity());
            vibrateHeadset.setTitle(getString(R.string.vibrate_headset_title));
            vibrateHeadset.setKey(getString(R.string.key_vibrate_headset));
            vibrateHeadset.setDefaultValue(false);
            android.preference.Preference vibrateEnd = new CheckBoxPreference(getActivity());
            vibrateEnd.setTitle(getString(R.string.vibrate_end_title));
            vibrateEnd.setKey(getString(R.string.key_vibrate_end));
            vibrateEnd.setDefaultValue(false);
            android.preference.Preference vibrateStart = new CheckBoxPreference(getActivity());
            vibrateStart.setTitle(getString(R.string.vibrate_start_title));
            vibrateStart.setKey(getString(R.string.key_vibrate_start));
            vibrateStart.setDefaultValue(false);
            android.preference.Preference vibrateKeyDown = new CheckBoxPreference(getActivity());
            vibrateKeyDown.setTitle(getString(R.string.vibrate_key_down_title));
            vibrateKeyDown.setKey(getString(R.string.key_vibrate_key_down));
            vibrateKeyDown.setDefaultValue(false);
            android.preference.Preference vibrateKeyUp = new CheckBoxPreference(getActivity());
            vibrateKeyUp.setTitle(getString(R.string.vibrate_key_up_title));
            vibrateKeyUp.setKey(getString(R.string.key_vibrate_key_up));
            vibrateKeyUp.setDefaultValue(false);
            category.addPreference(vibrateHeadset);
            category.addPreference(vibrateEnd);
            category.addPreference(vibrateStart);
            category.addPreference(vibrateKeyDown);
            category.addPreference(vibrateKeyUp);
        }
        // One listener instance is shared by the five notification checkboxes.
        PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();
        ((CheckBoxPreference) findPreference(getResources().getText(R.string.key_notify_start_talk))).setOnPreferenceChangeListener(preferenceChangeListener);
        ((CheckBoxPreference) findPreference(getResources().getText(R.string.key_notify_end_talk))).setOnPreferenceChangeListener(preferenceChangeListener);
        ((CheckBoxPreference) findPreference(getResources().getText(R.string.key_notify_connect))).setOnPreferenceChangeListener(preferenceChangeListener);
        ((CheckBoxPreference) findPreference(getResources().getText(R.string.key_notify_disconnect))).setOnPreferenceChangeListener(preferenceChangeListener);
        ((CheckBoxPreference) findPreference(getResources().getText(R.string.key_notify_free))).setOnPreferenceChangeListener(preferenceChangeListener);
    }
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Paints the preference list with the drawer background color.
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        onCreateView.setBackgroundColor(getResources().getColor(R.color.drawer_background));
        return onCreateView;
    }

    @Override
    public final void onPause() {
        // Undoes each registration made in onResume. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two methods must
        // stay paired.
        super.onPause();
        this.callbackReceiver.unregister();
        getActivity().unregisterReceiver(headsetReceiver);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.callbackReceiver.register();
        // While resumed, listens for the custom "bt_headset_action" broadcast through the
        // Constants helper.
        Constants.registerReceiver(getActivity(), headsetReceiver, new IntentFilter("bt_headset_action"));
    }
}
