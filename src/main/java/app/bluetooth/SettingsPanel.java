package app.bluetooth;

/**
 * Receives call state and mute changes from CallManager.
 */
public interface SettingsPanel {
    public void onStateChanged(int state, long activeId);

    public void onMuteChanged(boolean mute);
}
