package app.util;

import java.util.Comparator;

import app.adapters.GroupMemberAdapter;
import app.group.Group;
import app.group.GroupManager;
import app.group.Member;

/**
 * Orders the members of a channel (kind 1): the owner first, then online users, then by name
 * ignoring case.
 */
public final class SortComparator implements Comparator {
    public final GroupMemberAdapter adapter;
    public final int kind;

    public SortComparator(GroupMemberAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        Member a = (Member) first;
        Member b = (Member) second;
        // The owner compares equal only to itself, so it always sorts first.
        if (a.groupId == adapter.ownerId) return b.groupId == adapter.ownerId ? 0 : -1;
        if (b.groupId == adapter.ownerId) return 1;

        GroupManager manager = GroupManager.getInstance();
        Group userA = manager.findGroup(a.groupId);
        Group userB = manager.findGroup(b.groupId);
        // A member whose user is not found counts as offline.
        boolean onlineA = userA != null && userA.active;
        boolean onlineB = userB != null && userB.active;
        if (onlineA != onlineB) return onlineA ? -1 : 1;

        // Equal names give 0, so a stable sort keeps their list order.
        return manager.getGroupName(a.groupId).toUpperCase().compareTo(manager.getGroupName(b.groupId).toUpperCase());
    }
}
