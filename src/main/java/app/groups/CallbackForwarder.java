/*
 * Passes CallStateListener events on to a BaseStatusFragment: state 4 calls onDisconnected, every
 * other state goes to onSettingChanged, and mute changes pass straight through.
 */
package app.groups;

import app.bluetooth.CallStateListener;

public final class CallbackForwarder implements CallStateListener {
    public final BaseStatusFragment fragment;

    public CallbackForwarder(BaseStatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStateChanged(int state, long data) {
        BaseStatusFragment fragment = this.fragment;
        if (state == 4) {
            fragment.onDisconnected();
        } else {
            // The cast to int keeps only the low 32 bits of data.
            fragment.onSettingChanged(state, (int) data);
        }
    }

    @Override
    public final void onMuteChanged(boolean muted) {
        this.fragment.onMuteChanged(muted);
    }
}
