/*
 * Click handler that snaps a GpsPreference to a fixed level, moving its seek bar and storing the
 * same value through GpsPreference.setValue so the two stay in step.
 */
package app.preference;

import android.view.View;

import com.raltevex.widget.GpsPreference;

public final class GpsLevelClickListener implements View.OnClickListener {
    public final int level;
    public final GpsPreference preference;

    public GpsLevelClickListener(GpsPreference preference, int level) {
        this.level = level;
        this.preference = preference;
    }

    @Override
    public void onClick(View view) {
        switch (level) {
            case 0:
                preference.seekBar.setProgress(0);
                GpsPreference.setValue(preference, 0);
                break;
            case 1:
                preference.seekBar.setProgress(1);
                GpsPreference.setValue(preference, 1);
                break;
            // Any level other than 0 or 1, negatives included, lands here, so only 0, 1 or 2 ever
            // reach the preference.
            default:
                preference.seekBar.setProgress(2);
                GpsPreference.setValue(preference, 2);
                break;
        }
    }
}
