/*
 * Lets the user choose the member ids of one group from a GroupAdapter list and sends the chosen
 * set when saved. onCreate reads the group id, restores any ids saved in the bundle and adds the
 * bus listener; onCreateView seeds the selection from the group's current members when nothing was
 * restored. Up or the done item runs submitSelection, which rewrites the cached member list and
 * sends the add request. onPause and onResume drop and restore the adapter callback and the bus
 * registration, and onSaveInstanceState stores the selection so it survives recreation.
 */
package app.groups;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.raltevex.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.GroupAdapter;
import app.adapters.SearchCallback;
import app.dialogs.MessageDialogFragment;
import app.events.EventRouter;
import app.group.Channel;
import app.group.GroupManager;
import app.group.Member;
import app.messaging.EventBus;
import app.scheduling.Constants;

public class GroupPickerFragment extends BaseStatusFragment implements SearchCallback {
    public static final int MODE_NONE = 0;

    public ListView listView;
    public SearchView searchView;
    public Channel group;
    public long groupId;
    public GroupAdapter adapter;
    /**
     * Null until restored from the bundle or seeded from the group's members in onCreateView.
     */
    public ArrayList selectedIds;
    public MenuItem searchItem;
    public boolean changed = false;
    /**
     * Added in onCreate, not in onCreateView as on the members screen.
     */
    public final EventRouter busListener = new EventRouter(this, 6);

    /**
     * Reached through SearchCallback from the adapter; it empties the query without submitting and
     * collapses the action view. It needs onCreateOptionsMenu to have set searchView and
     * searchItem.
     */
    @Override
    public final void clearSearch() {
        searchView.setQuery("", false);
        searchView.setIconified(true);
        MenuItemCompat.collapseActionView(searchItem);
    }

    @Override
    public final void onDisconnected() {
        refreshGroup();
    }

    public final void submitSelection() {
        // A group deleted meanwhile has nothing to save: the screen closes.
        if (group == null) {
            getActivity().onBackPressed();
            return;
        }
        // A true result from isBlocked blocks editing; the dialog then targets this fragment
        // with request 1, and onActivityResult closes the screen.
        boolean blocked = GroupManager.getInstance().isBlocked(group.id, false);
        if (blocked) {
            MessageDialogFragment fragment = MessageDialogFragment.newInstance(
                    null, getResources().getString(R.string.activegroup_cannot_edit));
            fragment.setTargetFragment(this, 1);
            fragment.show(getFragmentManager(), "genericdialog");
            return;
        }

        // The adapter's live selection, read at the moment of saving.
        List<Long> checked = adapter.selectedIds;
        ArrayList<Member> members = new ArrayList<>();

        // keep the existing entry of each checked member, add the others as new ones
        for (int i = 0; i < checked.size(); i++) {
            boolean found = false;
            ArrayList channelMembers = group.members;
            int j = 0;

            while (j < channelMembers.size()) {
                Member m = (Member) channelMembers.get(j);
                // Member.groupId holds the member's id here, and the Long is unboxed for the
                // comparison. Checked [3, 8] against members 3 and 5 keeps the old entry for 3,
                // adds a new one for 8 and drops 5.
                if (checked.get(i) == m.groupId) {
                    members.add(m);
                    found = true;
                    break;
                }
                j++;
            }

            if (!found) {
                members.add(new Member(checked.get(i), false));
            }
        }

        Channel updatedGroup = group;
        // The Channel from GroupManager gets its new member list in place, without waiting for any
        // reply.
        updatedGroup.members = members;

        EventBus bus = EventBus.getInstance();
        JSONObject payload = new JSONObject();
        JSONArray idArray = new JSONArray();

        try {
            payload.put("groupid", group.id);

            // Every selected id goes into addid, including ids that were already members.
            for (int i = 0; i < adapter.selectedIds.size(); i++) {
                idArray.put(adapter.selectedIds.get(i));
            }

            payload.put("addid", idArray);
        } catch (JSONException e) {
        }

        // Code 506 carries groupid and the addid array.
        bus.send(506, 0, 0, payload.toString());
        changed = true;
    }

    /**
     * Reloads adapter data when an adapter exists, then re-reads the group; a missing group leaves
     * the title as it was.
     */
    public final void refreshGroup() {
        GroupAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.reload();
            adapter.notifyDataSetChanged();
        }

        GroupManager manager = GroupManager.getInstance();
        Channel channel = manager.findChannel(this.groupId);
        this.group = channel;
        if (channel != null) {
            // The title is the group name in upper case.
            getActivity().setTitle(channel.name.toUpperCase());
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1, the blocked-edit dialog, is handled; it closes the screen.
        if (requestCode == 1) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing argument gives id 0.
        this.groupId = getArguments().getLong("group_id", 0L);

        if (savedInstanceState != null) {
            long[] ids = savedInstanceState.getLongArray("already_selected");
            ArrayList<Long> savedIds;

            // A bundle without the array leaves selectedIds null, so onCreateView rebuilds it from
            // the group.
            if (ids != null) {
                savedIds = new ArrayList<>();
                for (int i = 0; i < ids.length; i++) {
                    savedIds.add(ids[i]);
                }
            } else {
                savedIds = null;
            }

            this.selectedIds = savedIds;
        }

        EventBus bus = EventBus.getInstance();
        EventRouter listener = this.busListener;
        EventBus.addListener(listener);

        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_group_picker, menu);

        // The done item starts hidden.
        MenuItem menuItem = menu.findItem(R.id.menu_done);
        if (menuItem != null) {
            Drawable icon = Constants.loadDrawable(getActivity(), R.drawable.ic_content_save_white_36dp, 22);
            menuItem.setIcon(icon);
            menuItem.setVisible(false);
        }

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);

        searchItem = searchMenuItem;
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        this.searchView = searchView;
        searchView.setOnQueryTextListener(new PickerSearchListener(this));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_group_picker, container, false);
        setHasOptionsMenu(true);

        this.group = GroupManager.getInstance().findChannel(this.groupId);
        // A missing group posts TaskRunnable kind 0 and builds no list or adapter; onPause,
        // onSaveInstanceState and PickerSearchListener check the adapter for null because of this.
        if (this.group == null) {
            Handler handler = new Handler();
            handler.post(new TaskRunnable(this, 0));
            return root;
        }

        this.listView = (ListView) root.findViewById(R.id.group_picker_list);

        // Restored ids take priority; only a fresh screen starts from the group's current members.
        if (this.selectedIds == null) {
            Channel channel = this.group;
            ArrayList<Long> memberIds = new ArrayList<>();
            for (int i = 0; i < channel.members.size(); i++) {
                memberIds.add(((Member) channel.members.get(i)).groupId);
            }
            this.selectedIds = memberIds;
        }

        GroupAdapter adapter = new GroupAdapter(
                getActivity(), this.selectedIds, this.group.ownerId);
        this.adapter = adapter;
        // The callback lets the adapter call clearSearch on this fragment.
        adapter.callback = this;

        this.listView.setAdapter(adapter);
        return root;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up and done both save; every other item goes to the superclass.
        if (itemId != android.R.id.home && itemId != R.id.menu_done) {
            return super.onOptionsItemSelected(item);
        }
        submitSelection();
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.busListener.unregister();
        if (this.adapter != null) {
            // Dropping the callback keeps the adapter from calling into this fragment while it is
            // paused.
            this.adapter.callback = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.busListener.register();
        if (this.adapter != null) {
            // onPause dropped the callback; it is needed again while the screen is shown.
            this.adapter.callback = this;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fragment whose group was missing has no adapter and nothing to keep.
        if (this.adapter == null) {
            return;
        }
        // Bundles hold primitive arrays, so the Long list is unboxed: [3, 8] is stored as {3, 8}.
        List<Long> ids = this.adapter.selectedIds;
        long[] selectedArray = new long[ids.size()];

        for (int i = 0; i < ids.size(); i++) {
            selectedArray[i] = ids.get(i);
        }

        outState.putLongArray("already_selected", selectedArray);
    }
}
