/*
 * Handles clicks on MapFragment controls, with the action chosen by the type given at
 * construction. Type 0 toggles camera following and the host activity's fullscreen mode. Any other
 * type flips the stored map_pursuit preference and then calls updatePursuitMode on the fragment.
 */
package app.groups;

import android.view.View;

import app.bluetooth.SettingsStore;

import com.raltevex.activity.MainActivity;

public final class OptionClickListener implements View.OnClickListener
{
    public final int type;
    public final MapFragment owner;

    public OptionClickListener(final MapFragment owner, final int type)
    {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view)
    {
        switch (type)
        {
            case 0:
            {
                final MapFragment owner = this.owner;
                // Without a host listener, the follow state is left unchanged, because the
                // fullscreen call needs the host cast to MainActivity.
                if (owner.hostListener == null)
                {
                    break;
                }

                owner.setFollowing(!owner.cameraFollowing);
                ((MainActivity) owner.hostListener).setFullscreen(owner.cameraFollowing);

                break;
            }

            default:
            {
                final MapFragment mapFragment = this.owner;
                final SettingsStore settings = mapFragment.settings;
                final boolean value = !settings.preferences.getBoolean("map_pursuit", false);
                // A missing key counts as false, so the first click turns pursuit on; commit
                // writes before returning, so the value is stored before updatePursuitMode runs.
                settings.preferences.edit().putBoolean("map_pursuit", value).commit();
                mapFragment.updatePursuitMode();

                break;
            }
        }
    }
}
