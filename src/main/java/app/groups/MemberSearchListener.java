package app.groups;

import androidx.appcompat.widget.SearchView;

/**
 * Forwards each query change and submission from GroupMembersFragment's search box to its member
 * adapter filter, returning true to mark both as handled.
 */
public final class MemberSearchListener implements SearchView.OnQueryTextListener {
    public final GroupMembersFragment fragment;

    public MemberSearchListener(GroupMembersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        fragment.memberAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        fragment.memberAdapter.getFilter().filter(query);
        return true;
    }
}
