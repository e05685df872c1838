package app.events;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.bluetooth.SettingsStore;
import app.messaging.EventBus;
import app.scheduling.Constants;
import app.settings.ui.DualMikeSettingsListener;
import app.state.StateChangeTask;

import com.raltevex.R;
import com.raltevex.mainapp.MainApp;

/**
 * Base activity with a custom action bar title.
 * Adds an EventRouter to the EventBus on creation, unregisters it when the
 * activity is paused and registers it again when the activity resumes.
 *
 * Subclasses call {@link #setupToolbar(String)} to set up the action bar.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ToolbarActivity extends PermissionActivity implements DualMikeSettingsListener {
    /**
     * This router is added to the bus in onCreate and then unregistered and registered again in
     * step with pause and resume.
     */
    public final EventRouter screenListener = new EventRouter(this, 0);

    /**
     * Configures the activity's action bar with a custom title view.
     *
     * <p>If titleText is null, the activity's title is used instead.
     * The title text is displayed in uppercase.</p>
     *
     * @param titleText the text to display in the toolbar, or null to use
     *                  the activity's title
     */
    public final void setupToolbar(String titleText) {
        // Provide a custom toolbar for this activity type
        ActionBar bar = this.getSupportActionBar();
        // An activity without a support action bar is left unchanged.
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);

            Drawable upArrow = Constants.loadDrawable(this, R.drawable.ic_arrow_back_white_18dp, 33);
            bar.setHomeAsUpIndicator(upArrow);

            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);

            // Inflated without a root: the view becomes the action bar's custom view
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(this).inflate(R.layout.toolbar_title, null);

            // With a null argument the activity title is used, and either text is shown in
            // uppercase.
            if (titleText == null) titleText = this.getTitle().toString();
            ((TextView) v.findViewById(R.id.title)).setText(titleText.toUpperCase());

            bar.setCustomView(v);
            // The bar background is set last so that it covers the default bar styling.
            bar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.main_blue)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().addListener(screenListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Replace any pending state change with a delayed "paused" one
        EventBus bus = EventBus.getInstance();
        Handler handler = bus.handler;
        // Removing the pending task first means only the newest pause or resume change runs, so a
        // quick pause then resume cancels the pause.
        handler.removeCallbacks(bus.pendingTask);
        // The 750 ms delay lets the next activity's onResume replace this task before it fires
        // when moving between screens.
        handler.postDelayed(bus.pendingTask = new StateChangeTask(bus, true, 1), 750L);

        // Only the resumed activity should receive state callbacks, so the reference is dropped
        // here.
        MainApp.instance.stateListener = null;

        boolean keepOn = this.prefs.preferences.getBoolean(SettingsStore.KEEP_SCREEN_ON, false);
        // The flag is cleared only when the preference is on, because it is only added in that
        // case.
        if (keepOn) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Unregistering on pause keeps a hidden activity from handling screen events.
        screenListener.unregister();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Replace any pending state change with a delayed "resumed" one
        EventBus bus = EventBus.getInstance();
        Handler handler = bus.handler;
        handler.removeCallbacks(bus.pendingTask);
        // The false flag marks a resume, in contrast to the true passed from onPause.
        handler.postDelayed(bus.pendingTask = new StateChangeTask(bus, false, 1), 750L);

        MainApp.instance.stateListener = this;

        boolean keepOn = this.prefs.preferences.getBoolean(SettingsStore.KEEP_SCREEN_ON, false);

        // The preference is read on every resume, so a change made on another screen takes effect
        // here.
        if (keepOn)
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registration comes last, after the window state and state listener are set.
        screenListener.register();
    }

    /**
     * Default no-op handlers, so subclasses override only the callbacks they need.
     */
    @Override public void onConnectFailed(String name) {}

    @Override public void onBatteryLevel(int percent) {}

    @Override public void notifyDevicesChanged() {}

    @Override public void onReadyFlag(boolean ready) {}

    @Override public void onSerialNumber(String serial) {}

    @Override public void onSlotConnectionChanged(int type, boolean connected) {}
}
