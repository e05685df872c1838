/*
 * Holds one group's data and sorts groups with active ones first, then by name ignoring case.
 */
package app.group;

public final class Group implements Comparable {
    public long groupId;
    public String name;
    public String label;
    public boolean active;
    public long status;
    public boolean locked;
    public boolean pinned;

    @Override
    public final int compareTo(Object other) {
        final Group otherGroup = (Group) other;

        // Both names must be non-null; two inactive groups are ordered by name alone.
        if (active == otherGroup.active) {
            return (name.toUpperCase().compareTo(otherGroup.name.toUpperCase()));
        } else {
            if (active) {
                return (-1);
            } else {
                return (1);
            }
        }
    }
}
