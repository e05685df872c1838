/*
 * Runs the main group screen. onCreate wires the header, footer buttons and tabs, and setMode
 * swaps a talk fragment and a map fragment in one container. The header, counts, indicators and
 * button states are kept in line with GroupManager, ScoController and CallController. State is
 * split between this activity (currentGroupId, groupMode, fullscreen) and MainApp.instance (mode,
 * pendingGroupId, the gaia layer), and setMode, updateModeViews and applyChannel read both.
 * onStart begins a permission chain (Bluetooth, then location, then battery optimization) that
 * continues through onPermissionResult and onPermissionDenied. onResume registers listeners that
 * onPause removes.
 */
package com.raltevex.activity;

import app.bluetooth.BleGattConnection;
import app.bluetooth.BluetoothRunnable;
import app.bluetooth.CallController;
import app.bluetooth.ScoController;
import app.bluetooth.SettingsStore;
import app.events.StateListener;
import app.dialogs.MessageDialogFragment;
import app.messaging.EventBus;
import app.groups.FragmentHost;
import app.groups.MapFragment;
import app.groups.TalkFragment;
import app.group.Channel;
import app.group.GroupManager;
import app.group.Member;
import app.group.Status;
import app.sync.BluetoothButtonReceiver;
import util.EnumCode;
import app.events.ActionListener;
import app.bluetooth.CallStateListener;
import app.events.EventRouter;
import app.events.MainClickListener;
import app.events.ToolbarActivity;
import app.scheduling.Constants;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.raltevex.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.NotificationService;
import com.raltevex.widget.ButtonView;
import com.raltevex.widget.IconView;
import com.raltevex.widget.TopBarIndicator;

/**
 * Channel id 1 is handled as a special case throughout: it shows Channel.dialogTitle, has no
 * member count, hides the group icon and never makes the primary button active.
 */
public class MainActivity extends ToolbarActivity implements ActionListener, StateListener, FragmentHost,
        SharedPreferences.OnSharedPreferenceChangeListener, CallStateListener {
  public static final int DEFAULT_STATE = 0;
  /**
   * Registered in onResume and unregistered in onPause; it is also added to EventBus once in
   * onCreate.
   */
  public final EventRouter stateListener = new EventRouter(this, 1);
  /**
   * Registered for the two button and headset actions in onResume and unregistered in onPause.
   */
  public final BluetoothButtonReceiver bluetoothReceiver = new BluetoothButtonReceiver(this, 1);
  public DrawerLayout drawerLayout;
  /**
   * Saved in onSaveInstanceState and restored in onCreate before setMode runs, so a recreated map
   * fragment gets the saved following flag.
   */
  public boolean fullscreen;
  /**
   * Last state passed to onStateChanged(int, long); while it is 4, applyChannel turns the primary
   * button off for every channel.
   */
  public int groupMode;
  /**
   * Set from the last speaker's channel in updateModeViews and onResume, and to 1 by
   * resetToDefaultGroup; refreshCurrentGroup and onStateChanged look it up.
   */
  public long currentGroupId;
  public View headerView;
  public ImageView signalIcon;
  public TextView titleView;
  public ImageView menuButton;
  public TopBarIndicator leftIndicator;
  public TopBarIndicator rightIndicator;
  public TextView countView;
  public IconView groupIcon;
  public View footerView;
  public ButtonView primaryButton;
  public ButtonView secondaryButton;
  public ButtonView settingsButton;
  public RelativeLayout mapTab;
  public ImageView mapTabIcon;
  public RelativeLayout listTab;
  public ImageView listTabIcon;
  public SettingsStore settings;

  /**
   * Whether a view is blinking is judged only by whether it already has an animation, so repeated
   * calls with the same value neither restart nor stack it. A blink fades alpha from 1.0 to 0.2
   * over 1600 ms and repeats without end. A null view is ignored.
   */
  public static void setButtonBlinking(ButtonView view, boolean blink) {
    if (view != null) {
      boolean currentlyBlinking = view.getAnimation() != null;

      if (blink && !currentlyBlinking) {
        Animation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(800 * 2);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        view.setAnimation(animation);
      } else if (!blink && currentlyBlinking) {
        view.clearAnimation();
      }
    }
  }

  /**
   * Returns true only when the left drawer was open and a close was requested, which lets
   * onBackPressed consume the press instead of leaving the screen.
   */
  public final boolean closeDrawerIfOpen(boolean animate) {
    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      drawerLayout.closeDrawer(Gravity.LEFT, animate);
      return true;
    }
    return false;
  }

  @Override
  public final void onBackPressed() {
    if (!closeDrawerIfOpen(true)) {
      super.onBackPressed();
    }
  }

  /**
   * Falls back to group 1 and says so in a dialog. The count is blanked because group 1 never
   * shows one, and CallController.releaseIfDialing is called. refreshCurrentGroup is not rerun, so
   * the header keeps whatever else it showed.
   */
  public final void resetToDefaultGroup() {
    MessageDialogFragment.newInstance(null, 
        MainApp.instance.getString(R.string.info_using_default_group)).show(getFragmentManager(), "genericdialog");
    currentGroupId = 1;
    titleView.setText(Channel.dialogTitle);
    countView.setText("");
    CallController.getInstance().releaseIfDialing();
  }

  /**
   * Order matters here. settings is created before refreshSettingsButton reads it, and both
   * indicators are found before updateIndicators runs. primaryButton and both tabs exist before
   * updateModeViews calls applyChannel. fullscreen is restored before setMode passes it to the map
   * fragment.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    MainApp.instance.mainScreenCreated = true;
    getSupportActionBar().hide();

    settings = new SettingsStore(this);
    setContentView(R.layout.activity_main);
    drawerLayout = findViewById(R.id.drawer_layout);
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    headerView = findViewById(R.id.header_view);

    // signal icon
    signalIcon = findViewById(R.id.signal_icon_view);

    // group title
    titleView = findViewById(R.id.title_view);

    // menu
    menuButton = findViewById(R.id.menu_button);
    menuButton.setColorFilter(Color.WHITE);
    // Each control gets its own MainClickListener index, 0 through 6, in the order they are wired
    // in this method.
    menuButton.setOnClickListener(new MainClickListener(this, 0));

    leftIndicator = findViewById(R.id.top_left_indicator);
    // wider left margins in landscape
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      RelativeLayout.LayoutParams leftIconParams = ((RelativeLayout.LayoutParams) menuButton.getLayoutParams());
      RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) leftIndicator.getLayoutParams();
      leftIconParams.leftMargin = Constants.dpToPx(48);
      indicatorParams.leftMargin = Constants.dpToPx(18);
    } else {
      RelativeLayout.LayoutParams leftIconParams = ((RelativeLayout.LayoutParams) menuButton.getLayoutParams());
      RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) leftIndicator.getLayoutParams();
      leftIconParams.leftMargin = Constants.dpToPx(8);
      indicatorParams.leftMargin = Constants.dpToPx(6);
    }

    leftIndicator.iconView.setImageResource(R.drawable.sco_icon);

    rightIndicator = findViewById(R.id.top_right_indicator);
    // Runs only after both indicators are assigned, so neither null check in updateIndicators
    // skips its half.
    updateIndicators();

    // count
    countView = findViewById(R.id.count_view);
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int screenWidth = metrics.widthPixels;
    final float barHeight = getResources().getDimension(R.dimen.actionbar_height);
    // Puts the count's start halfway across what is left of the first screen quarter after one bar
    // height. For example, a 1080 px width and a 168 px bar give a = 270 - 168 = 102 and
    // leftPadding = 51 + 168 + 2 = 221 px.
    int a = screenWidth / 4 - (int) barHeight;
    int leftPadding = a / 2 + (int) barHeight + 2;
    countView.setPadding(leftPadding, 0, 0, 0);

    // group icon
    groupIcon = findViewById(R.id.group_icon);
    groupIcon.setColor(Color.WHITE);
    groupIcon.setIcon(R.drawable.rating_important, Constants.dpToPx(7));
    groupIcon.setOnClickListener(new MainClickListener(this, 1));

    // push button
    primaryButton = findViewById(R.id.large_button);
    primaryButton.colorView.setImageResource(R.drawable.mic_off);
    primaryButton.setOnClickListener(new MainClickListener(this, 2));

    // quick action button
    secondaryButton = findViewById(R.id.small_button);
    secondaryButton.colorView.setImageResource(R.drawable.btn_star_big_on_states5);
    secondaryButton.setActive(true);
    secondaryButton.setOnClickListener(new MainClickListener(this, 3));

    // screen lock button
    settingsButton = findViewById(R.id.settings_button);
    settingsButton.setOnClickListener(new MainClickListener(this, 4));
    // Also applies or clears the window's keep-screen-on flag from the stored preference.
    refreshSettingsButton();

    footerView = findViewById(R.id.footer_view);

    // button to show map
    mapTab = findViewById(R.id.map_tab);
    mapTab.setOnClickListener(new MainClickListener(this, 5));
    mapTabIcon = findViewById(R.id.map_tab_icon);
    mapTabIcon.setImageResource(R.drawable.global_world);

    // button to show the talk view
    listTab = findViewById(R.id.list_tab);
    listTab.setOnClickListener(new MainClickListener(this, 6));
    listTabIcon = findViewById(R.id.list_tab_icon);
    listTabIcon.setImageResource(R.drawable.rating_list_star);

    // Besides colouring the tabs, this sets currentGroupId from the last speaker's channel before
    // refreshCurrentGroup reads it at the end of onCreate.
    updateModeViews();

    if (savedInstanceState != null) {
      setFullscreen(savedInstanceState.getBoolean("fullscreen"));
    }

    // force is true so the fragment for the stored mode is attached even though MainApp already
    // holds that mode.
    setMode(MainApp.instance.mode, true);

    if (MainApp.instance.contactsOpen) {
      Intent intent = new Intent(MainActivity.this, ContactActivity.class);
      startActivity(intent);
    }

    // Added to EventBus only here; onResume and onPause register and unregister the same router
    // separately.
    EventBus.getInstance().addListener(stateListener);

    refreshCurrentGroup();
  }

  /**
   * Does nothing when the value is unchanged; otherwise it hides or shows the header and footer
   * together with the window's fullscreen flag.
   */
  public final void setFullscreen(boolean fullscreen) {
    if (this.fullscreen != fullscreen) {
      this.fullscreen = fullscreen;

      // make fullscreen
      if (fullscreen) {
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      } else {
        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }
  }

  /**
   * With withType, DualMikeSettingsActivity opens with a type extra of 4 and submenu 4 and no
   * firmware check; without it, only the submenu extra is sent.
   */
  @Override
  public final void onStateChanged(boolean withType) {
    if (withType) {
      Intent intent = new Intent(MainActivity.this, DualMikeSettingsActivity.class);
      intent.putExtra("type", 4);
      intent.putExtra("submenu", 4);
      startActivity(intent);
    } else if (DualMikeSettingsActivity.isFirmwareAtLeast("1.1.0")) {
      // the submenu alone is only opened on firmware 1.1.0 or later
      Intent intent = new Intent(MainActivity.this, DualMikeSettingsActivity.class);
      intent.putExtra("submenu", 4);
      startActivity(intent);
    }
  }

  /**
   * Only 10, 11 and 12 map to excellent, good and weak; any other level shows no signal, including
   * the 13 that onStateChanged(int, long) passes.
   */
  public final void setSignalIcon(int signallevel) {
    if (signallevel == 10) {
      signalIcon.setImageResource(R.drawable.signal_excellent);
    } else if (signallevel == 11) {
      signalIcon.setImageResource(R.drawable.signal_good);
    } else if (signallevel == 12) {
      signalIcon.setImageResource(R.drawable.signal_weak);
    } else {
      signalIcon.setImageResource(R.drawable.signal_none);
    }
  }

  /**
   * Follows the last speaker's channel, not currentGroupId, and leaves the header untouched when
   * that channel is not found. The avatar is read from channelIcons as Base64. A missing entry
   * clears the image, and bytes that BitmapFactory cannot decode also give a null bitmap.
   */
  public final void updateGroupHeader() {
    GroupManager groupManager = GroupManager.getInstance();
    Channel channel = groupManager.findChannel(groupManager.lastSpeakerId);

    if (channel != null) {
      // group avatar is stored as a Base64 encoded image
      String avatar = (String) GroupManager.getInstance().channelIcons.get(channel.id);
      Bitmap bitmap;
      if (avatar == null) {
        bitmap = null;
      } else {
        byte[] bytes = Base64.decode(avatar, Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      }
      groupIcon.setImage(bitmap);

      if (channel.id != 1) {
        titleView.setText(channel.name);
        groupIcon.showIcon = true;
        groupIcon.invalidate();
      } else {
        titleView.setText(Channel.dialogTitle);
        groupIcon.showIcon = false;
        groupIcon.invalidate();
      }

    }
  }

  /**
   * Does nothing when currentGroupId matches no channel. The count reads level/size: a status
   * level of 3 in a 5-member group shows 3/5, and a missing status shows 0/5.
   */
  public final void refreshCurrentGroup() {
    Channel channel = GroupManager.getInstance().findChannel(currentGroupId);

    if (channel != null) {
      applyChannel(channel);

      Member self = channel.findMember();

      if (channel.id != 1) {
        LongSparseArray statuses = GroupManager.getInstance().statuses;
        Status status = statuses != null ? (Status) statuses.get(channel.id) : null;
        countView.setText(String.format("%d/%d",
            status != null ? status.level : 0, channel.members.size()));
      } else {
        countView.setText("");
      }

      // Both calls act on the last speaker's channel. updateModeViews may also move currentGroupId
      // to that channel after the count above was drawn.
      updateGroupHeader();
      updateModeViews();

      // Leaves a channel that is locked or where the own member is suspended, but only when the own
      // member was found in it.
      if (self != null && (channel.locked || self.suspended)) {
        resetToDefaultGroup();
      }
    }
  }

  // mode 0 shows the talk view, mode 1 the map
  public final void setMode(int mode, boolean force) {
    // The mode lives on MainApp so it outlives this activity. Values other than 0 or 1 are still
    // stored but attach no fragment and refresh no views.
    MainApp app = MainApp.instance;
    if (app.mode != mode || force) {
      app.mode = mode;

      if (mode == 0) {
        // Talk mode always leaves fullscreen.
        setFullscreen(false);

        // An existing talk fragment is kept; a new one replaces whatever sits in
        // content_container, including the map.
        if (getFragmentManager().findFragmentByTag("mainfragment") == null) {
          Fragment fragment = new TalkFragment(0);
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.content_container, fragment, "mainfragment");
          transaction.commit();
        }

        updateModeViews();
      } else if (mode == 1) {
        // An existing map fragment is reused; either way it is told to follow while the screen is
        // fullscreen.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("mapfragment");
        if (mapFragment == null) {
          mapFragment = new MapFragment();

          Bundle args = new Bundle();
          args.putBoolean("pursuit", false);

          mapFragment.setArguments(args);

          getFragmentManager()
              .beginTransaction()
              .replace(R.id.content_container, mapFragment, "mapfragment")
              .commit();
        }
        mapFragment.setFollowing(fullscreen);
        updateGroupHeader();
        updateModeViews();
      }
    }
  }

  /**
   * Besides colouring the tabs, this moves currentGroupId to the last speaker's channel and
   * reapplies the primary button. The list tab's final enabled state is talkMode: true only in
   * mode 0 when the last speaker's channel is not group 1. onSwitchMode checks that state before
   * opening the map.
   */
  public final void updateModeViews() {
    int mode = MainApp.instance.mode;
    boolean mapMode = mode == 1;
    mapTabIcon.setColorFilter(getResources().getColor(mapMode ? R.color.white : R.color.darkgray));
    mapTab.setBackgroundColor(getResources().getColor(mapMode ? R.color.orange : R.color.backgroundcolor));
    listTab.setEnabled(mapMode);

    GroupManager groupManager = GroupManager.getInstance();
    Channel current = groupManager.findChannel(groupManager.lastSpeakerId);
    if (current != null) {
      currentGroupId = current.id;
      applyChannel(current);
    }

    boolean talkMode = mode == 0;
    GroupManager manager = GroupManager.getInstance();
    Channel channel = manager.findChannel(manager.lastSpeakerId);
    if (channel != null && channel.id == 1) {
      talkMode = false;
    }
    listTabIcon.setColorFilter(getResources().getColor(talkMode ? R.color.white : R.color.darkgray));
    listTab.setBackgroundColor(getResources().getColor(talkMode ? R.color.orange : R.color.backgroundcolor));
    listTab.setEnabled(talkMode);
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // A null key is ignored; only the screen-lock key refreshes the button.
    if (key != null) {
      if (key.equals(getString(R.string.EXTRA_PREFERENCE_SCREENLOCK))) {
        refreshSettingsButton();
      }
    }
  }

  /**
   * Right indicator: slot 2 connected gives 1002. Otherwise, slot 8 with a connected BLE client
   * gives 1002 above 25 percent battery and 1001 at 25 or below; at 20, for example, the red lost
   * icon shows. A disconnected BLE client leaves 1000, and 1000 becomes 1003 when slot 1 or 4 is
   * connected. 1002 and 1003 are drawn the same way.
   */
  public final void updateIndicators() {
    // right indicator shows the connection state of the button device
    if (rightIndicator != null) {
      MainApp app = MainApp.instance;
      int state = 1000;

      if ((app.gaiaLayer != null) && (app.gaiaLayer.isSlotConnected(2))) {
        state = 1002;
      } else if ((app.gaiaLayer != null) && (app.gaiaLayer.isSlotConnected(8))) {
        // Relies on the button slot's client being a BleGattConnection whenever slot 8 reports
        // connected.
        BleGattConnection bleConnection = (BleGattConnection) app.gaiaLayer.buttonSlot.client;
        if (bleConnection.connected) {
          state = bleConnection.batteryLevel > 25 ? 1002 : 1001;
        }
      }

      if ((state == 1000) && (app.gaiaLayer != null) && ((app.gaiaLayer.isSlotConnected(1)) || (app.gaiaLayer.isSlotConnected(4)))) {
        state = 1003;
      }

      switch (state) {
        case 1000 -> {
          rightIndicator.updateState(false);
          rightIndicator.iconView.setImageResource(R.drawable.hm41_icon);
          rightIndicator.iconView.setColorFilter(getResources().getColor(R.color.darkgray));
        }
        case 1001 -> {
          rightIndicator.updateState(true);
          rightIndicator.iconView.setImageResource(R.drawable.hm41_icon_lost);
          rightIndicator.iconView.setColorFilter(Color.RED);
        }
        case 1002, 1003 -> {
          rightIndicator.updateState(true);
          rightIndicator.iconView.setImageResource(R.drawable.hm41_icon);
          rightIndicator.iconView.setColorFilter(getResources().getColor(R.color.darkgray));
        }
        default -> {}
      }
    }

    // left indicator shows the sco status
    if (leftIndicator != null) {
      ScoController sco = ScoController.getInstance();

      int progress = 0;
      // A requested SCO link counts as in progress whether or not scoAudioState is 1. Both cases
      // show the indicator as active.
      if (sco.isScoRequested()) {
        if (sco.scoAudioState == 1) {
          progress = 2;
        } else {
          progress = 1;
        }
      }

      if (progress != 0) {
        if ((progress == 1) || (progress == 2)) {
          leftIndicator.updateState(true);
          leftIndicator.iconView.setColorFilter(getResources().getColor(R.color.darkgray));
        }
      } else {
        leftIndicator.updateState(false);
        leftIndicator.iconView.setColorFilter(getResources().getColor(R.color.darkgray));
      }
    }
  }

  /**
   * ptt is false for a null channel, for group 1 and while groupMode is 4. Otherwise it follows
   * the channel's Status.enabled, defaulting to true when no status exists. channel is therefore
   * never null when ptt is true.
   */
  public final void applyChannel(Channel channel) {
    Status status = null;
    boolean blink = false;
    boolean ptt;

    if ((channel != null) && (groupMode != 4)) {
      if (channel.id == 1) {
        ptt = false;
      } else {
        LongSparseArray statuses = GroupManager.getInstance().statuses;
        Status channelStatus = statuses != null ? (Status) statuses.get(channel.id) : null;
        ptt = channelStatus != null ? channelStatus.enabled : true;
      }
    } else {
      ptt = false;
    }

    // blink while fewer than two members are active
    if (ptt) {
      LongSparseArray statuses = GroupManager.getInstance().statuses;
      if (statuses != null) {
        status = (Status) statuses.get(channel.id);
      }
      // For example, an enabled channel with level 1 or no status blinks, while level 2 or more
      // stays steady.
      if ((status != null ? status.level : 0) < 2) {
        blink = true;
      }
    }

    setButtonBlinking(primaryButton, blink);
    primaryButton.setActive(ptt);
  }

  /**
   * One preference drives both the lock icon and the window's FLAG_KEEP_SCREEN_ON; a missing value
   * counts as false.
   */
  public final void refreshSettingsButton() {
    boolean screenLock = settings.preferences.getBoolean(SettingsStore.KEEP_SCREEN_ON, false);
    settingsButton.setActive(screenLock);
    settingsButton.colorView.setImageResource(screenLock ? R.drawable.lock_closed : R.drawable.lock_open);

    if (settings.preferences.getBoolean(SettingsStore.KEEP_SCREEN_ON, false)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  @Override
  public final void onSettingsNotReady() {
    MessageDialogFragment.newInstance(
        getString(R.string.alert_premature_settings_title),
        getString(R.string.alert_premature_settings_body)).show(getFragmentManager(), "genericdialog");
  }

  /**
   * From talk mode, the map opens only while the list tab is enabled; from any other mode, this
   * returns to talk mode.
   */
  @Override
  public final void onSwitchMode() {
    if (MainApp.instance.mode == 0) {
      if (listTab.isEnabled()) {
        setMode(1, true);
      }
    } else {
      setMode(0, true);
    }
  }

  /**
   * Records the state for applyChannel and reapplies the primary button for currentGroupId. When
   * EnumCode.ordinal(state) is 3, it also blanks the signal icon through level 13 and clears the
   * count.
   */
  @Override
  public final void onStateChanged(int state, long groupID) {
    groupMode = state;
    applyChannel(GroupManager.getInstance().findChannel(currentGroupId));

    if (EnumCode.ordinal(state) != 3) {
      return;
    }
    setSignalIcon(13);
    countView.setText("");
  }

  @Override
  public final void onMuteChanged(boolean muted) {}

  /**
   * On API 31 (S) and later, both Bluetooth scan and connect must be held. Otherwise, or when both
   * are held, onPermissionResult is called directly as granted for request 26, which starts the
   * same chain as the system callback.
   */
  @Override
  public final void onStart() {
    super.onStart();

    int permitBle = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (!hasPermission("android.permission.BLUETOOTH_SCAN") ||
          !hasPermission("android.permission.BLUETOOTH_CONNECT")) {
        permitBle = 1;
      }
    }

    if (permitBle != 0) {
      ActivityCompat.requestPermissions(this, new String[] {
          "android.permission.BLUETOOTH_CONNECT",
          "android.permission.BLUETOOTH_SCAN"
      }, 26);
    } else {
      onPermissionResult(26, true);
    }

    // Registered here and removed in onStop, so preference changes reach this screen only while it
    // is started.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public final void onStop() {
    super.onStop();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("fullscreen", fullscreen);
  }

  /**
   * Undoes onResume: it unregisters the router and the call listener, clears CallController's
   * activity reference and removes the receiver. An exception from unregisterReceiver, such as
   * when the receiver was never registered, is ignored. Event 6802 is sent with 0 here and with 1
   * in onResume.
   */
  @Override
  public final void onPause() {
    super.onPause();
    stateListener.unregister();
    CallController.getInstance().unregister(this);
    CallController.getInstance().activity = null;

    try {
      unregisterReceiver(bluetoothReceiver);
    } catch (Exception e) {}

    EventBus.getInstance().send(6802, 0, 0, null);
  }

  /**
   * Registration mirrors onPause. The signal icon is seeded from CallController's stored level,
   * and currentGroupId follows the last speaker's channel before the pending group is checked.
   */
  @Override
  public final void onResume() {
    super.onResume();
    stateListener.register();
    CallController.getInstance().register(this);

    CallController callController = CallController.getInstance();
    callController.activity = this;
    setSignalIcon(callController.signalLevel);

    IntentFilter intentFilter = new IntentFilter("bt_button_action");
    intentFilter.addAction("bt_headset_action");

    Constants.registerReceiver(this, bluetoothReceiver, intentFilter);

    updateIndicators();

    GroupManager groupManager = GroupManager.getInstance();
    final Channel channel = groupManager.findChannel(groupManager.lastSpeakerId);
    if (channel != null) {
      currentGroupId = channel.id;
      applyChannel(channel);
    }

    EventBus.getInstance().send(6802, 1, 0, null);

    MainApp app = MainApp.instance;
    // The pending group is only posted while a call is active and the group exists, and it
    // is cleared after posting so it runs once.
    if (CallController.getInstance().isActive() && (app.pendingGroupId != 0)
        && (GroupManager.getInstance().findChannel(app.pendingGroupId) != null)) {
      EventBus.getInstance().send(501, app.pendingGroupId, 0, null);
      app.pendingGroupId = 0;
    }

    // The secondary button blinks while fewer than two channels exist.
    setButtonBlinking(secondaryButton, GroupManager.getInstance().channels.size() < 2);
  }

  /**
   * Request 26 always moves on to location request 21, whether granted or not, and request 21 ends
   * in the battery-optimization request. gaiaEnabled guards the Bluetooth start, so the layer
   * refresh and the delayed BluetoothRunnable run only once.
   */
  @Override
  public final void onPermissionResult(int requestCode, boolean granted) {
    if (requestCode == 26) {
      if (granted) {
        MainApp app = MainApp.instance;
        if (!app.gaiaEnabled) {
          app.gaiaEnabled = true;
          if (app.gaiaLayer == null) {
            app.refreshGaiaLayer();
          }
          // Posted 1000 ms later on MainApp's handler rather than run at once.
          app.handler.postDelayed(new BluetoothRunnable(1), 1000L);
        }
      }

      // then request location
      requestPermission(21, "android.permission.ACCESS_FINE_LOCATION");
    } else if (requestCode == 21) {
      MainApp app = MainApp.instance;
      int priority = getLocationPermissionLevel();
      // A level above 0 is stored as locationPriority and starts location updates. On API 30 (R)
      // and later, NotificationService is first sent update_foreground.
      if (priority > 0) {
        app.locationPriority = priority;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          Intent intent = new Intent(app, NotificationService.class);
          intent.setAction("update_foreground");
          app.startService(intent);
        }
        app.startLocationUpdates();
      }
      // Contact upload is switched on once, and only on this path, not in onPermissionDenied.
      if (!app.contactUploadEnabled) {
        app.contactUploadEnabled = true;
        app.uploadContacts();
      }
      requestBatteryOptimizationExemption();
    }
  }

  /**
   * Mirrors onPermissionResult. A Bluetooth denial shows a toast and still asks for location. A
   * location denial still checks getLocationPermissionLevel and requests the battery exemption,
   * but does not start contact upload.
   */
  @Override
  public final void onPermissionDenied(int requestCode) {
    if (requestCode == 26) {
      Toast.makeText(this, R.string.info_permission_ble_denied, Toast.LENGTH_SHORT).show();

      // proceed to location permission check
      requestPermission(21, "android.permission.ACCESS_FINE_LOCATION");
    } else if (requestCode == 21) {
      int priority = getLocationPermissionLevel();
      if (priority > 0) {
        MainApp app = MainApp.instance;
        app.locationPriority = priority;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          Intent intent = new Intent(app, NotificationService.class);
          intent.setAction("update_foreground");
          app.startService(intent);
        }
        app.startLocationUpdates();
      }
      requestBatteryOptimizationExemption();
    }
  }

  /**
   * Pins the orientation matching the current display rotation, with ROTATION_270 falling to
   * reverse landscape, then calls CallController.stopPtt(true).
   */
  public final void lockOrientationToRotation() {
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int rotation = display.getRotation();

    // Lock orientation at its current position
    int currentOrientation = switch (rotation) {
      case Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      case Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      case Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      default -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    };

    setRequestedOrientation(currentOrientation);

    CallController.getInstance().stopPtt(true);
  }
}
