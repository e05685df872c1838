/*
 * Builds the top-level menu for the connected accessory. Title labels, home icon, visible rows and
 * header text come from DualMikeSettingsActivity.dualMikeType, the base fragment's mode checks and
 * the firmware version. onCreateView prunes and numbers the menu rows, bindSettingViews picks
 * which entry views exist, and refreshHeader fills the title, version, battery display and entry
 * headers. refreshHeader only configures fields that bindSettingViews left non-null, so
 * bindSettingViews must run first. Entry taps are forwarded to the attached activity as submenu
 * numbers, and preference changes are ignored.
 */
package app.settings.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltevex.R;
import com.raltevex.activity.DualMikeSettingsActivity;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.DualMikeSetting;

public class DualMikeHomeFragment extends BaseSettingFragment {

    public TextView titleText;
    public ImageView connectionIcon;
    public TextView versionText;
    public ImageView batteryIcon;
    /**
     * Only looked up when dualMikeType is 1; for other types it stays null and refreshHeader skips
     * the battery block.
     */
    public ViewGroup batteryLayout;
    public ViewGroup settingsList;

    /**
     * Each entry field is non-null only when bindSettingViews found that entry for the current
     * type. refreshHeader shows and configures only the non-null ones, and onClick matches taps
     * against them.
     */
    public DualMikeSetting dualMikeSetting;
    public DualMikeSetting secondMikeSetting;
    public DualMikeSetting dualHeadsetSetting;
    public DualMikeSetting pttModeSetting;
    public DualMikeSetting bluetoothSetting;

    /**
     * Labels are taken in row order: the n-th numbered row gets entry n-1, so each array must hold
     * at least as many labels as rows survive the pruning in onCreateView.
     */
    public static final int[] labelIdsDefault = new int[] {
        R.string.dual_mike_menu_title_1,
        R.string.dual_mike_menu_title_2,
        R.string.dual_mike_menu_title_3,
        R.string.dual_mike_menu_title_4,
        R.string.dual_mike_menu_title_5,
        R.string.dual_mike_menu_title_6,
    };

    /**
     * Single-entry list used for types 2 and 8, which keep only one numbered row.
     */
    public static final int[] labelIdsSingle = new int[] {
        R.string.dual_mike_menu_title_1
    };

    /**
     * Seven labels for mode four, reusing several default titles in a different order.
     */
    public static final int[] labelIdsHeadset = new int[] {
        R.string.dual_headset_menu_title_1,
        R.string.dual_mike_menu_title_3,
        R.string.dual_mike_menu_title_4,
        R.string.dual_headset_menu_title_2,
        R.string.dual_mike_menu_title_2,
        R.string.dual_mike_menu_title_1,
        R.string.dual_headset_menu_title_3,
    };

    /**
     * Stays null if the activity does not implement DualMikeSettingsListener, and onClick then
     * ignores every tap.
     */
    public DualMikeSettingsListener settingsListener;

    public DualMikeHomeFragment() {
    }

    public DualMikeHomeFragment(int i) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home,
                container, false);

        this.titleText = (TextView)view.findViewById(R.id.titleText);
        this.connectionIcon = (ImageView)view.findViewById(R.id.connectionIcon);
        this.versionText = (TextView)view.findViewById(R.id.versionText);

        if (DualMikeSettingsActivity.dualMikeType == 1) {
            this.batteryLayout = (ViewGroup)view.findViewById(R.id.llBattery);
        }

        this.settingsList = (ViewGroup)view.findViewById(R.id.settingList);

        int[] labelIds = null;
        // Types 2 and 8 are checked before mode four, so they get the single-entry labels and icon
        // whatever isModeFour returns.
        if ((DualMikeSettingsActivity.dualMikeType == 2 ||
                DualMikeSettingsActivity.dualMikeType == 8)) {
            labelIds = DualMikeHomeFragment.labelIdsSingle;
            this.connectionIcon.setImageResource(R.drawable.ic_icon_home_single);
        } else if (this.isModeFour()) {
            labelIds = DualMikeHomeFragment.labelIdsHeadset;
            this.connectionIcon.setImageResource(R.drawable.ic_icon_home_double_headset);
        } else {
            labelIds = DualMikeHomeFragment.labelIdsDefault;
            this.connectionIcon.setImageResource(R.drawable.ic_icon_home_double);
        }
        // numbers the menu rows across all groups, dropping the rows the device type lacks
        int index = 0;
        // getChildCount is read again on every pass, so removing the second group during the first
        // pass shortens the loop.
        for (int i = 0; i < this.settingsList.getChildCount(); ++i) {
            ViewGroup group = (ViewGroup)this.settingsList.getChildAt(i);
            if (DualMikeSettingsActivity.dualMikeType == 1 &&
                    i == 0) {
                // For type 1 the fourth row of the first group is dropped before numbering.
                group.removeViewAt(3);
            } else if ((DualMikeSettingsActivity.dualMikeType == 2 ||
                    DualMikeSettingsActivity.dualMikeType == 8)
                    && i == 0) {
                // Removes the whole second group, then rows 3, 2 and 1 of the first group.
                // Removing them from the highest index down keeps each index pointing at the
                // intended row, leaving only row 0 in the first group.
                this.settingsList.removeViewAt(1);
                group.removeViewAt(3);
                group.removeViewAt(2);
                group.removeViewAt(1);
            }
            // index runs on across groups rather than restarting per group. With the six default
            // labels, the rows read 1 to 6 in order. A seventh row would read past the array and
            // throw ArrayIndexOutOfBoundsException.
            for (int row = 0; row < group.getChildCount(); ++row) {
                ViewGroup menuLayout = (ViewGroup)group.getChildAt(row);
                TextView numberText = (TextView)menuLayout.findViewById(R.id.numberText);
                numberText.setText(String.format("%d", ++index));
                TextView titleText = (TextView)menuLayout.findViewById(R.id.menuTitleText);
                titleText.setText(labelIds[index - 1]);
            }
        }

        this.findDualMikeSetting(view, R.id.tvDescription, R.drawable.ic_icon_home,
                R.string.dual_mike_menu, false);

        // Binding must precede refreshHeader, which only shows and configures the entries bound
        // here.
        this.bindSettingViews(view);
        this.refreshHeader();
        return view;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is kept only when the activity implements the interface; onClick later
        // casts it to DualMikeSettingsActivity.
        if (activity instanceof DualMikeSettingsListener) {
            this.settingsListener = (DualMikeSettingsListener)activity;
        }
    }

    /**
     * Chooses which menu entries and the battery icon exist for the current device type and
     * firmware. It first hides and clears every previous binding, so calling it again leaves no
     * entry visible from an earlier state.
     */
    public final void bindSettingViews(View view) {
        if (this.batteryIcon != null) {
            this.batteryIcon.setVisibility(View.GONE);
            this.batteryIcon = null;
        }
        if (this.dualHeadsetSetting != null) {
            this.dualHeadsetSetting.setVisibility(View.GONE);
            this.dualHeadsetSetting = null;
        }
        if (this.pttModeSetting != null) {
            this.pttModeSetting.setVisibility(View.GONE);
            this.pttModeSetting = null;
        }
        if (this.secondMikeSetting != null) {
            this.secondMikeSetting.setVisibility(View.GONE);
            this.secondMikeSetting = null;
        }
        if (this.bluetoothSetting != null) {
            this.bluetoothSetting.setVisibility(View.GONE);
            this.bluetoothSetting = null;
        }
        if (this.dualMikeSetting != null) {
            this.dualMikeSetting.setVisibility(View.GONE);
            this.dualMikeSetting = null;
        }

        // Type 1 counts as this newer variant only from firmware 1.1.0 on. Only this variant gets
        // the battery icon, and it also gets the Bluetooth and headset entries.
        boolean isDualMikeV2 = (DualMikeSettingsActivity.dualMikeType == 1 &&
                DualMikeSettingsActivity.isFirmwareAtLeast("1.1.0"));
        if (isDualMikeV2) {
            this.batteryIcon = (ImageView)view.findViewById(R.id.batteryIcon);
        }
        // Modes two and eight get the Bluetooth entry too, though refreshHeader gives it a
        // different label for them.
        if (isDualMikeV2 || this.isModeTwoOrEight()) {
            this.bluetoothSetting = (DualMikeSetting)view.findViewById(R.id.bluetoothSetting);
        }
        if (DualMikeSettingsActivity.dualMikeType == 1) {
            this.dualMikeSetting = (DualMikeSetting)view.findViewById(R.id.dualMikeSetting);
        }
        if (isDualMikeV2 || this.isModeFour()) {
            this.dualHeadsetSetting = (DualMikeSetting)view.findViewById(R.id.dualHeadsetSetting);
        }
        // Every type except two and eight gets the PTT-mode and second-mike entries.
        if (this.isModeTwoOrEight() == false) {
            this.pttModeSetting = (DualMikeSetting)view.findViewById(R.id.pttModeSetting);
            this.secondMikeSetting = (DualMikeSetting)view.findViewById(R.id.secondMikeSetting);
        }
    }

    /**
     * Fills the header from the device type and the live GAIA state, then shows and configures
     * each bound entry. It falls back to an incompatibility message when no firmware version can
     * be read.
     */
    public final void refreshHeader() {
        // Any type other than 2, 4 and 8 keeps the DualMike name.
        String deviceName = "DualMike";
        String firmwareVersion = "";
        String hardwareVersion = null;

        if (DualMikeSettingsActivity.dualMikeType == 2) {
            deviceName = "PTTDual";
        } else if (DualMikeSettingsActivity.dualMikeType == 4) {
            deviceName = "DualHeadset";
        } else if (DualMikeSettingsActivity.dualMikeType == 8) {
            deviceName = "BTT Button";
        }
        if (DualMikeSettingsActivity.dualMikeType == 2) {
            // The firmware string is null unless the GAIA layer exists and the type's own slot is
            // connected; a null version leads to the incompatibility text below.
            firmwareVersion = (MainApp.instance.gaiaLayer != null &&
                    (MainApp.instance.gaiaLayer.isSlotConnected(2))) ?
                            MainApp.instance.gaiaLayer.pttSlot.firmwareVersion : null;
        } else if (DualMikeSettingsActivity.dualMikeType == 8) {
            // A fixed non-empty value, so type 8 always shows "Ver: NA" and never the
            // incompatibility message.
            firmwareVersion = "NA";
        } else if (this.isModeFour()) {
            firmwareVersion = (MainApp.instance.gaiaLayer != null &&
                    (MainApp.instance.gaiaLayer.isSlotConnected(4))) ?
                            MainApp.instance.gaiaLayer.dualHeadsetSlot.firmwareVersion : null;
        } else {
            firmwareVersion = (MainApp.instance.isGaiaConnected() &&
                    (MainApp.instance.gaiaLayer.isSlotConnected(1))) ?
                            MainApp.instance.gaiaLayer.dualMikeSlot.firmwareVersion : null;
            // A disconnected device or deviceMode 0 gives "1.0"; any other deviceMode gives "2.0".
            // Only this branch sets a hardware version, so only it appends " HW: ".
            hardwareVersion = ((MainApp.instance.isGaiaConnected() &&
                    (MainApp.instance.gaiaLayer.isSlotConnected(1))) ?
                            MainApp.instance.gaiaLayer.deviceMode : 0) == 0 ?
                                    "1.0" : "2.0";
        }

        this.titleText.setText(deviceName.toUpperCase());

        // Both null and an empty string count as no version. For example, version 1.1.0 with
        // hardware 2.0 reads "Ver: 1.1.0 HW: 2.0".
        if (firmwareVersion != null && firmwareVersion.length() > 0) {
            StringBuilder text = new StringBuilder();
            text.append("Ver: ");
            text.append(firmwareVersion);
            if (hardwareVersion != null) {
                text.append(" HW: ");
                text.append(hardwareVersion);
            }
            this.versionText.setText(text.toString());
        } else {
            // The device name fills the format argument of the incompatibility string.
            this.versionText.setText(
                    String.format(this.getString(R.string.dual_mike_menu_incompatibility),
                            deviceName));
        }

        if (this.batteryIcon != null) {
            boolean isGaiaConnected = MainApp.instance.isGaiaConnected();
            this.batteryIcon.setVisibility(isGaiaConnected ? View.VISIBLE : View.GONE);
            if (isGaiaConnected) {
                // When connected, the icon shows the battery image if isGaiaReady is true and the
                // mic image otherwise. When disconnected it is hidden.
                boolean isGaiaReady = MainApp.instance.isGaiaReady();
                this.batteryIcon.setImageResource(isGaiaReady ? R.drawable.ic_notification_icon_battery :
                    R.drawable.ic_notification_icon_mic);
            }
        }

        if (this.batteryLayout != null) {
            // Stays 0 when slot 1 is not connected, and 0 hides the whole battery layout.
            int batteryPercentage = 0;
            if (MainApp.instance.isGaiaConnected() &&
                    (MainApp.instance.gaiaLayer.isSlotConnected(1))) {
                batteryPercentage = MainApp.instance.gaiaLayer.batteryPercent;
            }

            // The icon is picked by the first threshold that holds. For example, 15 gives red, 35
            // gives yellow, 75 gives green, and 81 or more keeps the default icon.
            if (batteryPercentage > 0) {
                TextView percentText = (TextView)this.batteryLayout.findViewById(R.id.tvBatteryPercentage);
                ImageView iconView = (ImageView)this.batteryLayout.findViewById(R.id.imageBatteryStatus);

                int iconId = R.drawable.ic_home_battery_oref;
                if (batteryPercentage <= 20) {
                    iconId = R.drawable.ic_home_battery_red;
                } else if (batteryPercentage <= 40) {
                    iconId = R.drawable.ic_home_battery_yellow;
                } else if (batteryPercentage <= 80) {
                    iconId = R.drawable.ic_home_battery_green;
                }
                // %% prints a literal percent sign, so 75 shows as "75%".
                percentText.setText(String.format("%d%%", batteryPercentage));
                iconView.setImageResource(iconId);

                this.batteryLayout.setVisibility(View.VISIBLE);
            } else {
                this.batteryLayout.setVisibility(View.GONE);
            }
        }

        if (this.pttModeSetting != null) {
            this.pttModeSetting.setVisibility(View.VISIBLE);
            this.configureSetting(this.pttModeSetting, R.drawable.ic_menu_ptt,
                    R.string.dual_mike_menu_voice_language_description);
        }
        if (this.dualHeadsetSetting != null) {
            this.dualHeadsetSetting.setVisibility(View.VISIBLE);
            this.configureSetting(this.dualHeadsetSetting, R.drawable.ic_menu_headset,
                    R.string.dual_headset_menu_title);
        }
        if (this.dualMikeSetting != null) {
            this.dualMikeSetting.setVisibility(View.VISIBLE);
            this.configureSetting(this.dualMikeSetting, R.drawable.ic_menu_dualmike,
                    R.string.dual_mike_menu_title);
        }
        if (this.secondMikeSetting != null) {
            this.secondMikeSetting.setVisibility(View.VISIBLE);
            this.configureSetting(this.secondMikeSetting, R.drawable.ic_menu_second_mic,
                    R.string.second_mike);
        }
        if (this.bluetoothSetting != null) {
            this.bluetoothSetting.setVisibility(View.VISIBLE);
            // The same Bluetooth entry shows a different label for modes two and eight than for
            // the newer dual-mike variant.
            if (this.isModeTwoOrEight()) {
                this.configureSetting(this.bluetoothSetting, R.drawable.ic_icon_bluetooth,
                        R.string.dual_mike_menu_sidetone_description);
            } else {
                this.configureSetting(this.bluetoothSetting, R.drawable.ic_icon_bluetooth,
                        R.string.bluetooth_m_label);
            }
        }
    }

    /**
     * Applies the shared look to a menu entry and routes its clicks to this fragment. The entry is
     * dimmed and disabled whenever isModeSupported returns false.
     */
    public final void configureSetting(DualMikeSetting setting, int iconId,
            int labelId) {
        boolean isEnabled = DualMikeSettingsActivity.isModeSupported();
        // A disabled entry is drawn at 40 percent opacity so it still shows but reads as inactive.
        setting.setAlpha(isEnabled ? 1.0f : 0.4f);
        setting.setEnabled(isEnabled);
        setting.setHeader(iconId, labelId, 0);
        setting.setCheckVisible(true);
        setting.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        // Without a listener from onAttach there is no activity to open submenus, so taps are
        // dropped.
        if (this.settingsListener == null) {
            return;
        }

        // The cast requires the listener to be a DualMikeSettingsActivity. Each entry maps to a
        // fixed submenu number: PTT mode 2, headset 4, dual mike 3, second mike 1, Bluetooth 5.
        if (view == this.pttModeSetting) {
            ((DualMikeSettingsActivity)this.settingsListener).showSubmenu(2);
        } else if (view == this.dualHeadsetSetting) {
            ((DualMikeSettingsActivity)this.settingsListener).showSubmenu(4);
        } else if (view == this.dualMikeSetting) {
            ((DualMikeSettingsActivity)this.settingsListener).showSubmenu(3);
        } else if (view == this.secondMikeSetting) {
            ((DualMikeSettingsActivity)this.settingsListener).showSubmenu(1);
        } else if (view == this.bluetoothSetting) {
            ((DualMikeSettingsActivity)this.settingsListener).showSubmenu(5);
        }
    }

    /**
     * Left empty because the values shown here are read live in refreshHeader rather than from
     * preferences.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences pref, String key) {
    }
}
