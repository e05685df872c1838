/*
 * Holds one channel's flags, owner and members, and orders channels with id 1 first and the rest
 * by name ignoring case. findMember finds the own membership by comparing each member id with the
 * GroupManager singleton's activeGroupId.
 */
package app.group;

import android.app.Fragment;

import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.R;

import app.dialogs.MessageDialogFragment;

import app.bluetooth.CallController;

import java.io.Serializable;
import java.util.ArrayList;

public final class Channel implements Serializable, Comparable {

  /**
   * Read once when the class is loaded, so MainApp.instance must already be set before Channel is
   * first used.
   */
  public static final String dialogTitle = MainApp.instance.getString(R.string.channel_not_allowed);
  public boolean locked;
  public long id;
  public String name;
  public ArrayList members;
  public boolean priority;
  public boolean isPublic;
  public boolean publicInvite;
  public long ownerId;

  public static void showGenericDialog(Fragment fragment) {
    final MessageDialogFragment mdf =
      MessageDialogFragment.newInstance(null, MainApp.instance.getString(R.string.generic_error));
    mdf.setTargetFragment(fragment, 1);
    mdf.show(fragment.getFragmentManager(), "genericdialog");

    CallController.getInstance().releaseIfDialing();
  }

  public final Member findMember() {
    for (int i = 0; i < members.size(); i++) {
      if (((Member) members.get(i)).groupId == GroupManager.getInstance().activeGroupId) {
        return ((Member) members.get(i));
      }
    }

    return (null);
  }

  @Override
  public final int compareTo(Object other) {
    final Channel otherChannel = (Channel) other;

    if (otherChannel != null) {
      if (id == 1) {
        return -1;
      }

      if (otherChannel.id == 1) {
        return 1;
      }

      // Example: "alpha" and "Beta" compare as "ALPHA" and "BETA", so alpha sorts first; a null
      // other channel compares as equal.
      return (name.toUpperCase().compareTo(otherChannel.name.toUpperCase()));
    }

    return (0);
  }

}
