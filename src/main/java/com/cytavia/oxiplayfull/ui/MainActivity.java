/*
 * Full-screen kiosk activity that hosts the video player and switches between an installer
 * overlay, a mode dashboard and playback. onCreate looks up the views and sets the window flags.
 * When the kiosk controller reports device ownership, it registers lock-task, home-activity and
 * global-setting policies. It then picks a screen: the installer overlay while DeviceIdentity
 * reports installer mode, the dashboard when the TechSettings setup mode is NONE, and playback
 * otherwise. Playback starts PlaybackService through ServiceStarter and binds to it with
 * serviceConnection, with isBound guarding against a second bind. Delayed UI work goes through
 * mainHandler, and the resume and focus callbacks reapply immersive mode and the kiosk lock once
 * installer mode has ended.
 */
package com.cytavia.oxiplayfull.ui;

import app.compat.CompatHelper;

import collections.ListUtils;

import runtime.Checks;

import androidx.core.view.WindowCompat;

import app.config.DeviceIdentity;

import app.config.StreamMode;

import app.config.TechSettings;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.media3.ui.PlayerView;

import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.service.PlaybackService;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import panel.api.PanelApiClient;

import player.ui.ActivityAction;
import player.ui.KioskController;

import starter.ServiceStarter;

import app.tasks.ActivityRunnable;

import androidx.core.content.ContextCompat;

import app.remote.TechMenuHost;
import app.remote.MainClickListener;
import app.remote.ManualUrlDialog;
import app.remote.TechDialogHost;
import app.remote.PlaybackConnection;
import app.remote.DelayedTask;
import app.remote.ManualUrlHost;
import app.remote.StatusListener;
import app.remote.TechInfoDialogFragment;

public final class MainActivity extends AppCompatActivity 
    implements TechMenuHost, TechDialogHost, ManualUrlHost {

  public static final int INITIAL_STATE = 0;
  
  public KioskController kioskManager;
  public TechSettings techSettings;
  /**
   * Holds the installer-mode state: isInstallerMode picks the startup screen, and
   * exitInstallerMode removes its two installer-mode keys from its prefs.
   */
  public DeviceIdentity installerWindow;
  public LinearLayout statusOverlay, installerOverlay, modeDashboard;
  public LinearLayout radioFace, usbFace, usbList;
  public TextView statusText, installerText;
  public TextView radioFaceName, radioFaceState, usbState;
  public TextView usbNowPlaying, usbCounter;
  public ScrollView usbScroll;
  public PlayerView playerView;
  
  /**
   * Main-looper handler for every posted or delayed task in this activity, so onDestroy can drop
   * them all at once with removeCallbacksAndMessages(null).
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public ActivityRunnable pendingHideTask;
  public boolean overlayShown;
  public int statusCode;
  public long lastTimestamp;
  /**
   * Caches the last image format given to playerView, so applyResizeMode calls setResizeMode only
   * when the setting has changed.
   */
  public String lastResizeMode = "";
  public boolean isBound;
  /**
   * A value of -1 means no face is selected; hideFaces resets it to -1 after hiding both faces.
   */
  public int selectedFace = -1;
  public int pendingFace = -1;
  public PlaybackService playbackService;
  
  /**
   * The same listener instance has to be kept, because onDestroy removes this exact object from
   * the service's listeners.
   */
  public final StatusListener serviceListener = new StatusListener(this);
  public final PlaybackConnection serviceConnection = new PlaybackConnection(this);
  
  /**
   * These tasks are fields, not new objects per post, so removeCallbacks can find and cancel the
   * exact instance before it is posted again; statusPushTask is first posted 5000 ms after
   * onCreate.
   */
  public final DelayedTask statusPushTask = new DelayedTask(this, 2);
  public final DelayedTask showInstallerTask = new DelayedTask(this, 0);
  public final DelayedTask showDashboardTask = new DelayedTask(this, 1);
  
  /**
   * Legacy system-UI visibility flags set in the static block; hideSystemUi uses them only below
   * Android R.
   */
  private static final int NAV_FLAGS;

  /**
   * Returns early when a dialog with this tag is already attached, so repeated key or button
   * presses never stack dialogs; the initial URL is passed as the "prefill" argument.
   */
  public final void showUrlEntryDialog(String initialUrl) {
    if (this.getSupportFragmentManager().findFragmentByTag("url_entry_dialog") != null) return;
    ManualUrlDialog dialog = new ManualUrlDialog();
    Bundle args = new Bundle();
    args.putString("prefill", initialUrl);
    dialog.setArguments(args);
    dialog.show(this.getSupportFragmentManager(), "url_entry_dialog");
  }

  /**
   * Calls prepareForSettings first so the kiosk controller can let the settings screen come
   * forward; a null controller ends in an exception before any intent is sent.
   */
  public final void openNetworkSettings() {
    if (this.kioskManager != null) {
      KioskController.prepareForSettings(this);
    } else {
      Checks.throwUninitialized("kiosk");
      throw null;
    }

    // Tries the actions from the most specific (Wi-Fi) to the most general settings screen. The
    // first startActivity that does not throw returns; if all three throw, the method ends with
    // nothing opened.
    for (String action : (List<String>) ListUtils.asList(new String[]{
        Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS})) {
      Intent intent = new Intent(action);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        this.startActivity(intent);
        return;
      } catch (Exception e) {
        // fall through
      }
    }
  }

  /**
   * Opens the draw-over-apps permission screen for this package; if that throws, it falls back to
   * the app's details page, and if both fail nothing happens.
   */
  public final void openOverlaySettings() {
    if (this.kioskManager != null) {
      KioskController.prepareForSettings(this);
    } else {
      Checks.throwUninitialized("kiosk");
      throw null;
    }

    try {
      Intent intent = new Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(intent);
    } catch (Exception e) {
      try {
        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(fallback);
      } catch (Exception e2) {
        // Silently ignore if both fail
      }
    }
  }

  /**
   * Steps run in order: cancel any queued installer refresh, clear the stored installer-mode keys,
   * hide the overlay and reapply the kiosk lock, then route as startup would.
   */
  public final void exitInstallerMode() {
    mainHandler.removeCallbacks(showInstallerTask);
    DeviceIdentity win = this.installerWindow;
    if (win != null) {
      win.prefs.edit().remove("installer_mode_until_elapsed_ms").remove("installer_mode_boot_count").apply();
    } else {
      Checks.throwUninitialized("installerWindow");
      throw null;
    }

    if (this.installerOverlay != null) {
      this.installerOverlay.setVisibility(View.GONE);
    } else {
      Checks.throwUninitialized("installerOverlay");
      throw null;
    }

    if (this.kioskManager != null) {
      this.kioskManager.applyLockMode(this);
    } else {
      Checks.throwUninitialized("kiosk");
      throw null;
    }

    if (this.techSettings != null) {
      // Setup mode NONE leads to the dashboard; any other mode starts playback, but only when not
      // yet bound, so a second exit does not bind twice.
      if (this.techSettings.getSetupMode() == StreamMode.NONE) {
        showDashboard();
      } else if (!isBound) {
        startPlayback();
      }
    } else {
      Checks.throwUninitialized("techSettings");
      throw null;
    }
  }

  /**
   * Hides the installer overlay and dashboard so the player shows, then starts the service and
   * binds with BIND_AUTO_CREATE; statusOverlay is left as it is.
   */
  public final void startPlayback() {
    if (this.installerOverlay != null) {
      this.installerOverlay.setVisibility(View.GONE);
    } else {
      Checks.throwUninitialized("installerOverlay");
      throw null;
    }

    if (this.modeDashboard != null) {
      this.modeDashboard.setVisibility(View.GONE);
    } else {
      Checks.throwUninitialized("modeDashboard");
      throw null;
    }

    // The value read here is not used afterwards; only ServiceStarter.start affects the service.
    boolean running = PlaybackService.running;
    ServiceStarter.start(this);

    if (!isBound) {
      bindService(new Intent(this, PlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Clears faces and any pending hide task, then hides the status and installer overlays before
   * showing the dashboard, so only the dashboard stays visible.
   */
  public final void showDashboard() {
    hideFaces();
    cancelPendingHide();
    
    if (this.statusOverlay != null) {
      this.statusOverlay.setVisibility(View.GONE);
    } else {
      Checks.throwUninitialized("statusOverlay");
      throw null;
    }

    if (this.installerOverlay != null) {
      this.installerOverlay.setVisibility(View.GONE);
    } else {
      Checks.throwUninitialized("installerOverlay");
      throw null;
    }

    if (this.modeDashboard != null) {
      this.modeDashboard.setVisibility(View.VISIBLE);
    } else {
      Checks.throwUninitialized("modeDashboard");
      throw null;
    }
    
    // Removes any queued copy before running the task synchronously, so it runs once now and not
    // again from the queue.
    mainHandler.removeCallbacks(showDashboardTask);
    showDashboardTask.run();
    
    // Gives the play button focus so remote D-pad navigation starts on it.
    android.view.View playButton = findViewById(R.id.dash_play_button);
    playButton.requestFocus();
    
    // A follow-up action is posted 800 ms after the dashboard appears and is dropped if onDestroy
    // clears the handler first.
    mainHandler.postDelayed(new ActivityAction(6, this), 800);
  }

  /**
   * Mirrors showDashboard but leaves the installer overlay as the only visible panel;
   * showInstallerTask is posted rather than run, after any queued copy is removed.
   */
  public final void showInstallerOverlay() {
    hideFaces();
    cancelPendingHide();
    
    if (this.statusOverlay != null) {
      this.statusOverlay.setVisibility(View.GONE);
    } else {
      Checks.throwUninitialized("statusOverlay");
      throw null;
    }

    if (this.modeDashboard != null) {
      this.modeDashboard.setVisibility(View.GONE);
    } else {
      Checks.throwUninitialized("modeDashboard");
      throw null;
    }

    if (this.installerOverlay != null) {
      this.installerOverlay.setVisibility(View.VISIBLE);
    } else {
      Checks.throwUninitialized("installerOverlay");
      throw null;
    }
    
    mainHandler.removeCallbacks(showInstallerTask);
    mainHandler.post(showInstallerTask);
    
    findViewById(R.id.inst_start_button).requestFocus();
  }

  /**
   * Hides the radio and USB faces and marks no face as selected; a missing face view ends in an
   * exception.
   */
  public final void hideFaces() {
    if (this.radioFace != null) {
      this.radioFace.setVisibility(View.GONE);
    } else {
      Checks.throwUninitialized("radioFace");
      throw null;
    }

    if (this.usbFace != null) {
      this.usbFace.setVisibility(View.GONE);
    } else {
      Checks.throwUninitialized("usbFace");
      throw null;
    }

    selectedFace = -1;
  }

  /**
   * The field is cleared even when it was already null, so later callers always see no pending
   * hide.
   */
  public final void cancelPendingHide() {
    if (pendingHideTask != null) {
      mainHandler.removeCallbacks(pendingHideTask);
    }
    pendingHideTask = null;
  }

  /**
   * Called from onCreate, onResume and onWindowFocusChanged because the system can show the bars
   * again after other windows or dialogs take focus.
   */
  public final void hideSystemUi() {
    Window window = getWindow();
    // From Android R the insets controller hides status and navigation bars and lets a swipe show
    // them only briefly; older versions use the legacy NAV_FLAGS bitmask.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowCompat.setDecorFitsSystemWindows(window, false);
      WindowInsetsController ctrl = window.getInsetsController();
      if (ctrl != null) {
        ctrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ctrl.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
      }
    } else {
      window.getDecorView().setSystemUiVisibility(NAV_FLAGS);
    }
  }

  @SuppressWarnings("deprecation")
  public final boolean isDefaultHomeApp() {
    try {
      Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      ResolveInfo currentDefault = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
      String defaultPackage = (currentDefault != null && currentDefault.activityInfo != null) ? currentDefault.activityInfo.packageName : null;
      
      return Checks.areEqual(defaultPackage, getPackageName()) || hasNoOtherHomeApps();
    } catch (Exception e) {
      return false;
    }
  }

  // True when no launcher besides this app and the system settings handles HOME.
  @SuppressWarnings("deprecation")
  public final boolean hasNoOtherHomeApps() {
    try {
      Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      // Lists every activity that answers the HOME intent, without the default-only filter.
      Iterable listHomes = getPackageManager().queryIntentActivities(intent, 0);
      Checks.checkExpressionValue(listHomes, "queryIntentActivities(...)");
      
      ArrayList collected = new ArrayList();
      Iterable iter = listHomes;
      Iterator entryIter = iter.iterator();
      while (entryIter.hasNext()) {
        collected.add(((ResolveInfo) entryIter.next()).activityInfo.packageName);
      }
      
      // For example, the handlers [this app, com.android.tv.settings] filter down to an empty
      // list, giving true; adding any third-party launcher leaves one entry, giving false.
      ArrayList filtered = new ArrayList();
      Iterator filterIter = collected.iterator();
      while (true) {
        if (!filterIter.hasNext()) break;
        Object next = filterIter.next();
        String pkg = (String) next;
        if (!Checks.areEqual(pkg, getPackageName()) &&
            !Checks.areEqual(pkg, "com.android.tv.settings") &&
            !Checks.areEqual(pkg, "com.android.settings")) {
          filtered.add(next);
        }
      }
      return filtered.isEmpty();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The hint is scheduled only when the app is neither device owner nor the resolved home app and
   * the user has not set "home_hint_never"; it is posted after 4000 ms with the prefs object
   * passed along.
   */
  public final void showHomeHintIfNeeded() {
    if (kioskManager != null) {
      if (!kioskManager.isDeviceOwner() && !isDefaultHomeApp()) {
        SharedPreferences sp = getSharedPreferences("oxiplayfull_boot", MODE_PRIVATE);
        if (!sp.getBoolean("home_hint_never", false)) {
          mainHandler.postDelayed(new ActivityRunnable(this, 8, sp), 4000);
        }
      }
    } else {
      Checks.throwUninitialized("kiosk");
      throw null;
    }
  }

  /**
   * Does nothing while the installer overlay or the dashboard is visible, or while a dialog with
   * this tag is already showing, so the menu only opens over playback.
   */
  public final void showTechMenu() {
    if (this.installerOverlay != null) {
      if (this.installerOverlay.getVisibility() == View.VISIBLE) return;
    } else {
      Checks.throwUninitialized("installerOverlay");
      throw null;
    }

    if (this.modeDashboard != null) {
      if (this.modeDashboard.getVisibility() == View.VISIBLE) return;
    } else {
      Checks.throwUninitialized("modeDashboard");
      throw null;
    }

    if (this.getSupportFragmentManager().findFragmentByTag("channel_menu_dialog") != null) return;
    new TechInfoDialogFragment().show(this.getSupportFragmentManager(), "channel_menu_dialog");
  }

  /**
   * Maps the stored image format to a PlayerView resize mode: "LLENAR" gives 3, "ZOOM" gives 4 and
   * any other value gives 0.
   */
  public final void applyResizeMode() {
    String screenMode;
    if (this.techSettings != null) {
      screenMode = this.techSettings.getImageFormat();
    } else {
      Checks.throwUninitialized("techSettings");
      throw null;
    }

    // Example: the format changes from "ZOOM" to "LLENAR", so it differs from the cache, the cache
    // is updated and mode 3 is applied; a second call with "LLENAR" skips setResizeMode.
    if (!Checks.areEqual(screenMode, lastResizeMode)) {
      lastResizeMode = screenMode;
      int mode = 0;
      if (screenMode.equals("LLENAR")) mode = 3;
      else if (screenMode.equals("ZOOM")) mode = 4;
      if (this.playerView != null) {
        this.playerView.setResizeMode(mode);
      } else {
        Checks.throwUninitialized("playerView");
        throw null;
      }
    }
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PanelApiClient panelApi = PanelApiClient.INSTANCE;
    // The shared panel client gets the application context before any view or controller is built.
    PanelApiClient.appContext = this.getApplicationContext();
    setContentView(R.layout.activity_main);

    this.kioskManager = new KioskController(this);
    this.techSettings = new TechSettings(this);
    this.installerWindow = new DeviceIdentity(this, 1);

    this.playerView = this.findViewById(R.id.player_view);
    this.statusOverlay = this.findViewById(R.id.status_overlay);
    this.statusText = this.findViewById(R.id.status_text);
    this.installerOverlay = this.findViewById(R.id.installer_overlay);
    this.installerText = this.findViewById(R.id.installer_text);
    this.modeDashboard = this.findViewById(R.id.mode_dashboard);
    this.radioFace = this.findViewById(R.id.radio_face);
    this.usbFace = this.findViewById(R.id.usb_face);
    this.radioFaceName = this.findViewById(R.id.radio_name);
    this.radioFaceState = this.findViewById(R.id.radio_state);
    this.usbState = this.findViewById(R.id.usb_state);
    this.usbNowPlaying = this.findViewById(R.id.usb_now_playing);
    this.usbCounter = this.findViewById(R.id.usb_counter);
    this.usbList = this.findViewById(R.id.usb_list);
    this.usbScroll = this.findViewById(R.id.usb_scroll);

    // Must run after the playerView lookup above, because it calls setResizeMode on that view.
    applyResizeMode();

    ((Button) this.findViewById(R.id.inst_start_button)).setOnClickListener(new MainClickListener(this, 1));
    ((Button) this.findViewById(R.id.inst_url_button)).setOnClickListener(new MainClickListener(this, 6));
    ((Button) this.findViewById(R.id.inst_network_button)).setOnClickListener(new MainClickListener(this, 7));
    ((Button) this.findViewById(R.id.inst_overlay_button)).setOnClickListener(new MainClickListener(this, 8));
    
    ((LinearLayout) this.findViewById(R.id.dash_play_button)).setOnClickListener(new MainClickListener(this, 5));
    ((LinearLayout) this.findViewById(R.id.dash_settings_button)).setOnClickListener(new MainClickListener(this, 0));

    Window win = this.getWindow();
    // Keeps the screen on, turns it on, shows over the lock screen and runs full screen, so the
    // player stays visible without user interaction.
    win.addFlags(0x400000 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      CompatHelper.enableCutoutMode(win.getAttributes());
    }

    hideSystemUi();

    // On Android 13 and later the notification permission is requested at most once. The
    // "notif_asked" flag is saved before the request, so a denial is never asked again; a status
    // other than 0 means not granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      String perm = "android.permission.POST_NOTIFICATIONS";
      int status = ContextCompat.checkSelfPermission(this, perm);
          
      if (status != 0) {
        SharedPreferences asked = getSharedPreferences("oxiplayfull_boot", MODE_PRIVATE);
        if (!asked.getBoolean("notif_asked", false)) {
          asked.edit().putBoolean("notif_asked", true).apply();
          try {
            this.requestPermissions(new String[]{perm}, 100);
          } catch (Exception e) { }
        }
      }
    }
    
    // First status push runs 5 seconds after creation.
    mainHandler.postDelayed(statusPushTask, 5000);

    if (this.kioskManager != null) {
      // Device-owner setup: allows this package in lock task, makes this activity the persistent
      // HOME handler and writes a global setting. Each step has its own try, so one failure does
      // not skip the rest.
      if (this.kioskManager.isDeviceOwner()) {
        Context ctx = (Context) this.kioskManager.context;
        ComponentName admin = (ComponentName) this.kioskManager.adminComponent;
        DevicePolicyManager dpm = (DevicePolicyManager) this.kioskManager.policyManager;
        if (dpm != null) {
          try {
            dpm.setLockTaskPackages(admin, new String[]{ctx.getPackageName()});
          } catch (Exception e) { }
        }
        
        try {
          IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
          filter.addCategory(Intent.CATEGORY_HOME);
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          if (dpm != null) {
            dpm.addPersistentPreferredActivity(admin, filter, new ComponentName(ctx, MainActivity.class));
          }
        } catch (Exception e) { }

        if (dpm != null) {
          try {
            dpm.setGlobalSetting(admin, "stay_on_while_plugged_in", String.valueOf(7));
          } catch (Exception e) { }
        }
      }
    } else {
      Checks.throwUninitialized("kiosk");
      throw null;
    }

    // Runs whether or not the app is device owner.
    this.kioskManager.startKiosk();
    
    this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      // The kiosk screen swallows back: there is nothing behind it to return to.
      @Override public void handleOnBackPressed() { }
    });
    
    // Installer mode returns early, so neither the dashboard, playback nor the home hint starts in
    // that case.
    if (this.installerWindow != null) {
      if (this.installerWindow.isInstallerMode()) {
        showInstallerOverlay();
        return;
      }
    } else {
      Checks.throwUninitialized("installerWindow");
      throw null;
    }

    if (this.techSettings != null) {
      if (this.techSettings.getSetupMode() == StreamMode.NONE) {
        // Unlike showDashboard alone, this startup path also starts and binds the service, so it
        // runs behind the dashboard.
        showDashboard();
        boolean running = PlaybackService.running;
        ServiceStarter.start(this);
        if (!isBound) bindService(new Intent(this, PlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        startPlayback();
        // The home-launcher hint is only scheduled on the playback path.
        showHomeHintIfNeeded();
      }
    } else {
      Checks.throwUninitialized("techSettings");
      throw null;
    }
  }

  @Override public final void onDestroy() {
    // Detaches the player and this activity's listener only while bound with a known service, so
    // the service no longer calls back into a destroyed activity.
    if (isBound && playbackService != null) {
      playbackService.playerAttacher = null;
    }

    if (isBound && playbackService != null) {
      playbackService.listeners.remove(serviceListener);
    }

    if (isBound) {
      // unbindService is wrapped because it can throw; isBound is reset either way.
      try { unbindService(serviceConnection); } catch (Exception e) { }
      isBound = false;
    }
    
    // Drops every task still queued on mainHandler, including the delayed status push and hint,
    // before the activity goes away.
    mainHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override public final void onResume() {
    super.onResume();
    hideSystemUi();

    if (this.installerWindow != null) {
      // If installer mode has ended while the overlay is still shown, exitInstallerMode routes to
      // the dashboard or playback; the lock is then applied again, even if exitInstallerMode
      // already did so.
      if (!this.installerWindow.isInstallerMode()) {
        if (this.installerOverlay == null) {
          Checks.throwUninitialized("installerOverlay");
          throw null;
        }
        if (this.installerOverlay.getVisibility() == View.VISIBLE) {
          exitInstallerMode();
        }

        if (this.kioskManager != null) {
          this.kioskManager.applyLockMode(this);
        } else {
          Checks.throwUninitialized("kiosk");
          throw null;
        }
      }
    } else {
      Checks.throwUninitialized("installerWindow");
      throw null;
    }
  }

  @Override public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Only gaining focus matters: bars are hidden again, and the kiosk lock is reapplied unless
    // installer mode is active.
    if (hasFocus) {
      hideSystemUi();

      if (this.installerWindow != null) {
        if (!this.installerWindow.isInstallerMode()) {
          if (this.kioskManager != null) {
            this.kioskManager.applyLockMode(this);
          } else {
            Checks.throwUninitialized("kiosk");
            throw null;
          }
        }
      } else {
        Checks.throwUninitialized("installerWindow");
        throw null;
      }
    }
  }

  @Override public final boolean dispatchKeyEvent(KeyEvent event) {
    Checks.checkNotNull(event, "event");
    // Only the first ACTION_DOWN is handled (repeat count 0), so holding Menu, Settings or Escape
    // opens the menu once. Those presses are consumed; all other events, including their key-up
    // events, go to the default dispatch.
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SETTINGS:
        case KeyEvent.KEYCODE_ESCAPE:
          showTechMenu();
          return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  static {
    // Layout flags keep content drawn under the bars; the hide and sticky immersive flags then
    // hide status and navigation bars, which return only briefly after a swipe.
    int base = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
               View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
               View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
               View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    NAV_FLAGS = base | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
  }
}
