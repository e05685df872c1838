/*
 * Base for fragments that follow call state. Each instance owns one CallbackForwarder, which is
 * registered with CallController while the fragment is resumed and removed when it pauses, so the
 * hooks below fire only then.
 */
package app.groups;

import android.app.Fragment;

import app.bluetooth.CallController;

public abstract class BaseStatusFragment extends Fragment {
    public final CallbackForwarder callback = new CallbackForwarder(this);

    public abstract void onDisconnected();

    public void onMuteChanged(boolean muted) {
    }

    public void onSettingChanged(int type, int value) {
    }

    @Override
    public void onPause() {
        super.onPause();
        CallController.getInstance().unregister(this.callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        CallController.getInstance().register(this.callback);
    }
}
