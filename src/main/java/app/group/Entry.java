/*
 * Plain holder pairing a text value with a timestamp.
 */
package app.group;

public final class Entry {
    public long timestamp;
    public String value;
}
