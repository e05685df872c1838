package com.raltevex.activity;

import app.events.ToolbarActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.raltevex.R;

import app.group.Channel;
import app.group.GroupManager;
import app.groups.GroupMembersFragment;

/**
 * The members of the channel given as extra "group_id".
 */
public class GroupDetailActivity extends ToolbarActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_group);

    // The extra is "group_id" here, but the fragment reads it under "group_param".
    long groupId = getIntent().getLongExtra("group_id", 0);
    Channel channel = GroupManager.getInstance().findChannel(groupId);
    // An unknown channel leaves the toolbar without a title.
    setupToolbar(channel != null ? channel.name : null);

    // Only on first creation; a recreation restores the fragment.
    if (savedInstanceState == null) {
      Fragment fragment = new GroupMembersFragment();
      Bundle args = new Bundle();
      args.putLong("group_param", groupId);
      fragment.setArguments(args);

      getFragmentManager().beginTransaction().replace(R.id.content_container, fragment,
          "groupdetailfragment").commit();
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Home leaves the activity directly, not through back.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
