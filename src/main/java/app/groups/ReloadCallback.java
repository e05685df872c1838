package app.groups;

import app.scheduling.CountdownListener;

/**
 * Timer listener that asks GroupMembersFragment for fresh group info on each tick.
 */
public final class ReloadCallback implements CountdownListener {
    public final GroupMembersFragment fragment;

    public ReloadCallback(GroupMembersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTick() {
        fragment.requestGroupInfo();
    }
}
