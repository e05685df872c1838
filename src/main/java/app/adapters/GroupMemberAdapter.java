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
import app.group.Member;
import app.group.TalkState;

/**
 * The members of one channel: name, online state, owner and suspended marks. The fragment fills
 * members; filteredMembers holds the rows matching query.
 */
public final class GroupMemberAdapter extends BaseAdapter implements Filterable {
    public ArrayList members;
    public ArrayList filteredMembers;
    /** Talk state of each shown member (user id → TalkState), taken when the rows were filtered. */
    public LongSparseArray memberStates;
    public long ownerId;
    public long groupId;
    public LayoutInflater inflater;
    public CharSequence query;

    @Override
    public final int getCount() {
        return filteredMembers.size();
    }

    @Override
    public final Object getItem(int position) {
        return filteredMembers.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The row id is the member's user id.
        return ((Member) filteredMembers.get(position)).groupId;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_item, parent, false);
        }
        Member member = (Member) filteredMembers.get(position);
        GroupManager manager = GroupManager.getInstance();
        Group user = manager.findGroup(member.groupId);
        Object state = memberStates.get(member.groupId);

        ImageView icon = convertView.findViewById(R.id.user_item_icon);
        // Talk state comes from the snapshot taken at filter time.
        icon.setImageResource(state == TalkState.TALK || state == TalkState.LISTEN ? R.drawable.talking_icon : R.drawable.ic_mode_person);
        // A member missing from the model is shown dimmed, the same as an offline user.
        icon.setAlpha(user != null && user.active ? 1F : 0.4F);
        ((TextView) convertView.findViewById(R.id.user_item_name)).setText(manager.getGroupName(member.groupId));

        TextView detail = convertView.findViewById(R.id.user_item_detail);
        // The owner mark wins, so a suspended owner is shown only as the owner.
        String mark = member.groupId == ownerId ? convertView.getContext().getString(R.string.group_owner)
                : member.suspended ? convertView.getContext().getString(R.string.member_suspended) : null;
        // When there is no mark, setText(null) clears a recycled row.
        detail.setVisibility(mark != null ? View.VISIBLE : View.GONE);
        detail.setText(mark);

        ImageView action = convertView.findViewById(R.id.user_item_action);
        // INVISIBLE keeps the lock's space in the row, so the layout is the same whether or not
        // the member is suspended.
        action.setVisibility(member.suspended ? View.VISIBLE : View.INVISIBLE);
        action.setImageResource(R.drawable.lock_closed);
        return convertView;
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                GroupManager manager = GroupManager.getInstance();
                String needle = text == null ? "" : text.toString().toUpperCase();
                ArrayList found = new ArrayList();
                // The loop runs over a copy, so a change the fragment makes to members during the
                // worker-thread loop does not disturb it.
                for (Object item : new ArrayList(members)) {
                    // Only the member's name is matched, not the label. Example: a query "an"
                    // matches "Anna" and "Dan".
                    if (manager.getGroupName(((Member) item).groupId).toUpperCase().contains(needle)) found.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                query = text;
                filteredMembers.clear();
                filteredMembers.addAll((ArrayList) results.values);
                LongSparseArray talkStates = GroupManager.getInstance().talkStates;
                memberStates.clear();
                for (Object item : filteredMembers) {
                    long id = ((Member) item).groupId;
                    memberStates.put(id, talkStates.get(id, TalkState.IDLE));
                }
                notifyDataSetChanged();
            }
        };
    }
}
