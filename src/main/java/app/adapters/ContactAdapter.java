package app.adapters;

import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltevex.R;

import java.util.ArrayList;

import app.group.Group;
import app.group.GroupManager;
import app.group.TalkState;

/**
 * The contacts: users matched from the phone book, except the own one. The right end of a row is
 * the private call button (the touch itself is handled by TouchHandler kind 0).
 */
public final class ContactAdapter extends BaseAdapter implements Filterable {
    public ArrayList items;
    /** Talk state of each shown contact (user id → TalkState), taken when the rows were filtered. */
    public LongSparseArray itemStates;
    public LayoutInflater inflater;
    public CharSequence query;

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
        return ((Group) items.get(position)).groupId;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_item, parent, false);
        }
        Group user = (Group) items.get(position);
        // This is null for a user who has not passed through publishResults yet. Such a row shows
        // the mic icons and not the talking icon.
        Object state = itemStates.get(user.groupId);

        ImageView icon = convertView.findViewById(R.id.user_item_icon);
        icon.setImageResource(R.drawable.ic_mode_person);
        icon.setAlpha(user.active ? 1F : 0.4F);
        ((TextView) convertView.findViewById(R.id.user_item_name)).setText(user.name);
        TextView detail = convertView.findViewById(R.id.user_item_detail);
        // The detail line shows only when the label differs from the name. The text is still set
        // so that a recycled row does not keep the old label.
        detail.setVisibility(user.label != null && !user.label.equals(user.name) ? View.VISIBLE : View.GONE);
        detail.setText(user.label);

        // free for a private call: online with status 2, as TouchHandler requires
        ImageView action = convertView.findViewById(R.id.user_item_action);
        boolean free = user.active && user.status == 2L;
        action.setVisibility(View.VISIBLE);
        // Talking or listening takes precedence over the free or busy mic icons.
        action.setImageResource(state == TalkState.TALK || state == TalkState.LISTEN ? R.drawable.talking_icon
                : free ? R.drawable.mic : R.drawable.mic_off);
        return convertView;
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread. Because of that, items is changed only in publishResults.
                GroupManager manager = GroupManager.getInstance();
                // A null or empty query becomes "", which every name contains, so all contacts
                // match. Matching ignores case because both sides are upper-cased.
                String needle = text == null ? "" : text.toString().toUpperCase();
                ArrayList found = new ArrayList();
                for (Object item : manager.getTalkableGroups()) {
                    Group user = (Group) item;
                    // The entry whose id equals activeGroupId is never listed.
                    if (user.groupId == manager.activeGroupId) continue;
                    if (user.name.toUpperCase().contains(needle)
                            || (user.label != null && user.label.toUpperCase().contains(needle))) {
                        found.add(user);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                query = text;
                items.clear();
                items.addAll((ArrayList) results.values);
                LongSparseArray talkStates = GroupManager.getInstance().talkStates;
                itemStates.clear();
                for (Object item : items) {
                    long id = ((Group) item).groupId;
                    // Talk states are a snapshot taken at filter time. A user with no entry
                    // defaults to IDLE. Icons change only when the filter runs again.
                    itemStates.put(id, talkStates.get(id, TalkState.IDLE));
                }
                notifyDataSetChanged();
            }
        };
    }
}
