/*
 * Per-channel display state filled by GroupManager.updateStatuses.
 */
package app.group;

public final class Status {
    public boolean enabled;
    public int level;
}
