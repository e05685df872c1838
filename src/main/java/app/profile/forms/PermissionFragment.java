/*
 * Shows an icon and a text for one permission code taken from a fixed set of codes. On first
 * creation the code comes from the arguments, and after recreation it comes from the saved bundle.
 * It is written back on each onSaveInstanceState, so it survives repeated recreation.
 */
package app.profile.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raltevex.R;

public class PermissionFragment extends Fragment {
  public int permissionCode;
  public ImageView iconView;
  public TextView messageView;

  /**
   * The code is recorded before the switch, so an unknown code is still saved. Such a code returns
   * early and leaves the layout's own icon and text in place. Needs iconView and messageView bound
   * first.
   */
  public final void showPermissionState(final int permissionCode) {
    this.permissionCode = permissionCode;
    int iconRes;
    int textRes;
    switch (permissionCode) {
      case 23: {
        iconRes = R.drawable.permission_contacts;
        textRes = R.string.permission_contacts_text;
        break;
      }
      case 22: {
        iconRes = R.drawable.permission_phone;
        textRes = R.string.permission_phone_text;
        break;
      }
      case 21: {
        iconRes = R.drawable.permission_location;
        textRes = R.string.permission_location_text;
        break;
      }
      case 20: {
        iconRes = R.drawable.permission_microphone;
        textRes = R.string.permission_microphone_text;
        break;
      }
      case 26: {
        iconRes = R.drawable.permission_bluetooth;
        textRes = R.string.permission_bluetooth_text;
        break;
      }
      default: {
        return;
      }
    }
    this.iconView.setImageResource(iconRes);
    this.messageView.setText(textRes);
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
    final View form = inflater.inflate(R.layout.fragment_permission, container, false);
    this.iconView = (ImageView) form.findViewById(R.id.permission_icon);
    this.messageView = (TextView) form.findViewById(R.id.permission_text);
    int permissionCode;
    // On first creation the arguments must hold "permission_code". A missing key reads as 0, which
    // matches no case and so changes nothing.
    if (bundle == null) {
      permissionCode = this.getArguments().getInt("permission_code");
    } else {
      permissionCode = bundle.getInt("permission_code");
    }
    this.showPermissionState(permissionCode);
    return form;
  }

  @Override
  public final void onSaveInstanceState(final Bundle bundle) {
    bundle.putInt("permission_code", this.permissionCode);
    super.onSaveInstanceState(bundle);
  }
}
