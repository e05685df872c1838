package app.profile.forms;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.scheduling.Constants;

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
    final Fragment fragment = this.owner;
    switch (mode) {
      case 0:
        // Action id 2 is IME_ACTION_GO; other actions return false so default handling proceeds.
        if (actionId == 2) {
          // The owner's class must match the mode, or the cast fails.
          final Context activity = ((EmailFragment) fragment).getActivity();
          final View editText = (EditText) v;
          final char[] chars = Constants.CHARS;
          ((InputMethodManager) activity.getSystemService("input_method"))
                  .hideSoftInputFromWindow(editText.getWindowToken(), 2);
          handled = true;
        }
        return handled;
      default:
        if (actionId == 2) {
          final Context activity = ((ProfileEditFragment) fragment).getActivity();
          final View editText = (EditText) v;
          final char[] chars = Constants.CHARS;
          ((InputMethodManager) activity.getSystemService("input_method"))
                  .hideSoftInputFromWindow(editText.getWindowToken(), 2);
          handled = true;
        }
        return handled;
    }
  }
}
