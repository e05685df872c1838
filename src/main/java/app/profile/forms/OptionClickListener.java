/*
 * Handles taps on the code-sending buttons; the action number chosen by CodeSentFragment decides
 * the channel. WhatsApp and gateway taps ask the host activity to open the channel, then record
 * the method and current time on the owning fragment and redraw its countdown. A Telegram tap only
 * opens the channel. Any other action posts an event, and only while the host is on step 6.
 */
package app.profile.forms;

import android.view.View;

import com.raltevex.activity.ProfilationActivity;

import app.messaging.EventBus;

public final class OptionClickListener implements View.OnClickListener {
    public final int action;
    public final CodeSentFragment owner;

    public OptionClickListener(CodeSentFragment fragment, int action) {
        this.action = action;
        this.owner = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // Each branch does nothing while the fragment has no host.
                if (this.owner.host != null) {
                    ((ProfilationActivity) this.owner.host).openChannel("whatsapp");
                    this.owner.sendMethod = "whatsapp";
                    this.owner.sendTime = System.currentTimeMillis();
                    this.owner.updateCountdown();
                    return;
                }
                return;
            case 1:
                if (this.owner.host != null) {
                    ((ProfilationActivity) this.owner.host).openChannel("telegram");
                    return;
                }
                return;
            case 2:
                if (this.owner.host != null) {
                    ((ProfilationActivity) this.owner.host).openChannel("gateway");
                    this.owner.sendMethod = "gateway";
                    this.owner.sendTime = System.currentTimeMillis();
                    this.owner.updateCountdown();
                    return;
                }
                return;
            default:
                // Action 3, the SMS-request button, lands here and has an effect only when the
                // activity's currentStep is 6.
                if (this.owner.host != null && ((ProfilationActivity) this.owner.host).currentStep == 6) {
                    EventBus.getInstance().send(50913, 0, 0, null);
                    return;
                }
                return;
        }
    }
}
