package app.groups;

import androidx.appcompat.widget.SearchView;

import app.adapters.GroupAdapter;

/**
 * Forwards the picker's search text to its GroupAdapter filter; while the adapter is null, which
 * happens when the group was missing at view creation, the text is ignored.
 */
public final class PickerSearchListener implements SearchView.OnQueryTextListener {
    public final GroupPickerFragment fragment;

    public PickerSearchListener(GroupPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        GroupAdapter adapter = fragment.adapter;
        if (adapter != null) adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        GroupAdapter adapter = fragment.adapter;
        if (adapter != null) adapter.getFilter().filter(query);
        return true;
    }
}
