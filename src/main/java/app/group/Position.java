/*
 * One member's map position, online flag and the channel it was reported for.
 */
package app.group;

import com.google.android.gms.maps.model.LatLng;

public final class Position {
    public long id;
    public LatLng position;
    public long channelId;
    public boolean online;
}
