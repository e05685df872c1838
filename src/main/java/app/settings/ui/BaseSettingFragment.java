/*
 * Shared base for the dual-mike setting screens: it builds the header and display-only indicator
 * widgets for setting rows, tells which mode the activity's static type selects, and ties a
 * settings store and a shared-preference listener to the fragment lifecycle. The settings field is
 * set only once onCreate has run, and the listener is registered only between onResume and
 * onPause.
 */
package app.settings.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;

import app.bluetooth.SettingsStore;
import com.raltevex.activity.DualMikeSettingsActivity;
import com.raltevex.widget.DualMikeSetting;

public abstract class BaseSettingFragment extends Fragment
    implements android.content.SharedPreferences.OnSharedPreferenceChangeListener, android.view.View.OnClickListener
{

    /**
     * Set in onCreate, so it is null until the fragment has been created.
     */
    public SettingsStore settings;

    public BaseSettingFragment()
    {
    }

    /**
     * Reads a static field on the activity, so the answer follows whatever type was last assigned
     * there, not any state of this fragment.
     */
    public static boolean isModeFour()
    {
        return DualMikeSettingsActivity.dualMikeType == 4;
    }

    public static boolean isModeTwoOrEight()
    {
        return DualMikeSettingsActivity.dualMikeType == 2 ||
               DualMikeSettingsActivity.dualMikeType == 8;
    }

    public static DualMikeSetting findDualMikeSetting(View view, int headerId, int titleRes, int subTitleRes, boolean isVisible)
    {
        DualMikeSetting setting = (DualMikeSetting)view.findViewById(headerId);
        if(setting != null)
        {
            setting.setHeader(titleRes, subTitleRes, 2131100453);
        }
        if(isVisible)
        {
            setting.setVisibility(View.VISIBLE);
        }
        return setting;
    }

    /**
     * The switch is neither focusable nor clickable, so a tap on the row reaches the row's own
     * click handling instead of toggling the switch directly.
     */
    public final androidx.appcompat.widget.SwitchCompat createSwitch()
    {
        androidx.appcompat.widget.SwitchCompat switchbutton = new androidx.appcompat.widget.SwitchCompat(getActivity());
        switchbutton.setFocusable(false);
        switchbutton.setClickable(false);
        return switchbutton;
    }

    public final void initSetting(DualMikeSetting setting, int titleRes, int subTitleRes, boolean isVisible)
    {
        setting.setHeader(titleRes, subTitleRes, 0);
        // The radio button is display-only for the same reason: taps fall through to the setting
        // row, which reports them to this fragment's onClick.
        RadioButton radioButton = new RadioButton(getActivity());
        radioButton.setFocusable(false);
        radioButton.setClickable(false);
        setting.addContentView(radioButton, 0);
        setting.setOnClickListener(this);
        if(isVisible)
        {
            setting.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settings = new SettingsStore(getActivity());
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        android.content.SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This undoes the registration made in onResume, so preference changes made while the
        // fragment is paused are not delivered to it.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        android.content.SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
}
