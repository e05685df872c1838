/*
 * Shows three consent switches and enables the host activity's next step only while all three are
 * on. Each switch reports its changes back to this fragment, which recomputes the combined state
 * and pushes it to the host, cast to ProfilationActivity. The host is picked up in onAttach, so it
 * is in place before onCreateView binds the switches. The switch states go into the instance-state
 * bundle and are read back when the view is rebuilt.
 */
package app.profile.forms;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.raltevex.R;
import com.raltevex.activity.ProfilationActivity;

public class ConsentFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
  /**
   * Set only when the attaching activity implements ProfileHost; otherwise it stays null and
   * updateConsent does nothing.
   */
  public ProfileHost host;
  public SwitchCompat over18Switch;
  public SwitchCompat termsSwitch;
  public SwitchCompat privacySwitch;

  /**
   * Needs the switches bound by onCreateView. Example: over 18 and terms on with privacy off gives
   * false, so next stays disabled.
   */
  public final void updateConsent() {
    if (this.host != null) {
      ((ProfilationActivity) this.host).setNextEnabled(this.over18Switch.isChecked() && this.termsSwitch.isChecked() && this.privacySwitch.isChecked());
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
    this.updateConsent();
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
    final View form = inflater.inflate(R.layout.fragment_consent, viewGroup, false);
    (this.over18Switch = (SwitchCompat) form.findViewById(R.id.consent_over_18)).setOnCheckedChangeListener(this);
    (this.termsSwitch = (SwitchCompat) form.findViewById(R.id.consent_terms)).setOnCheckedChangeListener(this);
    ((TextView) form.findViewById(R.id.consent_terms_links)).setMovementMethod(LinkMovementMethod.getInstance());
    (this.privacySwitch = (SwitchCompat) form.findViewById(R.id.consent_privacy)).setOnCheckedChangeListener(this);
    ((TextView) form.findViewById(R.id.consent_privacy_links)).setMovementMethod(LinkMovementMethod.getInstance());
    // setChecked fires onCheckedChanged only for a switch whose state actually changes, so the
    // explicit updateConsent below still covers a restore that changes nothing.
    if (bundle != null) {
      this.over18Switch.setChecked(bundle.getBoolean("switch_18"));
      this.termsSwitch.setChecked(bundle.getBoolean("switch_terms"));
      this.privacySwitch.setChecked(bundle.getBoolean("switch_privacy"));
    }
    this.updateConsent();
    return form;
  }

  @Override
  public final void onSaveInstanceState(final Bundle bundle) {
    // These keys must match the ones read back in onCreateView.
    bundle.putBoolean("switch_18", this.over18Switch.isChecked());
    bundle.putBoolean("switch_terms", this.termsSwitch.isChecked());
    bundle.putBoolean("switch_privacy", this.privacySwitch.isChecked());
    super.onSaveInstanceState(bundle);
  }
}
