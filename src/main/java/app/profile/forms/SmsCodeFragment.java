/*
 * Collects a six-digit SMS code spread over six fields and shows a countdown until a new code may
 * be requested. Every digit field reports to this fragment as a TextWatcher. The fragment joins
 * the fields, enables next on the host only when six characters are present, and then stores the
 * code on the activity. The countdown is a RefreshTimer that calls onTick every second. Remaining
 * time is computed from the start time and retry time held in the arguments. The timer is stopped
 * in onPause and started again through updateCountdown in onResume.
 */
package app.profile.forms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import app.devices.ActionClickListener;
import app.scheduling.CountdownListener;
import app.scheduling.RefreshTimer;

import com.raltevex.R;
import com.raltevex.activity.ProfilationActivity;

public class SmsCodeFragment extends Fragment implements CountdownListener, TextWatcher {
  /**
   * One entry per digit field, filled in onCreateView; getCode and onTextChanged read all six, so
   * the view must exist first.
   */
  public final EditText[] codeInputs;
  public ViewFlipper flipper;
  public TextView timerLabel;
  public RefreshTimer countdown;
  public TextView resendButton;
  public ProfileHost host;
  /**
   * Milliseconds on the System.currentTimeMillis clock at which the wait began.
   */
  public long startTime;
  /**
   * Length of the wait in seconds, counted from startTime.
   */
  public int retryTime;

  public SmsCodeFragment() {
    super();
    this.codeInputs = new EditText[6];
  }

  @Override
  public final void onTick() {
    this.updateCountdown(this.getRemainingSeconds());
  }

  @Override
  public final void afterTextChanged(final Editable s) {
  }

  /**
   * Joins the trimmed text of every field in order. Example: "1", "2", "", "4", "5", "6" give
   * "12456", length 5, which is not complete.
   */
  public final String getCode() {
    final StringBuilder sb = new StringBuilder();
    int i = 0;
    while (true) {
      final EditText[] codeInputs = this.codeInputs;
      if (i >= codeInputs.length) {
        break;
      }
      sb.append(codeInputs[i].getText().toString().trim());
      ++i;
    }
    return sb.toString();
  }

  @Override
  public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
  }

  /**
   * Integer division drops the partial second. Example: retryTime 60 and 61,500 ms elapsed gives
   * 60 - 61 = -1; zero or below means the wait is over.
   */
  public final int getRemainingSeconds() {
    return (int) (this.retryTime - (System.currentTimeMillis() - this.startTime) / 1000L);
  }

  /**
   * At zero or below it stops and drops the timer and shows 00:00. Above zero it starts a
   * one-second timer if none is running, and onTick keeps calling back here until the time runs
   * out.
   */
  public final void updateCountdown(final long seconds) {
    long shownSeconds;
    if (seconds <= 0L) {
      final RefreshTimer countdown = this.countdown;
      if (countdown != null) {
        countdown.stop();
      }
      this.countdown = null;
      shownSeconds = 0L;
    } else {
      shownSeconds = seconds;
      if (this.countdown == null) {
        (this.countdown = RefreshTimer.create(this, 1000L)).start();
        shownSeconds = seconds;
      }
    }
    if (this.timerLabel != null) {
      final StringBuilder sb = new StringBuilder();
      // Example: 125 seconds becomes "02:05", which is then placed into the sms_code_timer string.
      sb.append(String.format("%02d:%02d", shownSeconds / 60L, shownSeconds % 60L));
      this.timerLabel.setText(String.format(this.getString(R.string.sms_code_timer), sb.toString()));
    }
    final View resendButton = this.resendButton;
    if (resendButton != null) {
      // Recomputes the time rather than using the argument, so the enabled background appears once
      // the real remaining time reaches zero.
      final int remainingSeconds = this.getRemainingSeconds();
      int backgroundResource = R.drawable.code_button_disabled;
      if (remainingSeconds <= 0) {
        backgroundResource = R.drawable.code_button_enabled;
      }
      resendButton.setBackgroundResource(backgroundResource);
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
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The times come from the arguments, which survive recreation, so a rotation keeps the
    // countdown running.
      this.startTime = this.getArguments().getLong("start_time");
      this.retryTime = this.getArguments().getInt("retry_time");
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View form = inflater.inflate(R.layout.fragment_sms_code, container, false);
    this.timerLabel = (TextView) form.findViewById(R.id.sms_timer);
    (this.resendButton = (TextView) form.findViewById(R.id.sms_resend)).setOnClickListener(new ActionClickListener(this, 5));
    this.flipper = (ViewFlipper) form.findViewById(R.id.sms_flipper);
    final EditText editText = (EditText) form.findViewById(R.id.sms_digit_1);
    this.codeInputs[0] = editText;
    editText.addTextChangedListener(this);
    final EditText[] codeInputs = this.codeInputs;
    codeInputs[1] = (EditText) form.findViewById(R.id.sms_digit_2);
    codeInputs[1].addTextChangedListener(this);
    codeInputs[2] = (EditText) form.findViewById(R.id.sms_digit_3);
    codeInputs[2].addTextChangedListener(this);
    codeInputs[3] = (EditText) form.findViewById(R.id.sms_digit_4);
    codeInputs[3].addTextChangedListener(this);
    codeInputs[4] = (EditText) form.findViewById(R.id.sms_digit_5);
    codeInputs[4].addTextChangedListener(this);
    codeInputs[5] = (EditText) form.findViewById(R.id.sms_digit_6);
    codeInputs[5].addTextChangedListener(this);
    return form;
  }

  @Override
  public final void onPause() {
    super.onPause();
    final RefreshTimer countdown = this.countdown;
    if (countdown != null) {
      // The timer is also dropped from the field here. updateCountdown starts a timer only when
      // none is held, so onResume creates a fresh one.
      countdown.stop();
    }
    this.countdown = null;
  }

  @Override
  public final void onResume() {
    super.onResume();
    if (this.isAdded()) {
      // Shows the flipper's second child on every resume, and then refreshes the timer and the
      // resend button.
      this.flipper.setDisplayedChild(1);
      this.updateCountdown(this.getRemainingSeconds());
    }
  }

  @Override
  public final void onTextChanged(
          final CharSequence s,
          int i,
          final int before,
          final int count) {
    final ProfileHost host = this.host;
    if (host != null) {
      final boolean codeComplete = this.getCode().length() == 6;
      ((ProfilationActivity) this.host).setNextEnabled(codeComplete);
      // Stored only when complete; a shorter code leaves any value stored earlier in place.
      if (codeComplete) {
        ((ProfilationActivity) this.host).smsCode = this.getCode();
      }
    }
    // focus the first empty digit field
    View editText = null;
    EditText[] codeInputs;
    // editText ends as the last filled field before the first empty one, or as the sixth field
    // when all are filled; it stays null when the first field is empty.
    for (i = 0; i < (codeInputs = this.codeInputs).length; ++i) {
      if (codeInputs[i].getText().toString().trim().length() == 0) {
        codeInputs[i].requestFocus();
        break;
      }
      editText = codeInputs[i];
    }
    // hide the keyboard once the whole code is entered
    if (editText != null && this.getCode().length() == 6) {
      final Context activity = this.getActivity();
      ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }
}
