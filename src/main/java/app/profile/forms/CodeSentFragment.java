/*
 * Shows a verification code and buttons for the channels that can send it, and limits WhatsApp and
 * SMS-gateway resends to one per 60 seconds. onCreateView reads the code and channel flags from
 * its arguments or from saved state. It then builds one button per enabled channel, each wired to
 * an OptionClickListener with its own action number. When the WhatsApp or gateway button is
 * tapped, the listener writes sendMethod and sendTime back into this fragment and calls
 * updateCountdown. That method redraws both buttons and posts to timerHandler each second until
 * the minute has passed, while onPause cancels the timer and onResume starts it again.
 */
package app.profile.forms;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.scheduling.Constants;
import app.groups.TaskRunnable;

import com.raltevex.R;

public class CodeSentFragment extends Fragment {
    /**
     * Carries the once-per-second countdown posts; onPause clears everything queued on it.
     */
    public final Handler timerHandler = new Handler();
    public int codeToSend;
    public boolean whatsappEnabled;
    public boolean telegramEnabled;
    public boolean gatewayEnabled;
    public boolean requestSms;
    /**
     * Milliseconds of the last WhatsApp or gateway send. It stays 0 until a send happens, which
     * makes updateCountdown treat the buttons as ready at once.
     */
    public long sendTime;
    /**
     * Either "whatsapp" or "gateway" once set. It picks which button shows the seconds left, while
     * the other is disabled and shows its plain label.
     */
    public String sendMethod;
    public ProfileHost host;
    /**
     * Set only when that channel is enabled; updateCountdown skips a button while its field is
     * null.
     */
    public TextView whatsappButton;
    public TextView gatewayButton;

    /**
     * Builds a full-width, bold, all-caps white button with a 12 dp bottom margin, ready to add to
     * the vertical option list.
     */
    public final TextView createOptionButton(String title, View.OnClickListener listener) {
        TextView btn = new TextView(getActivity());
        btn.setTextColor(Color.WHITE);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setText(title);
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundResource(R.drawable.code_button_enabled);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btn.setHeight(Constants.dpToPx(44));
        btn.setAllCaps(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, Constants.dpToPx(12));
        btn.setLayoutParams(params);
        btn.setOnClickListener(listener);

        return btn;
    }

    /**
     * During the 60 s window both buttons are disabled, and only the one matching sendMethod shows
     * the count; once the window has passed, both become clickable and show their labels again.
     */
    public final void updateCountdown() {
        boolean ready;
        // Example: a send 15000 ms ago gives remaining 45000, which is not ready, so the button
        // shows "45". A sendTime of 0 gives a large negative value, which is ready.
        long remaining = sendTime + 60000 - System.currentTimeMillis();

        ready = remaining <= 0;
        // Integer division truncates, so at 400 ms left the button is still disabled but already
        // reads "0".
        String countdownString = String.valueOf((int) (remaining / 1000));

        if (gatewayButton != null) {
            String buttonText;
            if (ready) {
                buttonText = getString(R.string.code_send_sms);
                gatewayButton.setClickable(true);
                gatewayButton.setText(buttonText);
                gatewayButton.setBackgroundResource(R.drawable.code_button_enabled);
            } else if ("gateway".equals(sendMethod)) {
                buttonText = getString(R.string.code_send_sms);
                gatewayButton.setClickable(false);
                gatewayButton.setText(countdownString);
                gatewayButton.setBackgroundResource(R.drawable.code_button_disabled);
            } else {
                buttonText = getString(R.string.code_send_sms);
                gatewayButton.setClickable(false);
                gatewayButton.setText(buttonText);
                gatewayButton.setBackgroundResource(R.drawable.code_button_disabled);
            }
        }

        if (whatsappButton != null) {
            String buttonText;
            if (ready) {
                buttonText = getString(R.string.code_send_whatsapp);
                whatsappButton.setClickable(true);
                whatsappButton.setText(buttonText);
                whatsappButton.setBackgroundResource(R.drawable.code_button_enabled);
            } else if ("whatsapp".equals(sendMethod)) {
                buttonText = getString(R.string.code_send_whatsapp);
                whatsappButton.setClickable(false);
                whatsappButton.setText(countdownString);
                whatsappButton.setBackgroundResource(R.drawable.code_button_disabled);
            } else {
                buttonText = getString(R.string.code_send_whatsapp);
                whatsappButton.setClickable(false);
                whatsappButton.setText(buttonText);
                whatsappButton.setBackgroundResource(R.drawable.code_button_disabled);
            }
        }

        // A TaskRunnable is queued one second later only while the window is open; once ready, no
        // new post is made.
        if (!ready) {
            timerHandler.postDelayed(new TaskRunnable(this, 2), 1000);
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // host stays null for an activity that is not a ProfileHost, and OptionClickListener then
        // ignores every tap.
        if (activity instanceof ProfileHost) {
            this.host = (ProfileHost) activity;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_code_sent, container, false);

        // On first creation only the five argument keys are read, so sendTime and sendMethod keep
        // their defaults and the buttons start out ready. A restored state also brings back a
        // pending countdown.
        if (savedInstanceState == null) {
            this.codeToSend = getArguments().getInt("code_to_send");
            this.whatsappEnabled = getArguments().getBoolean("whatsapp");
            this.telegramEnabled = getArguments().getBoolean("telegram");
            this.gatewayEnabled = getArguments().getBoolean("gateway");
            this.requestSms = getArguments().getBoolean("request_sms");
        } else {
            this.codeToSend = savedInstanceState.getInt("code_to_send");
            this.whatsappEnabled = savedInstanceState.getBoolean("whatsapp");
            this.telegramEnabled = savedInstanceState.getBoolean("telegram");
            this.gatewayEnabled = savedInstanceState.getBoolean("gateway");
            this.requestSms = savedInstanceState.getBoolean("request_sms");
            this.sendTime = savedInstanceState.getLong("send_time");
            this.sendMethod = savedInstanceState.getString("send_method");
        }

        ((TextView) mainView.findViewById(R.id.code_value)).setText(String.valueOf(this.codeToSend));
        ((TextView) mainView.findViewById(R.id.code_instruction_text)).setText(
                requestSms ? R.string.code_instructions_or_sms : R.string.code_instructions);

        LinearLayout options = (LinearLayout) mainView.findViewById(R.id.code_option_buttons);

        // Action numbers for OptionClickListener: 0 is WhatsApp, 1 Telegram, 2 gateway and 3 the
        // SMS request. The Telegram button is not kept in a field, so the countdown never touches
        // it.
        if (whatsappEnabled) {
            whatsappButton = createOptionButton(getString(R.string.code_send_whatsapp),
                    new OptionClickListener(this, 0));
            options.addView(whatsappButton);
        }

        if (telegramEnabled) {
            options.addView(createOptionButton(getString(R.string.code_send_telegram),
                    new OptionClickListener(this, 1)));
        }

        // The gateway button is followed by a small centred note in the note colour, with the same
        // 12 dp bottom margin.
        if (gatewayEnabled) {
            gatewayButton = createOptionButton(getString(R.string.code_send_sms),
                    new OptionClickListener(this, 2));
            options.addView(gatewayButton);
            TextView alternative = new TextView(getActivity());
            alternative.setText(getString(R.string.code_gateway_note));
            alternative.setGravity(Gravity.CENTER);
            alternative.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            alternative.setTextColor(getResources().getColor(R.color.profilation_note));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, Constants.dpToPx(12));
            alternative.setLayoutParams(params);
            options.addView(alternative);
        }

        if (requestSms) {
            options.addView(createOptionButton(getString(R.string.code_request_sms), new OptionClickListener(this, 3)));
        }

        return mainView;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Removing every pending post stops the countdown while the fragment is not in front; null
        // matches all callbacks and messages on this handler.
        this.timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs after onCreateView, so the button fields are already in place, and it restarts the
        // countdown that onPause cancelled.
        updateCountdown();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreateView reads back, including send_time and send_method, so a
        // rebuilt fragment resumes the remaining seconds.
        outState.putInt("code_to_send", this.codeToSend);
        outState.putBoolean("whatsapp", this.whatsappEnabled);
        outState.putBoolean("telegram", this.telegramEnabled);
        outState.putBoolean("gateway", this.gatewayEnabled);
        outState.putBoolean("request_sms", this.requestSms);
        outState.putLong("send_time", this.sendTime);
        outState.putString("send_method", this.sendMethod);
        super.onSaveInstanceState(outState);
    }
}
