/*
 * Both modes react only to the GO action: they hide the soft keyboard for the field's window and
 * consume the event. The mode decides only whether the owner is cast to EmailFragment or to
 * ProfileEditFragment to reach its activity.
 */
package app.profile.forms;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Hides the keyboard on the done action of the e-mail field (mode 0) or of the profile edit
 * fields (any other mode).
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
  public final int mode;
  public final Fragment owner;

  public EditorActionListener(
          final Fragment owner,
          final int mode) {
    super();
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent keyEvent) {
    boolean handled = false;
    // An owner whose type does not match the mode fails at the cast, and only when GO arrives.
    switch (mode) {
      case 0:
        // Other actions return false so default handling proceeds.
        if (actionId == EditorInfo.IME_ACTION_GO) {
          final Context activity = ((EmailFragment) owner).getActivity();
          ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                  .hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          // Returning true consumes GO, so the editor's default handling of that action does not
          // run.
          handled = true;
        }
        return handled;
      default:
        if (actionId == EditorInfo.IME_ACTION_GO) {
          final Context activity = ((ProfileEditFragment) owner).getActivity();
          ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                  .hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          handled = true;
        }
        return handled;
    }
  }
}
