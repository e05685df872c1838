/*
 * Seek bar for the dual-mike settings screen that shows its current value, translated into a unit
 * label, in a popup floating over the thumb. Seek-bar callbacks go to the listener fragment first
 * and then drive the popup: a drag start shows it, progress changes refresh it only while it is
 * up, and a drag end posts a TaskRunnable one second later on the handler. Touch events are used
 * only to keep an enclosing ScrollView from taking over a drag. The constructor leaves every
 * public field null, so all of them must be assigned before any callback or updateLabel runs.
 */
package app.preference;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.groups.TaskRunnable;
import app.scheduling.Constants;
import app.settings.ui.BaseSettingFragment;
import app.settings.ui.DualMikeSettingsFragment;

import com.raltevex.widget.DualMikeSetting;

public final class MikeLevelSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    /**
     * Fragment whose setting fields are compared by identity against this bar's tag to pick a
     * label scale.
     */
    public DualMikeSettingsFragment settings;
    public PopupWindow popup;
    public TextView labelView;
    public Handler handler;
    /**
     * Receives every seek-bar callback before this class reacts to it.
     */
    public DualMikeSettingsFragment listener;

    public MikeLevelSeekBar(Context context) {
        super(context);
    }

    /**
     * Builds the popup text from the tag and the progress, then shows or moves the popup. The tag
     * must be a DualMikeSetting or the cast fails; a setting that matches no known field gets the
     * bare progress number, and any progress outside a scale's range falls back to the decimal
     * value as well.
     */
    public final void updateLabel() {
        String label = null;

        final DualMikeSettingsFragment fragment = this.settings;
        final DualMikeSetting setting = (DualMikeSetting) getTag();
        // Roger volume uses three named steps, 0 to 2.
        if (setting == fragment.rogerVolume) {
            switch (getProgress()) {
                case 0:
                    label = "Low";
                    break;
                case 1:
                    label = "Mid";
                    break;
                case 2:
                    label = "High";
                    break;
                default:
                    label = String.format("%d", getProgress());
                    break;
            }
        } else {
            // band stays -1 unless the tag is an element of eqBands; the scan stops at the first
            // match.
            int band = -1;
            for (int n = 0; n < fragment.eqBands.length; ++n) {
                if (fragment.eqBands[n] == setting) {
                    band = n;
                    break;
                }
            }
            if (band == -1) {
                // Noise reduction steps by 25 percent, so progress 2 reads 50%.
                if (setting == fragment.noiseReduction) {
                    switch (getProgress()) {
                        case 0:
                            label = "OFF";
                            break;
                        case 1:
                            label = "25%";
                            break;
                        case 2:
                            label = "50%";
                            break;
                        case 3:
                            label = "75%";
                            break;
                        case 4:
                            label = "100%";
                            break;
                        default:
                            label = String.format("%d", getProgress());
                            break;
                    }
                } else if (setting == fragment.gainCb || (setting == fragment.gainPhone && !BaseSettingFragment.isModeFour())) {
                    switch (getProgress()) {
                        case 0:
                            label = "-12";
                            break;
                        case 1:
                            label = "-6";
                            break;
                        case 2:
                            label = "0";
                            break;
                        case 3:
                            label = "+6";
                            break;
                        case 4:
                            label = "+12";
                            break;
                        case 5:
                            label = "+18";
                            break;
                        default:
                            label = String.format("%d", getProgress());
                            break;
                    }
                } else if (setting == fragment.gainPhone && BaseSettingFragment.isModeFour()) {
                    switch (getProgress()) {
                        case 0:
                            label = "-6";
                            break;
                        case 1:
                            label = "-3";
                            break;
                        case 2:
                            label = "0";
                            break;
                        case 3:
                            label = "+3";
                            break;
                        case 4:
                            label = "+6";
                            break;
                        default:
                            label = String.format("%d", getProgress());
                            break;
                    }
                } else {
                    label = String.format("%d", getProgress());
                }
            } else if (band != -1) {
                switch (getProgress()) {
                    case 0:
                        label = "-16";
                        break;
                    case 1:
                        label = "-14";
                        break;
                    case 2:
                        label = "-12";
                        break;
                    case 3:
                        label = "-10";
                        break;
                    case 4:
                        label = "-8";
                        break;
                    case 5:
                        label = "-6";
                        break;
                    case 6:
                        label = "-4";
                        break;
                    case 7:
                        label = "-2";
                        break;
                    case 8:
                        label = "0";
                        break;
                    case 9:
                        label = "+2";
                        break;
                    case 10:
                        label = "+4";
                        break;
                    case 11:
                        label = "+6";
                        break;
                    case 12:
                        label = "+8";
                        break;
                    case 13:
                        label = "+10";
                        break;
                    case 14:
                        label = "+12";
                        break;
                    case 15:
                        label = "+14";
                        break;
                    default:
                        label = String.format("%d", getProgress());
                        break;
                }
            }
        }
        // The popup is first shown at the window origin, then update re-anchors it to this bar; a
        // width and height of -1 keep its current size.
        labelView.setText(label);
        if (!popup.isShowing()) {
            popup.showAtLocation(MikeLevelSeekBar.this, Gravity.NO_GRAVITY, 0, 0);
        }
        // The horizontal offset follows the thumb's left edge, and the vertical offset of minus 48
        // dp lifts the popup above the bar, so the popup tracks the thumb during a drag.
        int xPos = getThumb().getBounds().left;
        int yPos = -Constants.dpToPx(48);
        final Point offset = new Point(xPos, yPos);
        popup.update(MikeLevelSeekBar.this, offset.x, offset.y, -1, -1);
    }

    /**
     * The label is refreshed only while the popup is up, so progress changes made in code before a
     * drag do not open it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        listener.onProgressChanged(seekBar, progress, fromUser);
        if (popup.isShowing()) {
            updateLabel();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        listener.onStartTrackingTouch(seekBar);
        // Always leaves the popup visible, because updateLabel opens it when it is hidden.
        updateLabel();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        listener.onStopTrackingTouch(seekBar);
        // The task, built from this bar and 6, is posted to run one second after the finger lifts
        // rather than at once.
        handler.postDelayed(new TaskRunnable(this, 6), 1000);
    }

    /**
     * Looks up the nearest ScrollView ancestor on each press and release; the walk ends when a
     * parent is not a View, such as the view root. Returning false in every case leaves the event
     * to the seek bar's own handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Disallow ScrollView to intercept touch events.
                ViewParent scrollView = null;
                View ancestor = MikeLevelSeekBar.this;
                while (ancestor.getParent() instanceof View) {
                    ancestor = (View) ancestor.getParent();
                    if (ancestor instanceof ScrollView) {
                        scrollView = (ViewParent) ancestor;
                        break;
                    }
                }
                if (scrollView != null) {
                    // Stops the ScrollView from intercepting moves, so vertical drift during a
                    // drag does not start a scroll and cancel the seek.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Allow ScrollView to intercept touch events.
                ViewParent scrollView2 = null;
                View ancestor2 = MikeLevelSeekBar.this;
                while (ancestor2.getParent() instanceof View) {
                    ancestor2 = (View) ancestor2.getParent();
                    if (ancestor2 instanceof ScrollView) {
                        scrollView2 = (ViewParent) ancestor2;
                        break;
                    }
                }
                if (scrollView2 != null) {
                    // Released on both up and cancel, so scrolling works again after every
                    // gesture, including an interrupted one.
                    scrollView2.requestDisallowInterceptTouchEvent(false);
                }
                return false;

            default:
                break;
        }
        return false;
    }
}
