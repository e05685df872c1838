/*
 * Revalidates the phone number whenever the country spinner selection changes, because the
 * selected country supplies the region that is used to read the typed number.
 */
package app.profile.forms;

import android.view.View;
import android.widget.AdapterView;

public final class CountrySelectionListener implements AdapterView.OnItemSelectedListener {
  public final PhoneNumberFragment phoneFragment;

  public CountrySelectionListener(final PhoneNumberFragment fragment) {
    super();
    this.phoneFragment = fragment;
  }

  @Override
  public final void onItemSelected(
      final AdapterView parent,
      final View view,
      final int position,
      final long id) {
    phoneFragment.validatePhone();
  }

  @Override
  public final void onNothingSelected(final AdapterView<?> parent) {
  }
}
