/*
 * Data for one list entry. Entries sort by name with a single Collator shared by all items,
 * created on the first comparison.
 */
package app.listing;

import java.text.Collator;

public final class ListItem implements Comparable {

    public static Collator collator;
    public int count;
    public String description;
    public int iconRes;
    public int id;
    public String name;
    public String tag;

    @Override
    //Lógica de comparação de itens.
    public final int compareTo(Object obj) {
        ListItem listItem = (ListItem) obj;

        if (collator == null) {
            Collator instance = Collator.getInstance();
            collator = instance;
            // PRIMARY strength ignores case and accents, so "ana" and "Ána" compare as equal.
            instance.setStrength(Collator.PRIMARY);
        }

        return collator.compare(name, listItem.name);
    }
}
