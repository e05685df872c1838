/*
 * Shows the user's groups in a swipe-to-refresh grid and turns results from group dialogs into
 * JSON requests sent over the EventBus. onCreateView builds a ChannelAdapter over GroupManager's
 * channel list and sends message 500. onResume and onRefresh send 6802 with a first argument of 1,
 * and onPause sends it with 0. onActivityResult branches on the request code: 0 for the group
 * actions dialog, 100 for the name and picture editor that this class opens itself, and 200 for
 * deletion. The event listener is registered in onResume and unregistered in onPause, so these
 * calls bracket the time the fragment is in the foreground.
 */
package app.groups;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.ChannelAdapter;
import app.bluetooth.CallController;
import app.messaging.EventBus;
import app.devices.ItemClickHandler;
import app.dialogs.EditNameImageDialog;
import app.dialogs.MessageDialogFragment;
import app.events.EventRouter;
import app.group.Channel;
import app.group.GroupManager;

import com.raltevex.R;
import com.raltevex.activity.NewGroupActivity;
import com.raltevex.mainapp.MainApp;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Created and added to the EventBus once per fragment instance in the constructor; onResume
     * and onPause then call register and unregister on it in each cycle.
     */
    public final EventRouter lifecycleListener;

    public GridView gridView;
    /**
     * Null until onCreateView has run; it is assigned once the adapter is fully configured.
     */
    public ChannelAdapter groupAdapter;
    /**
     * onPause dereferences this field, so onCreateView must have run before the first pause.
     */
    public SwipeRefreshLayout refreshLayout;

    public GroupsFragment()
    {
        super();

        lifecycleListener = new EventRouter(this, 8);
        EventBus.getInstance().getClass();
        EventBus.addListener(lifecycleListener);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 returns from the group actions dialog. The result code selects the action: 1
        // saves properties, 3 opens the name and picture editor, and 6 or 7 toggles a single flag.
        if (requestCode == 0)
        {
            // When the extra is absent, the id defaults to 0. A result sent with no Intent carries
            // no action.
            if (data == null) return;
            final long channelId = data.getLongExtra("id_response_param", 0);

            // Example: result 1 with suspended true and public false for id 42 sends message 508
            // with groupid 42, suspended 1 and public 0. Booleans are sent as 1 or 0 here, while
            // the 6 and 7 branch puts raw booleans.
            if (resultCode == 1)
            {
                final boolean suspended = data.getBooleanExtra("suspended_response_param", false);
                final boolean isPublic = data.getBooleanExtra("public_response_param", false);
                //send the updated group properties
                EventBus.getInstance().send(508, 0, 0, new JSONObject()
                {{
                    try
                    {
                        put("groupid", channelId);
                        put("suspended", suspended ? 1 : 0);
                        put("public", isPublic ? 1 : 0);
                    }
                    catch(JSONException e)
                    {

                    }
                }}.toString());

            }

            else if (resultCode == 3)
            {
                // setTargetFragment with request code 100 routes the editor's result back to the
                // 100 branch of this method, along with the id and is_group set to false.
                EditNameImageDialog editDialog = new EditNameImageDialog();
                Bundle bundle = new Bundle();
                bundle.putLong("id", channelId);
                bundle.putBoolean("is_group", false);
                editDialog.setArguments(bundle);
                editDialog.setTargetFragment(this, 100);
                editDialog.show(getFragmentManager(), "groupfragment");
            }
            else if (resultCode == 6
                    || resultCode == 7)
            {
                // Results 6 and 7 both send message 8912 with the same bool_param value, under the
                // key public_invite for 6 and priority for 7; if the extra is missing, false is
                // sent.
                final boolean value = data.getBooleanExtra("bool_param", false);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("groupid", channelId);

                    if(resultCode == 6)
                        jsonObject.put("public_invite", value);
                    else
                        jsonObject.put("priority", value);

                    EventBus.getInstance().send(8912, 0, 0, jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }
        else if (requestCode == 100)
        {
            // Only RESULT_OK from the editor is handled, so a cancelled edit sends nothing.
            if (resultCode == Activity.RESULT_OK)
            {
                final long id = data.getLongExtra("id", 0);

                final String updateName = data.getStringExtra("name");
                final String updateIcon = data.getStringExtra("image_base64");
                final boolean isGroupChange = data.getBooleanExtra("is_group", false);

                // Changes are sent only when the result's is_group extra is false, which matches
                // the is_group false argument this class gives when it opens the editor.
                if (!isGroupChange)
                {
                    if (updateName != null)
                    {
                        // The cached channel's current name is compared first, so an unchanged
                        // name sends no 504 request.
                        final Channel channel = GroupManager.getInstance().findChannel(id);

                        if (!channel.name.equals(updateName))
                        {
                            EventBus.getInstance().send(504, 0, 0, (new JSONObject() {{
                                try {
                                    put("groupid", id);
                                    put("name", updateName);
                                }
                                catch(JSONException e)
                                {

                                }
                            }}).toString());
                        }
                    }

                    // The icon goes out as message 5509 whenever the editor returned one, with no
                    // comparison against the existing picture.
                    if (updateIcon != null) {
                        EventBus.getInstance().send(5509, 0, 0, (new JSONObject() {{
                            try {
                                put("groupid", id);
                                put("icon", updateIcon);
                            }
                            catch(JSONException e)
                            {

                            }
                        }}).toString());
                    }
                }
            }
        }
        else if (requestCode == 200)
        {
            // Only result code 2 from request 200 deletes; any other result leaves the group in
            // place.
            if (resultCode == 2)
            {
                //Remove the group locally before sending the delete request.
                final long id = data.getLongExtra("id_response_param", 0);
                // Deleting from channelIndex first means the local map no longer holds the group
                // while message 503 is in flight.
                GroupManager.getInstance().channelIndex.delete(id);

                EventBus.getInstance().send(503, 0, 0, (new JSONObject() {{
                    try {
                        put("groupid", id);
                    }
                    catch(JSONException e)
                    {

                    }
                }}).toString());
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_groups, container, false);

        final Activity activity = getActivity();
        final ChannelAdapter adapter = new ChannelAdapter();
        adapter.pictureCache = new LongSparseArray<>();
        adapter.fragment = this;
        adapter.activity = activity;
        // The adapter holds the same channels collection that GroupManager keeps, not a copy, so
        // the grid reads GroupManager's own list.
        adapter.items = GroupManager.getInstance().channels;
        adapter.inflater = LayoutInflater.from(activity);
        groupAdapter = adapter;

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.group_refresh);
        refreshLayout.setOnRefreshListener(this);

        gridView = (GridView)view.findViewById(R.id.group_element_grid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ItemClickHandler(this, 2));
        gridView.setOnScrollListener(new ScrollListener(this, 2));

        // Message 500 is sent each time the view is created, after the adapter is attached to the
        // grid.
        EventBus.getInstance().send(500, 0, 0, null);

        // Without this call, the fragment does not take part in the options menu and
        // onOptionsItemSelected is not called for its items.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_addgroup:
            {
                // A missing status preference counts as on, because the default is true.
                final boolean isLoggedIn = MainApp.instance.settings.preferences.getBoolean("status", true);
                final boolean isApplicationActive = CallController.getInstance().state != 4;

                //Only open the new group screen if the status setting is on and the controller is not in state 4
                if (isLoggedIn && isApplicationActive)
                {
                    MainApp.instance.settings.getClass();

                    final Intent newGroupIntent = new Intent(getActivity(), NewGroupActivity.class);
                    getActivity().startActivity(newGroupIntent);
                }
                else {
                    MessageDialogFragment messageDialog = MessageDialogFragment.newInstance(null, getString(R.string.cant_create_group));
                    messageDialog.show(getFragmentManager(), "genericdialog");
                }

                // The click is consumed in both branches, whether the new group screen opened or
                // the message dialog was shown.
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Pairs with the register call in onResume.
        lifecycleListener.unregister();

        // Sends 6802 with a first argument of 0, where onResume and onRefresh send 1.
        EventBus.getInstance().send(6802, 0, 0, null);
        // Clears any refresh spinner still showing from a refresh that had not finished before the
        // pause.
        refreshLayout.setRefreshing(false);
        refreshLayout.destroyDrawingCache();
        refreshLayout.clearAnimation();
    }

    @Override
    public final void onRefresh() {
        EventBus.getInstance().send(6802, 1, 0, null);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        //Receive update events
        lifecycleListener.register();

        // Each resume sends 6802 with 1, the same message a pull-to-refresh sends.
        EventBus.getInstance().send(6802, 1, 0, null);
    }

}
