package app.group;

import android.util.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.EventBus;
import app.events.EventRouter;
import app.scheduling.Constants;

/**
 * Holds the group and channel lists plus lookup maps keyed by id.
 */
public final class GroupManager {
    public static GroupManager instance;

    public ArrayList channels = new ArrayList();
    public final ArrayList groups = new ArrayList();
    public final LongSparseArray channelNames = new LongSparseArray();
    public final LongSparseArray groupNames = new LongSparseArray();
    public final LongSparseArray groupLabels = new LongSparseArray();
    public final LongSparseArray talkStates = new LongSparseArray();

    public LongSparseArray memberStates = new LongSparseArray();
    public LongSparseArray channelIndex = new LongSparseArray();

    public int mode;
    public int volume;
    public boolean muted;
    public int priority;

    /**
     * -100 is the starting value for the selected group and last speaker ids.
     */
    public long selectedGroupId = -100;
    public long lastSpeakerId = -100;
    public long activeGroupId;

    public PagingInfo paging;

    public LatLng location = new LatLng(0, 0);


    /**
     * Creating the manager starts an event router on this instance and registers it with the hub.
     */
    public GroupManager() {
        final EventRouter router = new EventRouter(this, 4);
        EventBus.getInstance();
        router.start();
        EventBus.getInstance().router = router;
    }

    public final LongSparseArray groupStatus = new LongSparseArray();
    public boolean connected;
    public String status;

    /**
     * Lazy creation without synchronization, so concurrent first calls can build two managers.
     */
    public static GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }

        return (instance);
    }

    /**
     * Merges groups from the "list" JSON array into the manager, keeping the list sorted after
     * each merge.
     */
    public static void parseGroups(final GroupManager manager,
                                   final String jsonData) {
        final ArrayList parsedGroups = new ArrayList();
        final JSONArray jsonList;

        if (jsonData != null) {
          try {
            // A malformed entry stops parsing; groups read before it are still merged.
            jsonList = new JSONObject(jsonData).getJSONArray("list");
            for (int i = 0; i < jsonList.length(); i++) {
              final JSONArray jsonGroup = jsonList.getJSONArray(i);
              final long id = jsonGroup.getLong(0);
              final String label = Constants.decode(jsonGroup.getString(1));
              final String name = Constants.decode(jsonGroup.getString(2));
              // Index 4 of each entry is never read.
              final boolean active = jsonGroup.getInt(3) != 0;
              final long update = jsonGroup.getLong(5);
              final boolean locked = jsonGroup.getInt(6) != 0;
              // Index 7 may be absent; a missing value reads as 0, so the group is not pinned.
              final boolean pinned = jsonGroup.optInt(7) == 1;

              // Ids -1 and 1 are not kept as groups; id 1 is named separately in getGroupName.
              if ((id != -1) && (id != 1)) {

                final Group group = new Group();
                group.groupId = id;
                group.name = name;
                group.label = label;
                group.active = active;
                group.updateTime = update;
                group.locked = locked;
                group.pinned = pinned;

                parsedGroups.add(group);
              }
            }
          } catch (JSONException e) {

          }

        }


        for (int i = 0; i < parsedGroups.size(); i++) {
            final Group group = (Group) parsedGroups.get(i);
            int index;

            // Name and label maps are updated for every parsed group, existing or new.
            manager.groupNames.put(group.groupId, group.name);
            manager.groupLabels.put(group.groupId, group.label);

            for (index = 0; index < manager.groups.size(); index++) {
                if (((Group) manager.groups.get(index)).groupId == group.groupId) {
                    break;
                }
            }

            // not found
            if (index >= manager.groups.size()) {
                index = -1;
            }

            // An existing group is replaced in place, so objects held elsewhere go stale.
            if (index >= 0) {
                manager.groups.remove(index);
                manager.groups.add(index, group);
            } else {
                manager.groups.add(group);
            }

            // Sorting on every pass keeps active groups first; with n parsed groups the list is
            // sorted n times.
            Collections.sort(manager.groups);
        }
    }


    /**
     * Requests the removal of a group
     *
     * @param groupId The group to remove
     */
    public static void removeGroup(long groupId) {
        // Sends message 507 with the target group and the current active group id; a JSON error
        // drops the request.
        final JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("groupid", groupId);
            jsonData.put("removeid", GroupManager.getInstance().activeGroupId);
            EventBus.getInstance().send(507, 0, 0, jsonData.toString());
        } catch (final JSONException e) {
        }
    }


    public final Group findGroup(final long id) {
        for (int i = 0; i < groups.size(); i++) {
            final Group group = (Group) groups.get(i);

            if (group.groupId == id) {
                return group;
            }
        }

        return null;
    }

    public final Channel findChannel(final long id) {
        for (int i = 0; i < channels.size(); i++) {
            final Channel channel = (Channel) channels.get(i);
            if (channel.id == id) {
                return channel;
            }
        }

        return null;
    }

    /**
     * Returns only the groups whose locked flag is set.
     */
    public final ArrayList getTalkableGroups() {
        final ArrayList result = new ArrayList();

        for (int i = 0; i < groups.size(); i++) {
            if (((Group) groups.get(i)).locked) {
                result.add((Group) groups.get(i));
            }
        }

        return result;
    }

    public final Group getActiveGroup() {
        for (int i = 0; i < groups.size(); i++) {
            final Group group = (Group) groups.get(i);

            if (group.groupId == activeGroupId) {
                return group;
            }
        }

        return null;
    }

    /**
     * Id 1 always gets a fixed name; unknown ids get the localized unknown string.
     */
    public final String getGroupName(final long id) {
        if (id == 1) {
            return "Test Echo";
        } else {
            return ((String) groupNames.get(id, MainApp.instance.getString(R.string.unkown)));
        }
    }

    /**
     * Returns whether the channel may be selected; the selected id changes only when flag is true.
     */
    public final boolean selectChannel(final long id, final boolean flag) {
        final Channel channel = findChannel(id);

        if (channel != null) {
            // A locked channel with flag false returns true without changing the selection.
            if (channel.locked) {
                if (flag) {
                    selectedGroupId = id;
                    return true;
                }
            } else {
                final Member member = channel.findMember();

                // An unlocked channel needs an enabled member in the active group.
                if ((member == null) || !member.enabled) {
                    return false;
                }

                if (flag) {
                    selectedGroupId = id;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Marks every group inactive and idle; updateTime -100 never equals a real update time passed
     * to isTalkingTo.
     */
    public final void resetStates() {
        for (int i = 0; i < groups.size(); i++) {
            final Group group = (Group) groups.get(i);

            group.updateTime = - 100;
            group.active = false;

          talkStates.put(group.groupId, TalkState.IDLE);
        }
    }

}
