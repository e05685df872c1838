package app.bluetooth;

/**
 * Receives call state and mute changes from CallController.
 */
public interface CallStateListener {
    /**
     * state is CallController.state, where 1 means dialing and 4 means idle. activeId is its
     * active station id.
     */
    public void onStateChanged(int state, long activeId);

    public void onMuteChanged(boolean mute);
}
