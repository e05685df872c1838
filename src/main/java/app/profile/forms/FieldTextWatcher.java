/*
 * Routes text changes from several fields to the fragment that owns them; mode picks the owner's
 * type and which callback does the work. Mode 0 filters the phone field in afterTextChanged and
 * then revalidates it. Mode 1 and all other modes act in onTextChanged instead. beforeTextChanged
 * does nothing in any mode.
 */
package app.profile.forms;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.fragment.app.Fragment;

/**
 * Text watcher shared by the phone number field (mode 0), the e-mail field (mode 1) and the
 * profile edit fields (any other mode).
 */
public final class FieldTextWatcher implements TextWatcher {
  public final int mode;
  public final Fragment owner;

  public FieldTextWatcher(
    final Fragment owner,
    final int mode) {
    super();
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void afterTextChanged(Editable s) {
    switch (mode) {
      case 0: {
        // keep only digits and dots in the phone number
        final String replaceText = s.toString().replaceAll("[^\\d.]", "");
        // The text is rewritten only when characters were removed. setText re-enters this watcher,
        // and the second pass finds the text already clean, which ends the recursion. Example:
        // "+39 333" becomes "39333", with the cursor moved to the end.
        if (!s.toString().equals(replaceText)) {
          final PhoneNumberFragment fragment = (PhoneNumberFragment) owner;
          fragment.phoneInput.setText(replaceText);
          fragment.phoneInput.setSelection(replaceText.length());
        }
        ((PhoneNumberFragment) owner).validatePhone();
        break;
      }
      default:
        break;
    }
  }

  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    switch (mode) {
      case 0:
        break;
      default:
        break;
    }
  }

  @Override
  public final void onTextChanged(
          CharSequence s,
          int start,
          int before,
          int count) {
    switch (mode) {
      case 0:
        break;
      case 1:
        ((EmailFragment) owner).saveAndValidate();
        break;
      default:
        ((ProfileEditFragment) owner).updateSubmitState();
        break;
    }
  }
}
