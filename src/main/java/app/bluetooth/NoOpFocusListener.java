package app.bluetooth;

import android.media.AudioManager;

/** AudioFocus listener that ignores focus changes. */
public final class NoOpFocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public final void onAudioFocusChange(int focusChange) {
    }
}
