package adapters;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltevex.R;
import com.raltevex.widget.IconView;

import java.util.ArrayList;

import app.dialogs.GroupActionsDialogFragment;
import app.group.Channel;
import app.group.GroupManager;

/**
 * The channel grid: picture, name and member count of each channel in items (the model's own
 * list). A cell's settings button opens the channel's actions, answered to fragment as request 0.
 */
public final class ChannelAdapter extends BaseAdapter {
    /** Decoded channel pictures by channel id; emptied whenever the channels change. */
    public LongSparseArray pictureCache;
    public Fragment fragment;
    public Activity activity;
    public ArrayList items;
    public LayoutInflater inflater;

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return ((Channel) items.get(position)).id;
    }

    @Override
    public final void notifyDataSetChanged() {
        // The cache is emptied before the redraw starts, so each picture is decoded again from
        // channelIcons. Otherwise a changed icon would keep showing the old bitmap.
        pictureCache.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells keep the previous channel's views, so every field below is set again on
        // each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_item, parent, false);
        }
        final Channel channel = (Channel) items.get(position);
        GroupManager manager = GroupManager.getInstance();

        IconView icon = convertView.findViewById(R.id.group_item_icon);
        // the group placeholder, as on the new group screen
        icon.setIcon(R.drawable.group_photo_placeholder, 0);
        icon.setImage(picture(channel.id));
        icon.enabled = !channel.locked;
        // The channel of the last speaker is drawn green and every other channel white.
        icon.setColor(channel.id == manager.lastSpeakerId ? Color.GREEN : Color.WHITE);

        ((TextView) convertView.findViewById(R.id.group_item_name)).setText(channel.name);
        ((TextView) convertView.findViewById(R.id.group_item_count)).setText(String.valueOf(channel.members.size()));

        // the echo test channel has no actions
        ImageView settings = convertView.findViewById(R.id.group_item_settings);
        settings.setVisibility(channel.id != 1 ? View.VISIBLE : View.GONE);
        // A new listener is set on each bind because a recycled cell would otherwise open the
        // actions of the channel it showed before.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupActionsDialogFragment dialog = new GroupActionsDialogFragment();
                Bundle args = new Bundle();
                // putSerializable requires Channel to be Serializable. The dialog receives the
                // channel as it is at bind time.
                args.putSerializable("group_param", channel);
                dialog.setArguments(args);
                dialog.setTargetFragment(fragment, 0);
                dialog.show(fragment.getFragmentManager(), "groupactionsdialog");
            }
        });
        return convertView;
    }

    private Bitmap picture(long id) {
        // The key is checked with indexOfKey instead of get so that a cached null, meaning the
        // channel has no icon, is not looked up and decoded again on every bind.
        if (pictureCache.indexOfKey(id) < 0) {
            String icon = (String) GroupManager.getInstance().channelIcons.get(id);
            Bitmap bitmap = null;
            // A missing or empty icon string leaves the bitmap null. That null is cached like a
            // picture.
            if (icon != null && icon.length() > 0) {
                byte[] bytes = Base64.decode(icon, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            pictureCache.put(id, bitmap);
        }
        return (Bitmap) pictureCache.get(id);
    }
}
