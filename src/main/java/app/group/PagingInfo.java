package app.group;

public final class PagingInfo {
    public int pageIndex;
    public int pageSize;
    public String title;
}
