package app.groups;

/**
 * An activity with a navigation drawer that hosts the settings fragments; they close the drawer
 * before opening another screen.
 */
public interface FragmentHost {
    boolean closeDrawerIfOpen(boolean animate);
}
