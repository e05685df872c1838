package com.raltevex.activity;

import app.events.ToolbarActivity;

import android.app.Fragment;
import android.os.Bundle;

import com.raltevex.R;

import app.group.Channel;
import app.group.GroupManager;
import app.groups.GroupPickerFragment;

/**
 * Chooses the members of the channel given as extra "group_id_param". Home is left to
 * GroupPickerFragment, which sends the choice before leaving.
 */
public class EditGroupMemberActivity extends ToolbarActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_group);

    // A missing extra gives 0. A channel that is not found leaves the toolbar without a title.
    long groupId = getIntent().getLongExtra("group_id_param", 0);
    Channel channel = GroupManager.getInstance().findChannel(groupId);
    setupToolbar(channel != null ? channel.name : null);

    // Only on first creation; after a recreation the fragment manager restores the picker.
    if (savedInstanceState == null) {
      Fragment fragment = new GroupPickerFragment();
      Bundle args = new Bundle();
      // The picker reads the id under "group_id".
      args.putLong("group_id", groupId);
      fragment.setArguments(args);

      getFragmentManager().beginTransaction().replace(R.id.content_container, fragment,
          "grouppickerfragment").commit();
    }
  }
}
