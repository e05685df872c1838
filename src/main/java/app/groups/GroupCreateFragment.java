/*
 * Builds a new group from a name, an optional photo and a set of selected members, then sends it
 * on the event bus as JSON. A picked image goes through onActivityResult into pendingPhoto, and
 * applyPhoto turns it into the shown image and the encoded groupIcon. submitGroup runs a chain of
 * checks and may come back through the confirm dialog's result before it sends.
 * onSaveInstanceState writes the selected ids, the typed name and the photo path, onCreate reads
 * them back, and onCreateView puts them into the new views.
 */
package app.groups;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raltevex.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.IconView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import imaging.BitmapLoader;
import app.devices.ActionClickListener;
import app.dialogs.ConfirmGroupDialogFragment;
import app.dialogs.MessageDialogFragment;
import app.messaging.EventBus;
import app.events.EventRouter;
import app.events.LongClickHandler;
import app.group.GroupManager;
import app.scheduling.Constants;
import app.adapters.GroupAdapter;
import app.adapters.SearchCallback;
import app.util2.FileUtils;

/**
 * Search text reaches the adapter through SearchQueryListener, pull-to-refresh goes to onRefresh,
 * and the adapter calls back through SearchCallback.
 */
public class GroupCreateFragment extends BaseStatusFragment implements SwipeRefreshLayout.OnRefreshListener, SearchCallback {
    /**
     * Request code for the image pick: onActivityResult treats 0 as a picked image and 1 as the
     * no-photo confirmation.
     */
    public static final int defaultRequestCode;
    public EditText groupNameInput;
    public IconView photoView;
    public ListView listView;
    /**
     * It is added to the bus in onCreate, and register and unregister are then called on it in
     * onResume and onPause.
     */
    public final EventRouter refreshListener = new EventRouter(this, 10);
    public GroupAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;
    public MenuItem searchMenuItem;
    public SearchView searchView;
    /**
     * Member ids preselected in the adapter. They come from saved state, or else onCreate seeds
     * the list with the active group id when that id is positive.
     */
    public ArrayList alreadyList;
    public Bitmap photo;
    /**
     * Bitmap waiting to be shown. It is set from a picked image or a restored photo path, and
     * applyPhoto copies it into photo.
     */
    public Bitmap pendingPhoto;
    /**
     * Encoded form of photo, sent as the icon. It is null until a photo is applied and is reset to
     * an empty string when applying fails.
     */
    public String groupIcon;
    /**
     * Source path of the photo, kept in instance state so the bitmap can be reloaded rather than
     * stored.
     */
    public String photoPath;
    public long ownerId;
    /**
     * When hasPhoto or confirmed is true, submitGroup skips the no-photo dialog; confirmed is set
     * when that dialog returns RESULT_OK.
     */
    public boolean hasPhoto = false;
    public boolean confirmed = false;
    /**
     * Name restored from saved state and written into the input in onCreateView; an empty string
     * leaves the input untouched.
     */
    public String groupName = "";


    /**
     * Moves pendingPhoto into photo, shows it and encodes it into groupIcon. On success it returns
     * early. Any exception along the way shows a toast, clears the image and falls through to
     * reset the photo fields. It writes into photoView, so it can run only after onCreateView has
     * found that view.
     */
    public final void applyPhoto() {
        try {
            this.hasPhoto = true;
            this.photo = this.pendingPhoto;
            this.photoView.setImage(this.photo);
            this.groupIcon = BitmapLoader.encodeBitmap(this.photo);
            return;
        } catch (Exception ex) {
            Toast.makeText(this.getActivity(), this.getActivity().getString(R.string.image_error), Toast.LENGTH_SHORT).show();
            this.photoView.setImage((Bitmap)null);
        }

        // Reached only on failure. confirmed is cleared too, so the next submit asks again about
        // the missing photo.
        this.hasPhoto = false;
        this.confirmed = false;
        this.groupIcon = "";
        this.photoPath = null;
    }

    /**
     * Checks run in order. An empty name shows a message dialog. Otherwise, with no photo and no
     * prior confirmation, a confirm dialog opens with this fragment as target and request code 1.
     * For example, submitting "TEAM" with no photo opens the dialog; OK sets confirmed in
     * onActivityResult and calls this again, which now sends.
     */
    public final void submitGroup() {
        String groupName = this.groupNameInput.getText().toString();
        if (groupName.length() == 0) {
            MessageDialogFragment.newInstance((String)null, this.getResources().getString(R.string.name_required)).show(this.getFragmentManager(), "genericdialog");
        } else if (!this.confirmed && !this.hasPhoto) {
            ConfirmGroupDialogFragment dialog = new ConfirmGroupDialogFragment(0);
            Bundle args = new Bundle();
            args.putBoolean("is_group", true);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 1);
            dialog.show(this.getFragmentManager(), "noavatardialog");
        } else {
            // The name is transformed with Constants.sanitize before sending.
            groupName = Constants.sanitize(-1, groupName);
            // The adapter's current selection, not alreadyList, becomes the addid array, so the
            // ids ticked in the list at submit time are what is sent.
            List addId = this.adapter.selectedIds;
            EventBus bus = EventBus.getInstance();
            // This is null when no photo was ever applied, and JSONObject.put with a null value
            // leaves the icon key out. After a failed apply it is an empty string instead.
            String icon = this.groupIcon;
            JSONObject json = new JSONObject();

            try {
                json.put("name", groupName);
                json.put("icon", icon);
                JSONArray array = new JSONArray();

                for(int i = 0; i < addId.size(); ++i) {
                    array.put(addId.get(i));
                }

                json.put("addid", array);
            } catch (JSONException ex) {
            }

            // The JSON text goes as the payload of bus message 502, with both integer arguments
            // zero.
            bus.send(502, 0, 0, json.toString());
        }
    }

    @Override
    public final void clearSearch() {
        // Passing false clears the text without submitting it as a query.
        this.searchView.setQuery("", false);
        this.searchView.setIconified(true);
        // Collapsing the action view closes the expanded search field in the toolbar.
        MenuItemCompat.collapseActionView(this.searchMenuItem);
    }

    @Override
    public final void onDisconnected() {
        // After the adapter reloads, notifyDataSetChanged makes the ListView redraw its rows.
        this.adapter.reload();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the image pick and request 1 is the no-photo dialog; any other code is
        // ignored.
        switch(requestCode) {
        case 0:
            // A cancelled pick leaves the current photo untouched.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            Uri selectedImageUri = data.getData();
            // FileUtils turns the content Uri into a file path, and this path is also what
            // onSaveInstanceState stores.
            String filePath = FileUtils.getPath(this.getActivity(), selectedImageUri, false);

            // If loading throws, pendingPhoto and photoPath keep their previous values, and
            // applyPhoto below still runs with the older bitmap.
            try {
                this.pendingPhoto = BitmapLoader.loadBitmap(this.getActivity(), filePath);
                this.photoPath = filePath;
            } catch (Exception ignored) {
            }

            this.applyPhoto();
            return;
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                this.confirmed = true;
                // Resubmits now that confirmed is true, so submitGroup passes the photo check and
                // sends.
                this.submitGroup();
            }
        default:
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote. The saved selection becomes alreadyList, so
        // members ticked before a rotation stay ticked.
        if (savedInstanceState != null) {
            long[] alreadyArray = savedInstanceState.getLongArray("already_list");
            ArrayList alreadyList = new ArrayList();

            for(int i = 0; i < alreadyArray.length; ++i) {
                alreadyList.add(alreadyArray[i]);
            }

            this.alreadyList = alreadyList;
            this.groupName = savedInstanceState.getString("group_name");
            String uriString = savedInstanceState.getString("photo_path");
            if (uriString != null) {
                this.photoPath = uriString;

                try {
                    // The bitmap is only loaded here; applyPhoto shows it later in onCreateView,
                    // once photoView exists.
                    this.pendingPhoto = BitmapLoader.loadBitmap(this.getActivity(), uriString);
                } catch (Exception ignored) {
                }
            }
        }

        // ownerId and the seed member both come from the active group id, which is read each time
        // the fragment is created.
        this.ownerId = GroupManager.getInstance().activeGroupId;
        // A null list means there was no saved state; an active id of 0 or less leaves the seed
        // list empty.
        if (this.alreadyList == null) {
            long activeGroupId = GroupManager.getInstance().activeGroupId;
            ArrayList list = new ArrayList();
            if (activeGroupId > 0L) {
                list.add(activeGroupId);
            }

            this.alreadyList = list;
        }

        EventBus.getInstance().addListener(this.refreshListener);
        this.setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_group_create, menu);
        MenuItem saveItem = menu.findItem(R.id.action_save);
        if (saveItem != null) {
            saveItem.setIcon(Constants.loadDrawable(this.getActivity(), R.drawable.ic_save_white, 22));
        }

        this.searchMenuItem = menu.findItem(R.id.menu_search);
        this.searchView = (SearchView)this.searchMenuItem.getActionView();
        // Each query change or submit is passed to the adapter's filter by SearchQueryListener.
        this.searchView.setOnQueryTextListener(new SearchQueryListener(this));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_create, container, false);
        this.setHasOptionsMenu(true);
        this.photoView = rootView.findViewById(R.id.group_photo);
        this.photoView.setIcon(R.drawable.group_photo_placeholder, 0);
        this.photoView.setOnClickListener(new ActionClickListener(this, 3));
        this.photoView.setOnLongClickListener(new LongClickHandler(this, 2));
        this.groupNameInput = rootView.findViewById(R.id.group_name_input);
        this.groupNameInput.setTypeface(ResourcesCompat.getFont(this.getActivity(), R.font.opensans_regular));
        // AllCaps upper-cases typed text, so the name submitGroup reads is already in capitals.
        this.groupNameInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        if (!this.groupName.equals("")) {
            this.groupNameInput.setText(this.groupName);
        }

        // A photo restored in onCreate is shown only now, because applyPhoto writes into
        // photoView.
        if (this.pendingPhoto != null) {
            this.applyPhoto();
        }

        // The adapter is built from alreadyList and ownerId; its selectedIds are what submitGroup
        // and onSaveInstanceState read later.
        this.adapter = new GroupAdapter(this.getActivity(), this.alreadyList, this.ownerId);
        this.adapter.callback = this;
        this.swipeRefresh = rootView.findViewById(R.id.group_create_refresh);
        // A pull-to-refresh runs onRefresh, which asks MainApp to upload contacts.
        this.swipeRefresh.setOnRefreshListener(this);
        this.listView = rootView.findViewById(R.id.group_create_list);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(new ScrollListener(this, 3));
        return rootView;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.action_save:
            this.submitGroup();
            return true;
        case android.R.id.home:
            // Home navigates up to the parent activity within the same task.
            NavUtils.navigateUpFromSameTask(this.getActivity());
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.refreshListener.unregister();
        // Stops the spinner, so a refresh started before pausing is not still showing on return.
        this.swipeRefresh.setRefreshing(false);
        this.swipeRefresh.destroyDrawingCache();
        this.swipeRefresh.clearAnimation();
    }

    @Override
    public final void onRefresh() {
        // This only starts the upload; nothing here turns the refresh indicator off.
        MainApp.instance.uploadContacts();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.refreshListener.register();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves the live selection, not alreadyList. Each element is unboxed from Long, so the
        // list must hold only Long ids.
        List ids = this.adapter.selectedIds;
        int listSize = ids.size();
        long[] alreadyArray = new long[listSize];

        for(int i = 0; i < listSize; ++i) {
            alreadyArray[i] = (Long)ids.get(i);
        }

        String groupName = this.groupNameInput.getText().toString();
        // Only the path is kept, and onCreate reloads the bitmap from it; image_uri is always
        // written as null.
        outState.putString("photo_path", this.photoPath);
        outState.putString("image_uri", (String)null);
        outState.putLongArray("already_list", alreadyArray);
        outState.putString("group_name", groupName);
        super.onSaveInstanceState(outState);
    }

    static {
        defaultRequestCode = 0;
    }
}
