/*
 * Shows the members of one group in a searchable, pull-to-refresh list and sends member changes
 * over the event bus. onCreate reads the group id, asks for fresh group info and builds a
 * RefreshTimer that repeats that request every 10 000 ms between onStart and onStop. onCreateView
 * and onResume look the group up in GroupManager and fill the adapter; when the group is gone they
 * post a TaskRunnable that backs out of the screen. The bus listener is registered in onResume and
 * unregistered in onPause. Dialog results arrive in onActivityResult and become suspend or remove
 * requests.
 */
package app.groups;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raltevex.R;
import com.raltevex.activity.EditGroupMemberActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.GroupMemberAdapter;
import app.devices.ItemClickHandler;
import app.dialogs.MessageDialogFragment;
import app.events.EventRouter;
import app.group.Channel;
import app.group.GroupManager;
import app.group.Member;
import app.messaging.EventBus;
import app.scheduling.Constants;
import app.scheduling.RefreshTimer;
import app.util.SortComparator;

public class GroupMembersFragment extends BaseStatusFragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final int MODE_NONE = 0;

    public ListView listView;
    public SwipeRefreshLayout refreshLayout;
    public GroupMemberAdapter memberAdapter;
    /**
     * Re-read from GroupManager by loadMembers, onCreateView, onResume and
     * MemberLongClickListener, so it turns null once the group is no longer known.
     */
    public Channel group;
    public long groupId;
    /**
     * Set only in onCreateView; it decides both the restriction footer and who may open the
     * suspend dialog.
     */
    public boolean canEdit;
    public RefreshTimer refreshTimer;
    /** The timer holds its listener weakly; this keeps it alive as long as the screen. */
    public ReloadCallback reloadCallback;
    /**
     * Added to the EventBus in onCreateView; onResume and onPause register and unregister it, so
     * bus events reach this screen only while it is shown.
     */
    public final EventRouter busListener = new EventRouter(this, 7);

    @Override
    public final void onDisconnected() {
        loadMembers();
    }

    /**
     * Sends code 5092 with only the group id; onCreate, pull-to-refresh and every timer tick use
     * it. A JSONException skips the send.
     */
    public final void requestGroupInfo() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("groupid", this.groupId);
            EventBus.getInstance().send(5092, 0, 0, payload.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * Reads group.id rather than groupId, so group must be non-null. The flag goes out as an int:
     * (42, true) gives userid 42 and suspended 1.
     */
    public final String buildSuspendJson(long userId, boolean suspended) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("groupid", this.group.id);
            payload.put("userid", userId);
            payload.put("suspended", suspended ? 1 : 0);
        } catch (JSONException e) {
        }
        return payload.toString();
    }

    /**
     * Rebuilds the adapter from the cached group; a null channel leaves the list as it was.
     */
    public final void loadMembers() {
        GroupManager manager = GroupManager.getInstance();
        Channel channel = manager.findChannel(this.groupId);
        this.group = channel;

        if (channel != null) {
            GroupMemberAdapter adapter = this.memberAdapter;
            ArrayList members = this.group.members;
            ArrayList list = adapter.members;
            // Clearing before addAll keeps repeated reloads from piling up duplicate rows.
            list.clear();
            list.addAll(members);
            // Sorting happens on the adapter's own copy, so the group's member list keeps its
            // order.
            Collections.sort(list, new SortComparator(adapter, 1));
            // Filtering again with the stored query keeps an active search in effect after the
            // reload.
            adapter.getFilter().filter(adapter.query);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            default:
                return;

            // Request 0 is the suspend dialog opened by MemberLongClickListener; result 3 carries
            // the user id and the chosen state.
            case 0:
                if (resultCode == 3) {
                    // A missing extra falls back to user id 0 and not suspended.
                    long userId = data.getLongExtra("id_response_param", 0L);
                    boolean suspended = data.getBooleanExtra("state_response_param", false);
                    EventBus.getInstance().send(509, 0, 0, buildSuspendJson(userId, suspended));
                    return;
                }
                return;

            case 1:
                // Request 1 is the blocked-edit dialog from onOptionsItemSelected; closing it
                // leaves the screen.
                getActivity().onBackPressed();
                return;

            case 200:
                // Request 200 with result 2 sends code 507 asking to remove the returned user id
                // from this group.
                if (resultCode == 2) {
                    long userId = data.getLongExtra("id_response_param", 0L);
                    EventBus bus = EventBus.getInstance();
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("groupid", this.groupId);
                        payload.put("removeid", userId);
                    } catch (JSONException e) {
                    }
                    bus.send(507, 0, 0, payload.toString());
                    return;
                }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments groupId stays 0 and no timer is made.
        if (getArguments() != null) {
            this.groupId = getArguments().getLong("group_param");
            requestGroupInfo();
            // The callback is stored in a field because the timer holds it weakly; the second
            // argument is the 10 000 ms interval.
            RefreshTimer timer = RefreshTimer.create(this.reloadCallback = new ReloadCallback(this), 10_000L);
            this.refreshTimer = timer;
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated while the group is unknown.
        if (this.group != null) {
            inflater.inflate(R.menu.menu_group_detail, menu);

            Member member = this.group.findMember();

            // The edit item appears only for an unlocked group whose findMember entry exists and
            // is not suspended, and then only with canEdit or a public group.
            if (!this.group.locked && member != null && !member.suspended) {
                if (this.canEdit || this.group.isPublic) {
                    MenuItem menuItem = menu.findItem(R.id.menu_edit);
                    menuItem.setVisible(true);

                    Drawable icon = Constants.loadDrawable(getActivity(), R.drawable.ic_plus_white_36dp, 22);
                    menuItem.setIcon(icon);
                }
            }

            MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            // Search text goes to the member adapter's filter through MemberSearchListener.
            searchView.setOnQueryTextListener(new MemberSearchListener(this));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_group_detail, container, false);

        SwipeRefreshLayout refreshLayout = root.findViewById(R.id.swipe_refresh);
        this.refreshLayout = refreshLayout;
        refreshLayout.setOnRefreshListener(this);

        this.group = GroupManager.getInstance().findChannel(this.groupId);
        // TaskRunnable kind 1 runs on a later pass of the main message loop and backs out;
        // listView and memberAdapter stay null in that case.
        if (this.group == null) {
            Handler handler = new Handler();
            handler.post(new TaskRunnable(this, 1));
        } else {
            GroupManager manager = GroupManager.getInstance();
            // canEdit holds when the active group id equals the group's ownerId.
            this.canEdit = manager.activeGroupId == this.group.ownerId;

            Activity activity = getActivity();
            Channel channel = this.group;
            ArrayList members = channel.members;
            long groupId = this.groupId;
            long ownerId = channel.ownerId;
            // The adapter's lists, state array, owner and group ids are set by hand, and they must
            // all be in place before the first fill below.
            GroupMemberAdapter adapter = new GroupMemberAdapter();
            adapter.members = new ArrayList();
            adapter.filteredMembers = new ArrayList();
            adapter.memberStates = new LongSparseArray();
            adapter.ownerId = ownerId;
            adapter.groupId = groupId;
            adapter.inflater = LayoutInflater.from(activity);

            ArrayList list = adapter.members;
            list.clear();
            list.addAll(members);
            Collections.sort(list, new SortComparator(adapter, 1));
            adapter.getFilter().filter(adapter.query);
            this.memberAdapter = adapter;

            ListView listView = root.findViewById(R.id.group_member_list);
            this.listView = listView;

            // Users without canEdit get a footer row explaining the restriction;
            // MemberLongClickListener skips it by comparing position with the adapter count.
            if (!this.canEdit) {
                View footerView = inflater.inflate(R.layout.preference_description, null);
                TextView text = footerView.findViewById(R.id.text_view);
                text.setText(getString(R.string.membership_restricted));
                listView.addFooterView(footerView);
            }

            this.listView.setAdapter(this.memberAdapter);
            this.listView.setOnItemClickListener(new ItemClickHandler(this, 1));
            this.listView.setOnItemLongClickListener(new MemberLongClickListener(this));
            // ScrollListener kind 1 enables pull-to-refresh only while the list is at its top.
            this.listView.setOnScrollListener(new ScrollListener(this, 1));
        }

        setHasOptionsMenu(true);
        EventBus bus = EventBus.getInstance();
        EventRouter listener = this.busListener;
        // Added to the bus on each view creation; delivery still depends on register in onResume.
        EventBus.addListener(listener);

        return root;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_edit) {
            // isBlocked returning true blocks editing and shows the same dialog as the picker,
            // with request 1.
            boolean blocked = GroupManager.getInstance().isBlocked(this.group.id, false);
            if (blocked) {
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                        null, getResources().getString(R.string.activegroup_cannot_edit));
                dialog.setTargetFragment(this, 1);
                dialog.show(getFragmentManager(), "genericdialog");
                return true;
            }

            long activeId = GroupManager.getInstance().activeGroupId;
            Channel channel = this.group;

            // The edit screen opens only when the active id matches ownerId or the group is
            // public; otherwise the press is consumed silently.
            if (activeId == channel.ownerId || channel.isPublic) {
                // The edit screen receives the group id under group_id_param.
                Intent intent = new Intent(getActivity(), EditGroupMemberActivity.class);
                intent.putExtra("group_id_param", this.groupId);
                startActivity(intent);
                return true;
            }

            // Returning true in both branches marks the edit item as handled even when nothing
            // opens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregistering and stopping the spinner keep bus events and the refresh animation from
        // running while the screen is hidden.
        this.busListener.unregister();
        this.refreshLayout.setRefreshing(false);
        this.refreshLayout.destroyDrawingCache();
        this.refreshLayout.clearAnimation();
    }

    @Override
    public final void onRefresh() {
        // A pull only sends the info request; the list itself is refilled by loadMembers.
        requestGroupInfo();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.busListener.register();

        // The group is looked up again on every resume, so a group removed while paused closes the
        // screen.
        this.group = GroupManager.getInstance().findChannel(this.groupId);
        if (this.group == null) {
            Handler handler = new Handler();
            handler.post(new TaskRunnable(this, 1));
        } else {
            loadMembers();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Ticks run only between onStart and onStop.
        this.refreshTimer.start();
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.refreshTimer.stop();
    }
}
