package app.adapters;

import android.app.Activity;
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
import java.util.Collections;

import app.group.Group;
import app.group.GroupManager;

/**
 * Member chooser: the users that can be put in a channel, each with a check box. Tapping a row
 * toggles its user in selectedIds; the owner's row stays checked.
 */
public final class GroupAdapter extends BaseAdapter implements Filterable {
    public final LayoutInflater inflater;
    /** Checked user ids, in the order they were checked; sent as "addid". */
    public final ArrayList<Long> selectedIds;
    public final long ownerId;
    public SearchCallback callback;
    /** Every user that can be chosen; rows holds those matching query. */
    public final ArrayList<Group> users = new ArrayList<>();
    public ArrayList<Group> rows = new ArrayList<>();
    public CharSequence query;

    public GroupAdapter(Activity activity, ArrayList<Long> preselectedIds, long ownerId) {
        this.inflater = LayoutInflater.from(activity);
        // The caller's list is kept, not copied, so every toggle changes it in place.
        this.selectedIds = preselectedIds;
        this.ownerId = ownerId;
        reload();
    }

    /**
     * Rebuilds the users from the model: the contacts, plus everyone already checked.
     */
    public final void reload() {
        GroupManager manager = GroupManager.getInstance();
        users.clear();
        users.addAll(manager.getTalkableGroups());
        // Checked users who are not contacts are added so they stay visible and can be unchecked.
        // An id unknown to the model gets a bare Group with only an id and a name.
        for (Long id : selectedIds) {
            if (findUser(id) == null) {
                Group user = manager.findGroup(id);
                if (user == null) {
                    user = new Group();
                    user.groupId = id;
                    user.name = manager.getGroupName(id);
                }
                users.add(user);
            }
        }
        // The order is Group's natural order, so Group must be Comparable.
        Collections.sort(users);
        // Rows are rebuilt with the current query, so a reload keeps the search result.
        rows = matching(query);
    }

    private Group findUser(long id) {
        for (Group user : users) {
            if (user.groupId == id) return user;
        }
        return null;
    }

    private ArrayList<Group> matching(CharSequence text) {
        ArrayList<Group> result = new ArrayList<>();
        // A null or empty text matches every user. Name and label are compared ignoring case.
        String needle = text == null ? "" : text.toString().toUpperCase();
        for (Group user : users) {
            if (user.name.toUpperCase().contains(needle)
                    || (user.label != null && user.label.toUpperCase().contains(needle))) {
                result.add(user);
            }
        }
        return result;
    }

    @Override
    public final int getCount() {
        return rows.size();
    }

    @Override
    public final Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return rows.get(position).groupId;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_item, parent, false);
        }
        final Group user = rows.get(position);
        ImageView icon = convertView.findViewById(R.id.user_item_icon);
        icon.setImageResource(R.drawable.ic_mode_person);
        icon.setAlpha(user.active ? 1F : 0.4F);
        ((TextView) convertView.findViewById(R.id.user_item_name)).setText(user.name);
        TextView detail = convertView.findViewById(R.id.user_item_detail);
        detail.setVisibility(user.label != null && !user.label.equals(user.name) ? View.VISIBLE : View.GONE);
        detail.setText(user.label);
        ((ImageView) convertView.findViewById(R.id.user_item_action)).setImageResource(
                selectedIds.contains(user.groupId) ? android.R.drawable.checkbox_on_background
                        : android.R.drawable.checkbox_off_background);
        // This is set again on each bind because recycled rows would otherwise toggle the user
        // they showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle(user.groupId);
            }
        });
        return convertView;
    }

    public final void toggle(long id) {
        // The owner can never be toggled, so an owner id that was preselected stays checked.
        if (id == ownerId) return;
        // Because id is a long it is boxed, and remove(Object) is called, not remove(int index). A
        // newly checked id goes to the end, which keeps check order.
        if (!selectedIds.remove(id)) selectedIds.add(id);
        notifyDataSetChanged();
        // a search that found the row is closed, so the whole list shows again
        if (query != null && query.length() > 0 && callback != null) callback.clearSearch();
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults results = new FilterResults();
                ArrayList<Group> found = matching(text);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                query = text;
                // The list is replaced whole instead of changed in place.
                rows = (ArrayList<Group>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
