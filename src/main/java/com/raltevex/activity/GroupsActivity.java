package com.raltevex.activity;

import app.events.ToolbarActivity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.raltevex.R;

import app.groups.GroupsFragment;

/**
 * The channel list. Its menu holds "add group", which GroupsFragment handles.
 */
public class GroupsActivity extends ToolbarActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_group);

    setupToolbar(null);

    // Only on first creation; a recreation restores the list.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().replace(R.id.content_container, new GroupsFragment(),
          "groupsfragment").commit();
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_groups, menu);
    // Returning true shows the menu.
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    // Items not handled here, such as "add group", go to super, which leaves them to
    // GroupsFragment.
    return super.onOptionsItemSelected(item);
  }
}
