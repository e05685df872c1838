/*
 * Fixed two-way mapping between Priority constants and the integers 0, 1 and 2, built once in a
 * static block.
 */
package app.priority;


import android.util.SparseArray;

import app.transport.Priority;

import java.util.HashMap;

public abstract class PriorityMapping {

    public static final HashMap<Priority, Integer> valueByPriority = new HashMap<Priority, Integer>();

    public static final SparseArray<Priority> priorityByValue = new SparseArray<Priority>();

    static {
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);

        // The reverse table is filled from the forward one so the two always agree; append accepts
        // the keys in the HashMap's arbitrary order.
        for (Priority priority : valueByPriority.keySet()) {
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    /**
     * Priority constants outside the three mapped ones, and null, throw IllegalStateException.
     */
    public static int toValue(Priority priority) {
        final Integer value = valueByPriority.get(priority);
        if (value == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }

        return value;
    }

    /**
     * Example: 2 returns HIGHEST, while 3 or -1 throws IllegalArgumentException.
     */
    public static Priority fromValue(int value) {
        final Priority priority = priorityByValue.get(value);
        if (priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }

        return priority;
    }
}
