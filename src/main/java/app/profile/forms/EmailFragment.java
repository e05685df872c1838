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

import app.scheduling.Constants;

import com.raltevex.activity.ProfilationActivity;

public class EmailFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    public ProfileHost host;
    public EditText emailInput;
    public SwitchCompat technicalSwitch;
    public SwitchCompat promoSwitch;

    /**
     * Saves the e-mail and the promotional flag on every change, then enables next only if the
     * technical switch is on and the e-mail matches the platform address pattern.
     */
    public final void saveAndValidate() {
        if (this.host != null) {
            final String string = this.emailInput.getText().toString().trim();
            final boolean checked = this.promoSwitch.isChecked();
            ((ProfilationActivity) this.host).prefs.preferences.edit().putString("prof_email", string).putBoolean("prof_promotional", checked).commit();
            final ProfileHost host = this.host;
            final boolean checked2 = this.technicalSwitch.isChecked();
            boolean b2;
            if (checked2) {
                final String trim = this.emailInput.getText().toString().trim();
                final char[] chars = Constants.CHARS;
                b2 = trim.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(trim).matches();
            } else {
                b2 = false;
            }
            ((ProfilationActivity) host).setNextEnabled(b2);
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
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        this.saveAndValidate();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = inflater.inflate(2131558482, viewGroup, false);
        (this.emailInput = (EditText) inflate.findViewById(2131362308)).addTextChangedListener(new FieldTextWatcher(this, 1));
        this.emailInput.setOnEditorActionListener(new EditorActionListener(this, 0));
        (this.technicalSwitch = (SwitchCompat) inflate.findViewById(2131362319)).setOnCheckedChangeListener(this);
        (this.promoSwitch = (SwitchCompat) inflate.findViewById(2131362318)).setOnCheckedChangeListener(this);
        // Restoring the state triggers the listeners, which each re-save and re-validate; the
        // explicit call after it also covers a fresh start.
        if (bundle != null) {
            this.emailInput.setText(bundle.getString("mail"));
            this.technicalSwitch.setChecked(bundle.getBoolean("technical"));
            this.promoSwitch.setChecked(bundle.getBoolean("promo"));
        }
        this.saveAndValidate();
        return inflate;
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // The address is saved trimmed, so surrounding spaces are lost across recreation.
        bundle.putString("mail", this.emailInput.getText().toString().trim());
        bundle.putBoolean("technical", this.technicalSwitch.isChecked());
        bundle.putBoolean("promo", this.promoSwitch.isChecked());
        super.onSaveInstanceState(bundle);
    }
}
