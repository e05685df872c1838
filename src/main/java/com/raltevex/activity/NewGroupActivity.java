/*
 * Shows a GroupCreateFragment below a toolbar set up with a null argument.
 */
package com.raltevex.activity;

import app.events.ToolbarActivity;

import android.app.Fragment;
import android.os.Bundle;

import com.raltevex.R;

import app.groups.GroupCreateFragment;

public class NewGroupActivity extends ToolbarActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_group);

    setupToolbar(null);

    // The fragment is added only on first creation; after recreation the fragment manager restores
    // the one tagged newgroupfragment.
    if (savedInstanceState == null) {
      Fragment fragment = new GroupCreateFragment();

      getFragmentManager().beginTransaction().replace(R.id.content_container, fragment,
          "newgroupfragment").commit();
    }
  }
}
