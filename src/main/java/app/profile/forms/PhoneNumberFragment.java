/*
 * Lets the user pick a country and type a phone number, and enables the next step only when the
 * phone number library accepts the number for the selected region. onCreateView builds the country
 * list from the device locales. It keeps countries that have a dialing code and a flag icon, sorts
 * them, and preselects the device's own country. It then wires a text watcher and a selection
 * listener, and both call validatePhone. On success validatePhone stores the dialing code and the
 * E.164 number on the host activity. On failure it only disables next.
 */
package app.profile.forms;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.listing.ItemAdapter;
import app.listing.ListItem;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import java.util.logging.Logger;
import app.util2.IoUtils;

import com.raltevex.R;
import com.raltevex.activity.ProfilationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Level;

public class PhoneNumberFragment extends Fragment {
  public ProfileHost host;
  public Spinner countrySpinner;
  /**
   * Holds ListItem entries: name is the display country, count the dialing code, tag the
   * two-letter region, and iconRes the flag.
   */
  public ArrayList countries;
  public EditText phoneInput;

  public final void validatePhone() {
    if (host != null) {
      final String text = phoneInput.getText().toString();
      String formatNumber = null;
      PhoneNumber number = null;
      // The labeled block lets an invalid number skip formatting, so formatNumber stays null and
      // next is disabled.
      validation:
      {
        try {
          final ListItem listItem = (ListItem) countrySpinner.getSelectedItem();
          // The selected item's region tag is how a number typed without a leading country code
          // gets its country.
          number = PhoneNumberUtil.getInstance().parse(text, listItem.tag);
          if (!PhoneNumberUtil.getInstance().isValidNumber(number)) {
            break validation;
          }
        } catch (NumberParseException exception) {
          System.err.println("NumberParseException was thrown: " + exception.toString());
        }
        try {
          formatNumber = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
          System.err.println(e.toString());
        }
      }
      // A non-null formatted number is the single condition for validity.
      final boolean valid = formatNumber != null;
      ((ProfilationActivity) host).setNextEnabled(valid);
      if (valid) {
        final ListItem selected = (ListItem) countrySpinner.getSelectedItem();
        final ProfileHost host = this.host;
        final int countryCode = selected.count;
        final String phone = formatNumber.replace(" ", "");
        final ProfilationActivity profilationActivity = (ProfilationActivity) host;
        // A later invalid entry only disables next and does not clear these two values.
        profilationActivity.countryCode = countryCode;
        profilationActivity.formattedPhone = phone;
      }
    }
  }

  @Override
  public final void onAttach(final Activity host) {
    super.onAttach(host);
    if (host instanceof ProfileHost) {
      this.host = (ProfileHost) host;
    }
  }

  @Override
  public final View onCreateView(
          final LayoutInflater inflater,
          ViewGroup container,
          final Bundle savedInstanceState) {
    final View form = inflater.inflate(R.layout.fragment_phone_number, container, false);
    final Spinner countrySpinner = (Spinner) form.findViewById(R.id.country_spinner);
    this.countrySpinner = countrySpinner;
    // The device's country name, used below to preselect the spinner entry with the same name.
    final String displayCountry = this.getResources().getConfiguration().locale.getDisplayCountry();
    final Locale[] availableLocales = Locale.getAvailableLocales();
    this.countries = new ArrayList();
    final HashSet<String> seen = new HashSet<>();
    // Builds one flag per display country name; several locales share a country, and the set
    // keeps the first that yields an icon.
    for (int length = availableLocales.length, i = 0; i < length; ++i) {
      final Locale locale = availableLocales[i];
      final String countryName = locale.getDisplayCountry();
      final String country = locale.getCountry();
      // Locales that carry only a language have an empty country and are skipped.
      if (country.length() > 0) {
        // Duplicates are judged by display name, not by region code.
        if (!seen.contains(countryName)) {
          try {
            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            int countryCode = 0;
            region:
            {
              if (phoneUtil.getSupportedRegions().contains(country)) {
                countryCode = phoneUtil.getCountryCodeForRegion(country);
                break region;
              }
              Logger.getLogger(PhoneNumberUtil.class.getName()).log(Level.WARNING, "Invalid or missing region code (" + country + ") provided.");
              countryCode = 0;
            }
            // Regions without a dialing code get 0 and are left out, and "TW" is left out as well.
            if (countryCode != 0 && !country.equals("TW")) {
              final ListItem listItem = new ListItem();
              listItem.name = countryName;
              listItem.count = countryCode;
              listItem.tag = country;
              final FragmentActivity activity = this.getActivity();
              final String iso3Country = locale.getISO3Country();
              // The flag table is loaded into a shared static list on first need and reused for
              // later locales and later views.
              if (IoUtils.countries == null) {
                IoUtils.loadCountries(activity);
              }
              // look up the icon of the country by its ISO3 code
              int iconRes = 0;
              for (int j = 0; j < IoUtils.countries.size(); ++j) {
                final ListItem flag = (ListItem) IoUtils.countries.get(j);
                if (iso3Country.equals(flag.description)) {
                  iconRes = flag.iconRes;
                  break;
                }
              }
              listItem.iconRes = iconRes;
              // An entry without a matching flag is dropped without notice.
              if (iconRes > 0) {
                seen.add(countryName);
                this.countries.add(listItem);
              }
            }
          } catch (Exception ex) {}
        }
      }
    }
    // The order comes from ListItem's own comparison.
    Collections.sort(this.countries);
    final FragmentActivity context = this.getActivity();
    final ArrayList countries = this.countries;
    final ItemAdapter adapter = new ItemAdapter();
    adapter.inflater = LayoutInflater.from(context);
    adapter.items = countries;
    adapter.showCount = true;
    this.countrySpinner.setAdapter(adapter);
    // Names are unique after the dedup, so at most one entry matches; with no match the spinner
    // keeps its first item.
    for (int k = 0; k < this.countries.size(); ++k) {
      if (((ListItem) this.countries.get(k)).name.equals(displayCountry)) {
        this.countrySpinner.setSelection(k);
      }
    }
    this.phoneInput = (EditText) form.findViewById(R.id.phone_input);
    // Mode 0 strips everything except digits and dots, then revalidates after each edit.
    this.phoneInput.addTextChangedListener(new FieldTextWatcher(this, 0));
    // Listens only once the number field exists, since a host may report the selection at once.
    this.countrySpinner.setOnItemSelectedListener(new CountrySelectionListener(this));
    // Sets the next-button state right away for whatever the field holds when the view is created.
    this.validatePhone();
    return form;
  }
}
