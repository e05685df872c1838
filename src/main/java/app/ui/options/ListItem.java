/*
 * Immutable label and drawable resource for one row of OptionsAdapter.
 */
package app.ui.options;

public final class ListItem {
    public final String label;
    public final int iconRes;

    public ListItem(final String label, final int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }
}
