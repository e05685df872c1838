/*
 * Passes the search text from GroupCreateFragment's SearchView to the adapter's filter, both while
 * typing and on submit. It returns true so the SearchView takes no default action.
 */
package app.groups;

import androidx.appcompat.widget.SearchView;

import app.adapters.GroupAdapter;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
   public SearchQueryListener(GroupCreateFragment owner) {
      this.owner = owner;
   }

   public final GroupCreateFragment owner;

   @Override
   public final boolean onQueryTextChange(String newText) {
      GroupAdapter adapter = this.owner.adapter;
      // The adapter is null until onCreateView builds it, so earlier queries are dropped.
      if (adapter != null) {
         adapter.getFilter().filter(newText);
      }

      return true;
   }

   @Override
   public final boolean onQueryTextSubmit(String query) {
      GroupAdapter adapter = this.owner.adapter;
      if (adapter != null) {
         adapter.getFilter().filter(query);
      }

      return true;
   }
}
