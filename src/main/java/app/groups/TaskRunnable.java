package app.groups;

import android.app.Activity;
import android.widget.PopupWindow;

import com.raltevex.mainapp.push.PushMessageService;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.content.ContentLoader;
import app.content.ContentTask;
import app.preference.MikeLevelSeekBar;
import app.profile.forms.CodeSentFragment;
import app.scheduling.CountdownListener;
import app.scheduling.RefreshTimer;

/**
 * Posted task whose action depends on kind: close the picker (0) or the members screen (1), update
 * a countdown (2), repost a content task (3), register a push token (4), drive a RefreshTimer's
 * repeating tick (5), or dismiss a seek bar popup (any other kind).
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public Object target;

    /**
     * This form gives kind 5 with a null target, which stops at the null check until a
     * WeakReference target is set.
     */
    public TaskRunnable() {
        kind = 5;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // As kind 1: the fragment may already be detached when this runs.
                Activity activity = ((GroupPickerFragment) target).getActivity();
                if (activity != null) activity.onBackPressed();
                break;
            }

            case 1: {
                GroupMembersFragment fragment = (GroupMembersFragment) target;
                Activity activity = fragment.getActivity();
                if (activity != null) activity.onBackPressed();
                break;
            }

            case 2:
                ((CodeSentFragment) target).updateCountdown();
                break;

            case 3: {
                ContentTask task = (ContentTask) target;
                ContentLoader loader = task.loader;
                // Posts a new ContentTask of kind 0 on the loader's handler, then clears
                // pendingTask.
                loader.handler.post(new ContentTask(loader, 0));
                loader.pendingTask = null;
                break;
            }

            case 4:
                PushMessageService.registerToken((String) target);
                break;

            case 5: {
                // repeats itself while the timer and its listener are still alive
                Reference<?> ref = (WeakReference<?>) target;
                if (ref == null) break;

                RefreshTimer timer = (RefreshTimer) ref.get();
                // A stopped timer ends the tick, as does a timer that has been collected.
                if (timer == null || timer.stopped) break;

                Reference<?> inner = timer.target;
                if (inner == null || inner.get() == null) break;

                ((CountdownListener) inner.get()).onTick();
                // Posts itself again after intervalMs, so ticks go on until a check above breaks
                // out; for the members screen that is every 10 000 ms.
                timer.handler.postDelayed(this, timer.intervalMs);
                break;
            }

            default: {
                PopupWindow popup = ((MikeLevelSeekBar) target).popup;
                // The popup is dismissed only while it is showing.
                if (popup.isShowing()) popup.dismiss();
                break;
            }
        }
    }

    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
