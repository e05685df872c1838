package com.raltevex.activity;

import app.events.ToolbarActivity;

import android.os.Bundle;
import android.view.MenuItem;

import com.raltevex.R;
import com.raltevex.mainapp.MainApp;

import app.groups.ItemListFragment;

/**
 * The contacts. While it is open MainApp.contactsOpen is set (by ItemListFragment), so a recreated main
 * screen opens it again; leaving it clears the flag.
 */
public class ContactActivity extends ToolbarActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_group);

    setupToolbar(null);

    // Only on first creation; after a recreation the fragment manager restores the list, and a new
    // fragment would replace it.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().replace(R.id.content_container, new ItemListFragment(),
          "contactsfragment").commit();
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // A destroy for a recreation keeps the flag, so the contacts open again; only a real leave
    // clears it.
    if (isFinishing()) {
      MainApp.instance.contactsOpen = false;
    }
  }
}
