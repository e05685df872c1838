package app.profile.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class PermissionFragment extends Fragment {
  public int permissionCode;
  public ImageView iconView;
  public TextView messageView;

  /**
   * Shows the icon and message for a known permission code; unknown codes return early and leave
   * both the views and the stored code unchanged.
   */
  public final void showPermissionState(final int permissionCode) {
    this.permissionCode = permissionCode;
    int imageResource;
    int string;
    switch (permissionCode) {
      case 23: {
        imageResource = 2131231304;
        string = 2131886514;
        break;
      }
      case 22: {
        imageResource = 2131231303;
        string = 2131886522;
        break;
      }
      case 21: {
        imageResource = 2131231301;
        string = 2131886523;
        break;
      }
      case 20: {
        imageResource = 2131231302;
        string = 2131886515;
        break;
      }
      case 26: {
        imageResource = 2131231300;
        string = 2131886513;
        break;
      }
      default: {
        return;
      }
    }
    this.iconView.setImageResource(imageResource);
    this.messageView.setText(string);
  }

  @Override
  public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
    final View inflate = layoutInflater.inflate(2131558484, viewGroup, false);
    this.iconView = (ImageView) inflate.findViewById(2131362310);
    this.messageView = (TextView) inflate.findViewById(2131362311);
    int permissionCode;
    // The code comes from the arguments on first creation and from saved state after that, which
    // requires onSaveInstanceState to keep storing it.
    if (bundle == null) {
      permissionCode = this.getArguments().getInt("permission_code");
    } else {
      permissionCode = bundle.getInt("permission_code");
    }
    this.showPermissionState(permissionCode);
    return inflate;
  }

  @Override
  public final void onSaveInstanceState(final Bundle bundle) {
    bundle.putInt("permission_code", this.permissionCode);
    super.onSaveInstanceState(bundle);
  }
}
