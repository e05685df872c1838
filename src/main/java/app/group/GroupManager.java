/*
 * Keeps the shared in-memory state of users (stored as Group objects), channels and the lookups
 * built from them, reached through one lazily created instance. parseProfile sets activeGroupId,
 * the own user id, which isBlocked, removeGroup and Channel.findMember rely on; parseGroups merges
 * user entries; parseChannels rebuilds the channels and then calls updateStatuses, which counts
 * active members through findGroup. Creating the instance also starts an EventRouter on the
 * EventBus.
 */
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

public final class GroupManager {
    public static GroupManager instance;

    public ArrayList channels = new ArrayList();
    /**
     * Re-sorted after every insertion: active groups first, then by name ignoring case.
     */
    public final ArrayList groups = new ArrayList();
    public final LongSparseArray channelIcons = new LongSparseArray();
    public final LongSparseArray groupNames = new LongSparseArray();
    public final LongSparseArray groupLabels = new LongSparseArray();
    /**
     * Group id to TalkState; setTalking resets only ids already stored here.
     */
    public final LongSparseArray talkStates = new LongSparseArray();

    /**
     * Position by member id for the channel in the last parsePositions call; each call clears it
     * first.
     */
    public LongSparseArray positions = new LongSparseArray();
    public LongSparseArray channelIndex = new LongSparseArray();

    public int headsetLanguage;
    public int country;
    public boolean promo;
    public int pttType;

    public long selectedGroupId = -100;
    /**
     * updateStatuses sets a channel's Status.enabled only when the channel id equals this value.
     */
    public long lastSpeakerId = -100;
    /**
     * The own user id, from the profile's userid; 0 until parseProfile succeeds.
     */
    public long activeGroupId;

    public PagingInfo paging;

    public LatLng location = new LatLng(0, 0);


    /**
     * Creating the manager starts an EventRouter bound to it and installs it as the EventBus
     * router; the router is started before it is assigned to the bus.
     */
    public GroupManager() {
        final EventRouter router = new EventRouter(this, 4);
        EventBus.getInstance();
        router.start();
        EventBus.getInstance().router = router;
    }

    public final LongSparseArray groupIcons = new LongSparseArray();
    public boolean connected;
    public String email;

    /**
     * Per channel id: enabled while it is the current channel, level = members online.
     */
    public final LongSparseArray statuses = new LongSparseArray();

    /**
     * The first call builds the manager and with it starts the event router; later calls return
     * the same object.
     */
    public static GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }

        return (instance);
    }

    /**
     * Each entry of "list" is an array read by position: 0 id, 1 label, 2 name, 3 active flag, 5
     * status, 6 locked, 7 pinned, where a missing 7 means false; index 4 is not read. A null
     * string merges nothing, and a JSON error stops parsing but the entries read before it are
     * still merged.
     */
    public static void parseGroups(final GroupManager manager,
                                   final String jsonData) {
        final ArrayList parsedGroups = new ArrayList();
        final JSONArray jsonList;

        if (jsonData != null) {
          try {
            jsonList = new JSONObject(jsonData).getJSONArray("list");
            for (int i = 0; i < jsonList.length(); i++) {
              final JSONArray jsonGroup = jsonList.getJSONArray(i);
              final long id = jsonGroup.getLong(0);
              final String label = Constants.decode(jsonGroup.getString(1));
              final String name = Constants.decode(jsonGroup.getString(2));
              final boolean active = jsonGroup.getInt(3) != 0;
              final long status = jsonGroup.getLong(5);
              final boolean locked = jsonGroup.getInt(6) != 0;
              final boolean pinned = jsonGroup.optInt(7) == 1;

              // Ids -1 and 1 are dropped; getGroupName answers id 1 with a fixed name instead.
              if ((id != -1) && (id != 1)) {

                final Group group = new Group();
                group.groupId = id;
                group.name = name;
                group.label = label;
                group.active = active;
                group.status = status;
                group.locked = locked;
                group.pinned = pinned;

                parsedGroups.add(group);
              }
            }
          } catch (JSONException e) {

          }

        }


        // Each parsed group records its name and label and replaces the stored group with the same
        // id at that index, or is appended. Example: with groups [5, 7], a new 7 replaces index 1,
        // then the sort may move it.
        for (int i = 0; i < parsedGroups.size(); i++) {
            final Group group = (Group) parsedGroups.get(i);
            int index;

            manager.groupNames.put(group.groupId, group.name);
            manager.groupLabels.put(group.groupId, group.label);

            for (index = 0; index < manager.groups.size(); index++) {
                if (((Group) manager.groups.get(index)).groupId == group.groupId) {
                    break;
                }
            }

            // not found
            if (index >= manager.groups.size()) {
                // The search ran off the end, leaving index equal to the size; -1 marks an append.
                index = -1;
            }

            if (index >= 0) {
                manager.groups.remove(index);
                manager.groups.add(index, group);
            } else {
                manager.groups.add(group);
            }

            // Sorting after each merge restores the active-first, name order that a replaced or
            // appended group may break.
            Collections.sort(manager.groups);
        }
    }


    /**
     * Requests the removal of a group
     *
     * @param groupId The group to remove
     */
    public static void removeGroup(long groupId) {
        // Sends event code 507 with the group id and the own user id as removeid; a JSON error
        // sends nothing.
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
     * Returns a new list of the groups whose locked flag is set; the Group objects in it are the
     * same ones held in groups.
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

    public final String getGroupName(final long id) {
        // Id 1 has a fixed name; other ids missing from groupNames get the localized unknown text.
        if (id == 1) {
            return "Test Echo";
        } else {
            return ((String) groupNames.get(id, MainApp.instance.getString(R.string.unkown)));
        }
    }

    /**
     * Returns whether the channel is closed to the own user: locked, or the own member suspended
     * in it. Such a channel's id is kept as selectedGroupId only when remember is true.
     */
    public final boolean isBlocked(final long id, final boolean remember) {
        final Channel channel = findChannel(id);

        if (channel != null) {
            // A locked channel with remember false returns true without changing the selection.
            if (channel.locked) {
                if (remember) {
                    selectedGroupId = id;
                    return true;
                }
            } else {
                final Member member = channel.findMember();

                // An unlocked channel is blocked only when the own member is suspended in it.
                if ((member == null) || !member.suspended) {
                    return false;
                }

                if (remember) {
                    selectedGroupId = id;
                }
            }

            // Example: an unlocked channel where the own member is suspended and remember is false
            // returns true here, leaving selectedGroupId unchanged.
            return true;
        }

        return false;
    }

    /**
     * Takes the own profile (PROFILE): the own id, the profile values, the own user entry and avatar.
     */
    public final void parseProfile(final String jsonData) {
        try {
            final JSONObject json = new JSONObject(jsonData);
            // userid is required; if it is missing, the exception ends the method before anything
            // is changed.
            activeGroupId = json.getLong("userid");
            country = json.optInt("lang");
            pttType = json.optInt("type");
            headsetLanguage = json.optInt("headset");
            email = Constants.decode(json.optString("email"));
            promo = json.optInt("promo") == 1;

            // The own user is kept as a Group with its id, created on the first profile and marked
            // active so it sorts ahead of inactive groups.
            Group self = getActiveGroup();
            if (self == null) {
                self = new Group();
                self.groupId = activeGroupId;
                groups.add(self);
            }
            self.name = Constants.decode(json.optString("nick"));
            self.label = self.name;
            self.active = true;
            groupNames.put(activeGroupId, self.name);
            groupLabels.put(activeGroupId, self.label);
            Collections.sort(groups);

            putIcon(groupIcons, activeGroupId, json.optString("icon"));
        } catch (JSONException e) {
        }
    }

    /**
     * Replaces the channels (CHANNELS) in the same list object, which adapters hold.
     */
    public final void parseChannels(final String jsonData) {
        try {
            final JSONArray list = new JSONObject(jsonData).getJSONArray("channels");
            // Both are cleared before parsing, so a JSON error midway leaves only the channels
            // read before it.
            channels.clear();
            channelIndex.clear();
            for (int i = 0; i < list.length(); i++) {
                putChannel(list.getJSONObject(i));
            }
        } catch (JSONException e) {
        }
        // Runs even after a JSON error, so statuses match the channel list as it now stands.
        updateStatuses();
    }

    /**
     * Adds one CHANNEL, or replaces the channel with its id where it stands, keeping the order.
     */
    public final void putChannel(final JSONObject json) throws JSONException {
        final Channel channel = new Channel();
        // id, name, owner and members are required; a missing one throws before the channel list
        // is touched.
        channel.id = json.getLong("id");
        channel.name = Constants.decode(json.getString("name"));
        channel.ownerId = json.getLong("owner");
        // The channel's locked flag comes from the suspended field; each optional flag is true
        // only for the value 1.
        channel.locked = json.optInt("suspended") == 1;
        channel.isPublic = json.optInt("public") == 1;
        channel.publicInvite = json.optInt("public_invite") == 1;
        channel.priority = json.optInt("priority") == 1;
        channel.members = new ArrayList();

        final JSONArray members = json.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            final JSONArray member = members.getJSONArray(i);
            // Each member is an array [id, suspended flag], where only 1 means suspended.
            channel.members.add(new Member(member.getLong(0), member.getInt(1) == 1));
        }

        final Channel old = findChannel(channel.id);
        if (old != null) {
            channels.set(channels.indexOf(old), channel);
        } else {
            channels.add(channel);
            Collections.sort(channels);
        }
        // Both branches refresh the index, so it points at the newest Channel object.
        channelIndex.put(channel.id, channel);
        putIcon(channelIcons, channel.id, json.optString("icon"));
    }

    /**
     * Recounts, for every channel, whether it is the current one and how many members are online.
     */
    public final void updateStatuses() {
        statuses.clear();
        for (int i = 0; i < channels.size(); i++) {
            final Channel channel = (Channel) channels.get(i);
            final Status channelStatus = new Status();
            channelStatus.enabled = channel.id == lastSpeakerId;

            for (int j = 0; j < channel.members.size(); j++) {
                final Group user = findGroup(((Member) channel.members.get(j)).groupId);
                if (user != null && user.active) {
                    // Members with no matching Group are not counted. Example: members 3, 4 and 9,
                    // with groups 3 and 9 active and 4 inactive, give level 2.
                    channelStatus.level++;
                }
            }
            statuses.put(channel.id, channelStatus);
        }
    }

    /**
     * Takes the positions of a channel's members (POSITIONS); the own one is also the own location.
     */
    public final void parsePositions(final String jsonData) {
        try {
            final JSONObject json = new JSONObject(jsonData);
            final JSONArray list = json.getJSONArray("positions");
            positions.clear();
            for (int i = 0; i < list.length(); i++) {
                final JSONArray entry = list.getJSONArray(i);
                final Position position = new Position();
                position.id = entry.getLong(0);
                position.position = new LatLng(entry.getDouble(1), entry.getDouble(2));
                // MapFragment shows a position only when this equals the current channel id.
                position.channelId = json.getLong("channel");
                position.online = entry.getInt(3) == 1;
                positions.put(position.id, position);

                if (position.id == activeGroupId) {
                    location = position.position;
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Marks who talks now (0 = nobody): the speaker, or the other party of a private call.
     */
    public final void setTalking(final long id) {
        // Only ids already in talkStates are reset. Example: setTalking(7) sets every stored id to
        // IDLE, then stores TALK for 7, adding it if absent.
        for (int i = 0; i < talkStates.size(); i++) {
            talkStates.setValueAt(i, TalkState.IDLE);
        }

        if (id != 0) {
            talkStates.put(id, TalkState.TALK);
        }
    }

    /**
     * Base64 pictures by id; an empty one is no picture.
     */
    public static void putIcon(final LongSparseArray icons, final long id, final String icon) {
        // icon must not be null; the callers here pass optString results, which are never null.
        if (icon.length() > 0) {
            icons.put(id, icon);
        } else {
            icons.remove(id);
        }
    }

    /**
     * Marks every group inactive and idle; status -100 never equals a real status passed
     * to hasStatus.
     */
    public final void resetStates() {
        for (int i = 0; i < groups.size(); i++) {
            final Group group = (Group) groups.get(i);

            // channels and statuses are not touched, so statuses keep their old member counts
            // until updateStatuses runs again.
            group.status = - 100;
            group.active = false;

          talkStates.put(group.groupId, TalkState.IDLE);
        }
    }

}
