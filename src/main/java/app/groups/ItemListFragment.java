/*
 * Shows a searchable contact list with pull-to-refresh, where TouchHandler kind 0 starts and ends
 * talks on touched rows. onCreateView adds the bus listener and builds a ContactAdapter with a
 * first, null filter. onResume registers the listener, reapplies the query, sends code 1610, marks
 * contacts as open on MainApp and starts a contact upload. onPause sends code 301, puts the last
 * call's talk state back to IDLE and unregisters.
 */
package app.groups;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raltevex.R;
import com.raltevex.mainapp.MainApp;

import java.util.ArrayList;

import app.adapters.ContactAdapter;
import app.bluetooth.CallController;
import app.events.EventRouter;
import app.group.GroupManager;
import app.group.TalkState;
import app.messaging.EventBus;

public class ItemListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final int DEFAULT_MODE = 0;

    public ListView listView;
    public SwipeRefreshLayout refreshLayout;
    public ContactAdapter adapter;
    public final EventRouter busListener = new EventRouter(this, 5);

    /**
     * Filters again with the adapter's stored query, so refreshed data keeps an active search.
     */
    public final void applyFilter() {
        ContactAdapter adapter = this.adapter;
        adapter.getFilter().filter(adapter.query);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new ListSearchListener(this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list_item, container, false);

        EventBus bus = EventBus.getInstance();
        EventRouter listener = this.busListener;
        EventBus.addListener(listener);

        Activity activity = getActivity();
        ContactAdapter adapter = new ContactAdapter();
        adapter.items = new ArrayList();
        adapter.itemStates = new LongSparseArray();
        adapter.inflater = LayoutInflater.from(activity);
        // The first filter pass runs with a null query before any search is typed.
        adapter.getFilter().filter(null);
        this.adapter = adapter;

        {
            SwipeRefreshLayout refreshLayout = root.findViewById(R.id.swipe_refresh);
            this.refreshLayout = refreshLayout;

            refreshLayout.setOnRefreshListener(this);
            this.listView = root.findViewById(R.id.list_view);
            this.listView.setAdapter(this.adapter);
            // TouchHandler kind 0 reads row touches to start a talk or end it.
            this.listView.setOnTouchListener(new TouchHandler(this, 0));
            // ScrollListener kind 0 allows a pull only while the list is at its top.
            this.listView.setOnScrollListener(new ScrollListener(this, 0));
            return root;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Code 301 is the same message TouchHandler sends when a finger is lifted.
        EventBus.getInstance().send(301, 0, 0, null);

        long lastId = CallController.getInstance().lastId;
        // A lastId of -1 skips the talk-state reset.
        if (lastId != -1L) {
            GroupManager.getInstance().talkStates.put(lastId, TalkState.IDLE);
        }

        this.busListener.unregister();
        this.refreshLayout.setRefreshing(false);
        this.refreshLayout.destroyDrawingCache();
        this.refreshLayout.clearAnimation();
    }

    @Override
    public final void onRefresh() {
        MainApp.instance.uploadContacts();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.busListener.register();
        applyFilter();
        EventBus.getInstance().send(1610, 1, 0, null);
        MainApp.instance.contactsOpen = true;
        // Resuming also starts a contact upload, just like a pull.
        onRefresh();
    }
}
