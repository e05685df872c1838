/*
 * Inflates whatever layout resource id was passed to newInstance and adds no behaviour of its own.
 * The id travels in the fragment arguments, so it is still there when the system recreates the
 * fragment.
 */
package app.profile.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment {
  public int layoutId;

  public static LayoutFragment newInstance(final int layoutId) {
    final LayoutFragment layoutFragment = new LayoutFragment();
    final Bundle arguments = new Bundle();
    arguments.putInt("layout_id", layoutId);
    layoutFragment.setArguments(arguments);
    return layoutFragment;
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments exist only for instances made through newInstance; one built with the bare
    // constructor fails here.
    this.layoutId = this.getArguments().getInt("layout_id");
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(this.layoutId, container, false);
  }
}
