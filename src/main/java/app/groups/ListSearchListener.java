package app.groups;

import androidx.appcompat.widget.SearchView;

/**
 * Forwards each query change and submission from ItemListFragment's search box to its
 * ContactAdapter filter, returning true to mark both as handled.
 */
public final class ListSearchListener implements SearchView.OnQueryTextListener {
    public final ItemListFragment fragment;

    public ListSearchListener(ItemListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        fragment.adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        fragment.adapter.getFilter().filter(query);
        return true;
    }
}
