package app.group;

public final class Member implements java.io.Serializable {
    public final long groupId;
    public final boolean enabled;

    public Member(final long groupId,
                  final boolean enabled) {
        this.groupId = groupId;
        this.enabled = enabled;
    }

    /**
     * True only while the group is known, still active and its update time equals the given value.
     */
    public final boolean isTalkingTo(final long updateTime) {
        final Group group = GroupManager.getInstance().findGroup(groupId);

        return (group != null) && (updateTime == group.updateTime) && group.active;
    }
}
