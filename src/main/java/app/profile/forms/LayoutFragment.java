package app.profile.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows a single layout whose resource id is passed through the arguments, so it survives
 * recreation.
 */
public class LayoutFragment extends Fragment {
  public int layoutId;

  public static LayoutFragment newInstance(final int n) {
    final LayoutFragment layoutFragment = new LayoutFragment();
    final Bundle arguments = new Bundle();
    arguments.putInt("layout_id", n);
    layoutFragment.setArguments(arguments);
    return layoutFragment;
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arguments must be set, as newInstance does; otherwise this throws.
    this.layoutId = this.getArguments().getInt("layout_id");
  }

  @Override
  public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
    return layoutInflater.inflate(this.layoutId, viewGroup, false);
  }
}
