/*
 * Collects an e-mail address and two switches, technical and promotional. On every change it saves
 * the address and the promotional choice to the host's shared preferences. The next step is
 * enabled only for a well-formed address with the technical switch on. Text edits reach
 * saveAndValidate through FieldTextWatcher in mode 1, and switch changes reach it through
 * onCheckedChanged. The form state is kept in the instance bundle across recreation.
 */
package app.profile.forms;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.raltevex.R;
import com.raltevex.activity.ProfilationActivity;

public class EmailFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    public ProfileHost host;
    public EditText emailInput;
    public SwitchCompat technicalSwitch;
    public SwitchCompat promoSwitch;

    /**
     * Does nothing until a ProfileHost is attached, and needs all three views bound by
     * onCreateView.
     */
    public final void saveAndValidate() {
        if (this.host != null) {
            final String email = this.emailInput.getText().toString().trim();
            final boolean promo = this.promoSwitch.isChecked();
            ((ProfilationActivity) this.host).prefs.preferences.edit().putString("prof_email", email).putBoolean("prof_promotional", promo).commit();
            final boolean technical = this.technicalSwitch.isChecked();
            boolean valid;
            if (technical) {
                final String trimmed = this.emailInput.getText().toString().trim();
                valid = trimmed.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(trimmed).matches();
            } else {
                valid = false;
            }
            ((ProfilationActivity) host).setNextEnabled(valid);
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
    public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        this.saveAndValidate();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View form = inflater.inflate(R.layout.fragment_email, viewGroup, false);
        (this.emailInput = (EditText) form.findViewById(R.id.email_input)).addTextChangedListener(new FieldTextWatcher(this, 1));
        this.emailInput.setOnEditorActionListener(new EditorActionListener(this, 0));
        (this.technicalSwitch = (SwitchCompat) form.findViewById(R.id.email_technical)).setOnCheckedChangeListener(this);
        (this.promoSwitch = (SwitchCompat) form.findViewById(R.id.email_promo)).setOnCheckedChangeListener(this);
        if (bundle != null) {
            // setText fires the text watcher, which saves and validates before the switches are
            // restored; the final saveAndValidate then runs with the complete restored state.
            this.emailInput.setText(bundle.getString("mail"));
            this.technicalSwitch.setChecked(bundle.getBoolean("technical"));
            this.promoSwitch.setChecked(bundle.getBoolean("promo"));
        }
        this.saveAndValidate();
        return form;
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // Saved trimmed, so surrounding spaces are lost on restore.
        bundle.putString("mail", this.emailInput.getText().toString().trim());
        bundle.putBoolean("technical", this.technicalSwitch.isChecked());
        bundle.putBoolean("promo", this.promoSwitch.isChecked());
        super.onSaveInstanceState(bundle);
    }
}
