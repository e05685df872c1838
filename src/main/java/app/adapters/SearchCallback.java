package app.adapters;

/**
 * The screen of a member chooser: after a row is toggled during a search, the chooser asks it to
 * clear and close the search so that the whole list shows again.
 */
public interface SearchCallback {
    /**
     * GroupAdapter.toggle calls this only while a non-empty query is set.
     */
    void clearSearch();
}
