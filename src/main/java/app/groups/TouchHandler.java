package app.groups;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.raltevex.activity.MainActivity;

import app.bluetooth.CallController;
import app.group.Group;
import app.group.GroupManager;
import app.messaging.EventBus;

/**
 * One touch listener for two owners, chosen by kind: 0 is the item list, any other value is the
 * map screen's talk button.
 */
public final class TouchHandler implements View.OnTouchListener {
    public final Fragment owner;
    public final int kind;

    public TouchHandler(Fragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (kind) {
            case 0: {
                ItemListFragment frag = (ItemListFragment) owner;
                // Touch coordinates are truncated to ints to find the row under the finger;
                // touches between or past rows give INVALID_POSITION and only end a talk.
                int pos = frag.listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (pos != AdapterView.INVALID_POSITION) {
                    ListAdapter adapter = frag.listView.getAdapter();
                    Group user = (Group) adapter.getItem(pos);
                    // only touches on the right quarter of the row count
                    int action;
                    // Only the right quarter starts talk, e.g. with a row 400 px wide a touch must
                    // land beyond x = 300.
                    if (event.getX() > view.getMeasuredWidth() * 0.75F) action = 1;
                    else action = 0;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Group self;
                        self = GroupManager.getInstance().getActiveGroup();

                        // Talk starts only when the own group is known, the touched group is
                        // active, its id differs and its status is 2.
                        if (self != null && user.active
                                && user.groupId != self.groupId
                                && user.status == 2L
                                && action != 0) {
                            // The current call is ended before talk is started on the touched
                            // group.
                            CallController.getInstance().onCallEnded();
                            CallController.getInstance();
                            CallController.startPtt((int) user.groupId);
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Lifting or cancelling the touch posts event 301 whether or not talk was
                        // started on the way down.
                        EventBus.getInstance().send(301, 0, 0, null);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A finger lifted past or between the rows ends the talk too.
                    EventBus.getInstance().send(301, 0, 0, null);
                }
                // Returning false leaves the event to the list, so scrolling and clicks still
                // work.
                return false;
            }

            default:
                int action = event.getAction();
                MapFragment panel = (MapFragment) owner;

                // While the panel is held, orientation is locked so a rotation cannot rebuild the
                // activity mid-press.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (panel.hostListener != null) {
                        MainActivity main = (MainActivity) panel.hostListener;
                        main.lockOrientationToRotation();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (panel.hostListener != null) {
                        MainActivity main = (MainActivity) panel.hostListener;
                        // The requested orientation goes back to unspecified, then the call is
                        // ended.
                        main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        CallController.getInstance().onCallEnded();
                    }
                }
                // The panel consumes every touch, so nothing underneath sees it.
                return true;
        }
    }
}
