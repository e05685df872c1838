/*
 * Routes taps on the main screen's controls to an action chosen by the constructor's mode. The
 * actions open the drawer, show the last speaker's group or the groups list, close the current
 * channel, toggle keep-screen-on, or switch the activity's mode. The branches that depend on the
 * last speaker look up its channel through the GroupManager singleton. When there is no such
 * channel, or its id is 1, they show a locked-channel message instead.
 */
package app.events;

import android.content.Intent;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.View;

import app.bluetooth.SettingsStore;
import app.messaging.EventBus;
import app.dialogs.MessageDialogFragment;
import app.group.GroupManager;
import app.group.Channel;
import app.group.Status;

import com.raltevex.R;
import com.raltevex.activity.GroupDetailActivity;
import com.raltevex.activity.GroupsActivity;
import com.raltevex.activity.MainActivity;

public final class MainClickListener implements View.OnClickListener
{
    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        switch(mode)
        {
            case 0:
                if(!activity.drawerLayout.isDrawerOpen(Gravity.LEFT)) activity.drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case 1:
                // Nothing happens while the group icon is disabled; otherwise the last speaker's
                // channel decides between the locked message and the group detail screen.
                if(activity.groupIcon.enabled)
                {
                    GroupManager gm = GroupManager.getInstance();
                    Channel lastChannel = gm.findChannel(gm.lastSpeakerId);
                    if(lastChannel == null || lastChannel.id == 1)
                    {
                        MessageDialogFragment dlg = MessageDialogFragment.newInstance(null, activity.getString(R.string.channel_locked));
                        dlg.show(activity.getFragmentManager(), "genericdialog");
                    }
                    else
                    {
                        final Intent i = new Intent(activity, GroupDetailActivity.class);

                        gm = GroupManager.getInstance();
                        i.putExtra("group_id", gm.findChannel(gm.lastSpeakerId).id);
                        activity.startActivity(i);
                    }
                }
                break;
            case 2:
            {
                Channel channel = GroupManager.getInstance().findChannel(activity.currentGroupId);
                if(channel != null)
                {
                    // Closing is allowed by default. Channel 1 can never be closed, and any other
                    // channel follows its status entry's enabled flag, staying closable when no
                    // status is stored.
                    boolean canClose = true;

                    if(channel.id == 1)
                        canClose = false;
                    else
                    {
                        LongSparseArray statuses = GroupManager.getInstance().statuses;
                        Status status = null;
                        if(statuses != null) status = (Status) statuses.get(channel.id);
                        if(status != null) canClose = status.enabled;
                    }

                    if(canClose)
                    {
                        // The close request goes out on the event bus with the current group id
                        // cast to int. The local status is then disabled and the channel
                        // reapplied, but only when a status entry exists for that id.
                        EventBus.getInstance().send(8909, (int) activity.currentGroupId, 0, null);

                        LongSparseArray statuses = GroupManager.getInstance().statuses;
                        Status status = null;
                        if(statuses != null) status = (Status) statuses.get(activity.currentGroupId);
                        if(status != null)
                        {
                            status.enabled = false;
                            activity.applyChannel(channel);
                        }
                    }
                }
                break;
            }
            case 3:
                Intent i = new Intent(activity, GroupsActivity.class);
                activity.startActivity(i);
                break;
            case 4:
                // Flips the stored keep-screen-on flag; commit writes it before returning, so
                // refreshSettingsButton sees the new value.
                boolean keepOn = !activity.settings.preferences.getBoolean(SettingsStore.KEEP_SCREEN_ON, false);
                activity.settings.preferences.edit().putBoolean(SettingsStore.KEEP_SCREEN_ON, keepOn).commit();
                activity.refreshSettingsButton();
                break;
            case 5:
                // Mode 5 returns the activity to mode 0, but only from an enabled view.
                if(v.isEnabled()) activity.setMode(0, false);
                break;
            // Any other mode moves the activity to mode 1 when the view is enabled. It refuses
            // with the locked-channel message when the last speaker has no channel or that
            // channel's id is 1.
            default:
                if(v.isEnabled())
                {
                    GroupManager gm = GroupManager.getInstance();
                    Channel lastChannel = gm.findChannel(gm.lastSpeakerId);
                    if(lastChannel == null || lastChannel.id == 1)
                    {
                        MessageDialogFragment dlg = MessageDialogFragment.newInstance(null, activity.getString(R.string.channel_locked));
                        dlg.show(activity.getFragmentManager(), "genericdialog");
                    }
                    else
                    {
                        activity.setMode(1, false);
                    }
                }
                break;
        }
    }
}
