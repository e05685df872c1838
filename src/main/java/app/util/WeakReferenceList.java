package app.util;

import app.collection.WeakReferenceIterator;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds weak references so listed objects can still be garbage collected; collected entries linger
 * until size() prunes them.
 */
public final class WeakReferenceList extends AbstractCollection {
    public final ArrayList items;

    public WeakReferenceList() {
        this.items = new ArrayList();
    }

    @Override
    public final boolean add(Object object) {
        return this.items.add(new WeakReference(object));
    }

    @Override
    public final void clear() {
        this.items.clear();
    }

    @Override
    public final boolean contains(Object object) {
        if (object != null) {
            Iterator it = this.items.iterator();
            while (it.hasNext()) {
                // Cleared references return null, which never equals a non-null argument, so stale
                // entries are skipped.
                if (object.equals(((WeakReference) it.next()).get())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        return new WeakReferenceIterator(this.items.iterator());
    }

    @Override
    public final boolean remove(Object object) {
        if (object != null) {
            ArrayList arrayList = this.items;
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                if (object.equals(((WeakReference) arrayList.get(i)).get())) {
                    // Only the first matching entry is removed, and the loop returns at once, so
                    // the cached size stays valid.
                    arrayList.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    // Drops references whose objects were collected, then counts the rest.
    @Override
    public final int size() {
        ArrayList arrayList = this.items;
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            if (((WeakReference) arrayList.get(i)).get() == null) {
                arrayList.remove(i);
            }
        }
        return arrayList.size();
    }
}
