/*
 * Plain holder of a code, an argument and a JSON string.
 */
package app.group;

public final class PagingInfo {
    public int code;
    public int arg;
    public String json;
}
