package app.group;

public final class Member implements java.io.Serializable {
    public final long groupId;
    public final boolean suspended;

    public Member(final long groupId,
                  final boolean suspended) {
        this.groupId = groupId;
        this.suspended = suspended;
    }

    /**
     * True only while the group is known, still active and its status equals the given value.
     */
    public final boolean hasStatus(final long status) {
        final Group group = GroupManager.getInstance().findGroup(groupId);

        return (group != null) && (status == group.status) && group.active;
    }
}
