package app.tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.raltevex.mainapp.push.PushMessageService;

/**
 * Completion listener for play-services tasks; kind selects what the result is handed to.
 */
public final class TaskListener implements OnCompleteListener<String> {
    public final int kind;

    public TaskListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onComplete(Task<String> task) {
        // Kind 9: the fetched push token goes to the core as event 8908. A failed fetch sends
        // nothing; onNewToken hands the token over when the push service has one.
        if (kind == 9 && task.isSuccessful()) {
            // getResult is read only after a success, because it throws on a failed task.
            PushMessageService.sendToken(task.getResult());
        }
    }
}
