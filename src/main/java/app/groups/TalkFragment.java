/*
 * Drives a push-to-talk screen with a large microphone icon and a talk button. Pressing the icon
 * locks the orientation, and releasing it ends the call. The talk button must be held to toggle
 * mute: pressing it starts a RefreshTimer, and each onTick adds one to heldSeconds and calls
 * updateButtons. updateButtons shows a countdown until the hold reaches 1 second when muted or 3
 * when unmuted, then stops the timer and flips CallController's mute state. The overridden
 * callbacks onMuteChanged, onDisconnected and onSettingChanged refresh the icon and the status
 * text.
 */
package app.groups;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.bluetooth.CallController;
import app.events.ActionListener;
import app.group.GroupManager;
import app.scheduling.Constants;
import app.scheduling.CountdownListener;
import app.scheduling.RefreshTimer;

import com.raltevex.R;
import com.raltevex.activity.MainActivity;
import com.raltevex.widget.ButtonView;

import util.EnumCode;

/**
 * A broadcast fragment.
 */
public class TalkFragment extends BaseStatusFragment implements View.OnTouchListener, CountdownListener
{
    public ButtonView talkButton;
    public ImageView iconView;
    public TextView statusView;

    public RefreshTimer timer;
    /**
     * Counts ticks since the talk button was pressed; it is reset to 0 on press and on release,
     * and updateButtons compares it with the required hold.
     */
    public int heldSeconds;

    /**
     * Set in onAttach only when the activity implements ActionListener; otherwise it stays null
     * and the icon's touch handling does nothing.
     */
    public ActionListener host;

    public TalkFragment()
    {
    }

    @Override
    public final void onAttach(Activity activity)
    {
        if (activity instanceof ActionListener)
        {
            host = (ActionListener)activity;
        }

        super.onAttach(activity);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.broadcast_fragment, container, false);

        iconView = (ImageView)view.findViewById(R.id.big_icon_view);
        iconView.setOnTouchListener(this);

        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //Reduce the size of the talk icon based on the current screen
        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();

        TextView currentTV, alternateTV;

        // Landscape example: a screen 1080 px tall at density 3 is 360 dp, which leaves a 150 dp
        // square after the 210 dp reserve; dpToPx converts that back to pixels.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            currentTV = (TextView) view.findViewById(R.id.user_status_text_view_landscape);
            alternateTV = (TextView) view.findViewById(R.id.user_status_text_view_portrait);

            int minDimen = (int) (metrics.heightPixels / metrics.density);

            int sideDp = minDimen - 210;

            layoutParams.width = Constants.dpToPx(sideDp);
            layoutParams.height = Constants.dpToPx(sideDp);
        }
        else {
            currentTV = (TextView) view.findViewById(R.id.user_status_text_view_portrait);
            alternateTV = (TextView) view.findViewById(R.id.user_status_text_view_landscape);

            // Portrait uses 66% of the width in pixels, truncated to an int, so a 1080 px wide
            // screen gives a 712 px square.
            layoutParams.width = ((int)(((metrics.widthPixels * 66f) / 100f)));
            layoutParams.height = ((int)(((metrics.widthPixels * 66f) / 100f)));
        }

        iconView.setLayoutParams(layoutParams);
        iconView.requestLayout();

        // Only the status view for the current orientation is kept; the other is hidden, and every
        // later showStatus call goes to statusView.
        alternateTV.setVisibility(View.GONE);
        this.statusView = currentTV;

        final boolean muted = CallController.getInstance().muted;
        iconView.setImageResource(muted ? R.drawable.mic_off : R.drawable.mic);

        talkButton = (ButtonView)view.findViewById(R.id.talkButton);
        talkButton.setOnTouchListener(this);

        // The timer must exist before updateButtons runs, because updateButtons reads its stopped
        // flag.
        timer = RefreshTimer.create(this, 1000);
        updateButtons();

        return view;
    }

    @Override
    public final void onTick()
    {
        heldSeconds++;
        updateButtons();
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        if (view == iconView)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (host != null) {
                    ((MainActivity) host).lockOrientationToRotation();
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (host != null) {
                    ((MainActivity) host).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    CallController.getInstance().onCallEnded();
                    return true;
                }
            }
        }
        else if (view == talkButton)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // The timer is started before the count is reset and updateButtons runs, so the
                // countdown opens with the full required time, for example 3 seconds while
                // unmuted.
                timer.start();
                heldSeconds = 0;
                updateButtons();
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                // Releasing early resets the count, so a hold must be unbroken to toggle mute.
                timer.stop();
                heldSeconds = 0;
                updateButtons();
                return true;
            }
        }
        else
        {
            return false;
        }

        // Reached for the icon or the button when no branch returned, for example on a move event
        // or with a null host, so those touches are still consumed.
        return true;
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Stopping the timer here keeps ticks from advancing a hold while the fragment is paused.
        timer.stop();
    }

    @Override
    public final void onMuteChanged(boolean muted)
    {
        updateButtons();
    }

    @Override
    public final void onDisconnected()
    {
        // On disconnect the icon shows mic_off whatever the mute state is.
        iconView.setImageResource(R.drawable.mic_off);
    }
    @Override
    public final void onSettingChanged(final int kind, final int detail)
    {
        // Kinds whose ordinal is not 0 to 3 change nothing.
        switch (EnumCode.ordinal(kind))
        {
            case 0:
            {
                showStatus(getString(R.string.auto_reconnecting));
                iconView.setImageResource(R.drawable.reconnecting_icon);
                break;
            }
            case 1:
            {
                showStatus(null);
                final int resource = CallController.getInstance().muted ? R.drawable.mic_off : R.drawable.mic;
                iconView.setImageResource(resource);
                break;
            }
            case 2:
            {
                // A detail of 1 shows the fixed text Test Echo; any other value is passed to
                // getGroupName as a group id.
                showStatus(detail == 1 ? "Test Echo" : GroupManager.getInstance().getGroupName(detail));

                final boolean muted = CallController.getInstance().muted;
                if (!muted)
                {
                    iconView.setImageResource(R.drawable.talking_icon);
                }

                break;
            }
            case 3:
            {
                showStatus(null);
                break;
            }
        }
    }

    public final void showStatus(final String text)
    {
        // A null text hides the view with INVISIBLE rather than GONE, so it keeps its layout
        // space.
        if (text != null)
        {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(text);
        }
        else
        {
            statusView.setVisibility(View.INVISIBLE);
        }
    }

    public final void updateButtons()
    {
        final boolean muted = CallController.getInstance().muted;
        // seconds the button has to be held before the mute state toggles
        final int requiredTime = muted ? 1 : 3;

        talkButton.setActive(!muted);

        final int resourceId = muted ? R.drawable.expand_mask_red : R.drawable.expand_mask_white;
        talkButton.colorView.setImageResource(resourceId);

        // While a hold runs, each call either completes the toggle or shows the seconds left.
        // Trace while unmuted: the press shows 3, ticks make heldSeconds 1 and 2 and show 2 and 1,
        // and the third tick equals 3, so the timer stops and the call is muted.
        if (!timer.stopped)
        {
            if (requiredTime == heldSeconds)
            {
                timer.stop();

                final CallController controller = CallController.getInstance();
                controller.setMuted(!controller.muted);
            }
            else
            {
                final String name = getString(muted ? R.string.unmuting : R.string.muting);
                showStatus(String.format(getString(R.string.muting_timer), name, requiredTime - heldSeconds));
            }
        }
        else
        {
            // When no hold is running, listeners are notified of the current call state instead.
            CallController.getInstance().notifyListeners();
        }
    }

    /**
     * The argument is not used, so this builds the same fragment as the no-argument constructor.
     */
    public TalkFragment(int i)
    {
    }
}
