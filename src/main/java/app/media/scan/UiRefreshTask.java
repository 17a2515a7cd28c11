/*
 * Runs one of three jobs picked by mode. Modes 0 and 1 act on a PlayerController: mode 0 applies a
 * StreamRequest payload and rebuilds the player only when needed, and mode 1 recreates the player
 * for the String reason in payload. Any other mode, which the MainActivity constructor always sets
 * as 2, redraws the main screen from a PlayerSnapshot. It checks in turn the installer overlay and
 * the mode dashboard, then the USB backup face, the status overlay or the radio face. flag means
 * force in mode 0, wasFrozen in mode 1 and a network flag in the screen mode. Each view field of
 * the activity is null-checked before use, and a missing one ends in an exception.
 */
package app.media.scan;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.config.StreamMode;
import app.config.TechSettings;
import app.tasks.ActivityRunnable;

import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

public final class UiRefreshTask implements Runnable {
    public final int mode;
    /**
     * PlayerController in modes 0 and 1, MainActivity in the screen mode; run casts it without
     * checking.
     */
    public final Object target;
    /**
     * StreamRequest in mode 0, a log reason String in mode 1, a PlayerSnapshot in the screen mode.
     */
    public final Object payload;
    public final boolean flag;

    /**
     * Used for the screen refresh; networkUp becomes flag, and false selects a dedicated text on
     * both the status and radio paths.
     */
    public UiRefreshTask(MainActivity mainActivity, PlayerSnapshot snapshot, boolean networkUp, String streamUrl) {
        this.mode = 2;
        this.target = mainActivity;
        this.payload = snapshot;
        this.flag = networkUp;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PlayerController controller = (PlayerController) this.target;
                StreamRequest currentRequest = controller.request;
                boolean force = this.flag;
                StreamRequest request = (StreamRequest) this.payload;
                // Without force, the request is skipped when R2.g.a reports the keys as matching
                // and either usbBackupActive is set or playback is already playing or buffering. A
                // different key, or force, always proceeds.
                if ((force || controller.usbBackupActive || !R2.g.a(currentRequest == null ? null : currentRequest.toKey(), request.toKey()) || !controller.isPlayingOrBuffering()) && (force || !controller.usbBackupActive || !R2.g.a(currentRequest == null ? null : currentRequest.toKey(), request.toKey()))) {
                    // Every call that passes the check leaves USB backup and zeroes
                    // nextRecreateTime before the old and new request are compared.
                    controller.exitUsbBackup();
                    controller.nextRecreateTime = 0L;
                    // The three change flags stay false when there was no earlier request, so then
                    // only a missing player forces a rebuild. Example: the same protocol and mode
                    // with a new url sets urlChanged and rebuilds, while a forced replay of
                    // identical fields on an existing player skips the rebuild and only calls
                    // playStream.
                    boolean modeChanged = false;
                    boolean protocolChanged = false;
                    if (currentRequest != null && !R2.g.a(currentRequest.protocol, request.protocol)) {
                        protocolChanged = true;
                    }
                    if (currentRequest != null) {
                        String requestedMode = request.mode;
                        modeChanged = !R2.g.a(currentRequest.mode, requestedMode);
                    }
                    boolean urlChanged;
                    if (currentRequest != null) {
                        String requestedUrl = request.url;
                        urlChanged = !R2.g.a(currentRequest.url, requestedUrl);
                    } else {
                        urlChanged = false;
                    }
                    // The new request is stored before pending retries are cancelled and the error
                    // and seek counters are zeroed, so the stream starts with fresh counters.
                    controller.request = request;
                    controller.cancelPendingRetry();
                    controller.errorCount = 0;
                    controller.seekCount = 0;
                    if (controller.player == null || protocolChanged || modeChanged || urlChanged) {
                        controller.rebuildPlayer();
                    }
                    // playStream runs on both paths, with or without a rebuild.
                    controller.playStream("play_request");
                    return;
                }
                return;
            }
            case 1: {
                PlayerController controller = (PlayerController) this.target;
                StreamRequest currentRequest = controller.request;
                boolean wasFrozen = this.flag;
                String reason = (String) this.payload;
                // Does nothing without a request or in USB backup.
                if (currentRequest == null || controller.usbBackupActive) {
                    return;
                }
                // A freeze logs a warning and adds one to retryCount, while any other reason only
                // logs at info level; both then cancel the pending retry and recreate the player.
                if (wasFrozen) {
                    controller.service.logEvent("warn", "VIDEO_FROZEN", reason);
                    controller.retryCount++;
                } else {
                    controller.service.logEvent("info", "PLAYER_REBUILD", reason);
                }
                controller.cancelPendingRetry();
                controller.recreatePlayer();
                return;
            }
            default: {

                // applyResizeMode runs on every refresh, before any early return.
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.applyResizeMode();
                View installerOverlay = mainActivity.installerOverlay;
                if (installerOverlay == null) {
                    R2.g.g("installerOverlay");
                    throw null;
                }
                // While the installer overlay is visible, nothing else on the screen is changed.
                if (installerOverlay.getVisibility() == 0) {
                    return;
                }
                TechSettings techSettings = mainActivity.techSettings;
                if (techSettings == null) {
                    R2.g.g("techSettings");
                    throw null;
                }
                // With no setup mode, the dashboard is shown if hidden and the faces below are
                // left untouched.
                if (techSettings.getSetupMode() == StreamMode.NONE) {
                    View modeDashboard = mainActivity.modeDashboard;
                    if (modeDashboard == null) {
                        R2.g.g("modeDashboard");
                        throw null;
                    }
                    if (modeDashboard.getVisibility() != 0) {
                        mainActivity.showDashboard();
                        return;
                    }
                    return;
                }
                View modeDashboard = mainActivity.modeDashboard;
                if (modeDashboard == null) {
                    R2.g.g("modeDashboard");
                    throw null;
                }
                // Once a mode is set, a visible dashboard is hidden so that a face can be drawn.
                if (modeDashboard.getVisibility() == 0) {
                    View visibleDashboard = mainActivity.modeDashboard;
                    if (visibleDashboard == null) {
                        R2.g.g("modeDashboard");
                        throw null;
                    }
                    visibleDashboard.setVisibility(8);
                }
                View shownDashboard = mainActivity.modeDashboard;
                if (shownDashboard == null) {
                    R2.g.g("modeDashboard");
                    throw null;
                }
                if (shownDashboard.getVisibility() == 0) {
                    return;
                }
                PlayerSnapshot snapshot = (PlayerSnapshot) this.payload;
                // USB backup takes priority over the status and radio faces, hiding both before
                // filling the USB labels.
                if (snapshot.usbBackup) {
                    mainActivity.cancelPendingHide();
                    View statusOverlay = mainActivity.statusOverlay;
                    if (statusOverlay == null) {
                        R2.g.g("statusOverlay");
                        throw null;
                    }
                    statusOverlay.setVisibility(8);
                    View radioFace = mainActivity.radioFace;
                    if (radioFace == null) {
                        R2.g.g("radioFace");
                        throw null;
                    }
                    radioFace.setVisibility(8);
                    TextView usbState = mainActivity.usbState;
                    if (usbState == null) {
                        R2.g.g("usbState");
                        throw null;
                    }
                    usbState.setText(mainActivity.getString(2131820807));
                    TextView usbNowPlaying = mainActivity.usbNowPlaying;
                    if (usbNowPlaying == null) {
                        R2.g.g("usbNowPlaying");
                        throw null;
                    }
                    String title = snapshot.usbTrackTitle;
                    // When the title is blank, a fallback string replaces it.
                    if (StringsKt.isBlank(title)) {
                        title = mainActivity.getString(2131820806);
                        R2.g.d(title, "getString(...)");
                    }
                    usbNowPlaying.setText(title);
                    // usbTrackIndex is zero-based and the counter shows it plus one with the
                    // total, so index 2 of 5 passes 3 and 5; a count of 0 or less hides the
                    // counter.
                    int index = snapshot.usbTrackIndex;
                    int count = snapshot.usbTrackCount;
                    if (count > 0) {
                        TextView usbCounter = mainActivity.usbCounter;
                        if (usbCounter == null) {
                            R2.g.g("usbCounter");
                            throw null;
                        }
                        usbCounter.setText(mainActivity.getString(2131820811, Integer.valueOf(index + 1), Integer.valueOf(count)));
                        View counterView = mainActivity.usbCounter;
                        if (counterView == null) {
                            R2.g.g("usbCounter");
                            throw null;
                        }
                        counterView.setVisibility(0);
                    } else {
                        View counterView = mainActivity.usbCounter;
                        if (counterView == null) {
                            R2.g.g("usbCounter");
                            throw null;
                        }
                        counterView.setVisibility(8);
                    }
                    PlaybackService service = mainActivity.playbackService;
                    // An empty list is used when there is no service or no track list.
                    List list = Collections.emptyList();
                    List engineTracks;
                    if (service != null && (engineTracks = service.getEngine().usbTrackTitles) != null) {
                        list = engineTracks;
                    }
                    // selectedFace holds the row count last drawn, or -1 after leaving the USB
                    // face, so rows are rebuilt only when the title count changes; pendingFace is
                    // reset to -1 so the highlight below is applied to the fresh rows.
                    if (mainActivity.selectedFace != list.size()) {
                        ViewGroup usbList = mainActivity.usbList;
                        if (usbList == null) {
                            R2.g.g("usbList");
                            throw null;
                        }
                        usbList.removeAllViews();
                        // dp values are scaled by display density and the int cast truncates, so
                        // density 2.0 gives 32 px side and 14 px top and bottom padding, and
                        // density 1.5 gives 24 and 10.
                        int horizontalPadding = (int) (16 * mainActivity.getResources().getDisplayMetrics().density);
                        int verticalPadding = (int) (7 * mainActivity.getResources().getDisplayMetrics().density);
                        for (Object entry : list) {
                            String trackName = (String) entry;
                            TextView trackView = new TextView(mainActivity);
                            trackView.setText(trackName);
                            trackView.setTextSize(16.0f);
                            trackView.setMaxLines(1);
                            trackView.setEllipsize(TextUtils.TruncateAt.END);
                            trackView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                            ViewGroup targetList = mainActivity.usbList;
                            if (targetList == null) {
                                R2.g.g("usbList");
                                throw null;
                            }
                            targetList.addView(trackView);
                        }
                        mainActivity.selectedFace = list.size();
                        mainActivity.pendingFace = -1;
                    }
                    // pendingFace holds the last highlighted index; rows are restyled only when
                    // the index changes and lies inside the current row count, so a negative or
                    // too large index keeps the old highlight and leaves pendingFace alone.
                    if (index != mainActivity.pendingFace && index >= 0) {
                        ViewGroup usbList = mainActivity.usbList;
                        if (usbList == null) {
                            R2.g.g("usbList");
                            throw null;
                        }
                        if (index < usbList.getChildCount()) {
                            ViewGroup rows = mainActivity.usbList;
                            if (rows == null) {
                                R2.g.g("usbList");
                                throw null;
                            }
                            int childCount = rows.getChildCount();
                            for (int position = 0; position < childCount; position++) {
                                ViewGroup currentRows = mainActivity.usbList;
                                if (currentRows == null) {
                                    R2.g.g("usbList");
                                    throw null;
                                }
                                View childAt = currentRows.getChildAt(position);
                                TextView rowView = childAt instanceof TextView ? (TextView) childAt : null;
                                if (rowView != null) {
                                    // Titles come from the current list and fall back to empty
                                    // when there are more rows than titles.
                                    String rowTitle = (String) (position >= 0 && position < list.size() ? list.get(position) : "");
                                    // The playing row gets a ▶ prefix, its own color and typeface
                                    // style 1; every other row gets plain text, another color and
                                    // style 0, so moving the index clears the previous highlight.
                                    if (position == index) {
                                        rowView.setText("\u25b6  " + rowTitle);
                                        rowView.setTextColor(ContextCompat.getColor(mainActivity, 2131100411));
                                        rowView.setTypeface(null, 1);
                                    } else {
                                        rowView.setText(rowTitle);
                                        rowView.setTextColor(ContextCompat.getColor(mainActivity, 2131100415));
                                        rowView.setTypeface(null, 0);
                                    }
                                }
                            }
                            ViewGroup scrollRows = mainActivity.usbList;
                            if (scrollRows == null) {
                                R2.g.g("usbList");
                                throw null;
                            }
                            View selectedRow = scrollRows.getChildAt(index);
                            if (selectedRow != null) {
                                View usbScroll = mainActivity.usbScroll;
                                if (usbScroll == null) {
                                    R2.g.g("usbScroll");
                                    throw null;
                                }
                                // The scroll to the selected row is posted on usbScroll through
                                // ActivityRunnable mode 10 rather than done inline, so it runs
                                // later from the UI thread's queue.
                                ActivityRunnable scrollTask = new ActivityRunnable(mainActivity, 10, selectedRow);
                                usbScroll.post(scrollTask);
                            }
                            mainActivity.pendingFace = index;
                        }
                    }
                    View usbFace = mainActivity.usbFace;
                    if (usbFace == null) {
                        R2.g.g("usbFace");
                        throw null;
                    }
                    usbFace.setVisibility(0);
                    return;
                }
                // Leaving the USB face sets selectedFace to -1, which never equals a list size, so
                // the rows are rebuilt the next time USB backup is shown.
                View usbFace = mainActivity.usbFace;
                if (usbFace == null) {
                    R2.g.g("usbFace");
                    throw null;
                }
                usbFace.setVisibility(8);
                mainActivity.selectedFace = -1;
                // The radio face is shown only in radio mode with a state other than UNAVAILABLE;
                // every other mode, and radio mode when UNAVAILABLE, takes the status overlay path
                // here.
                if (!"radio".equals(snapshot.mode) || snapshot.state == PlayerState.UNAVAILABLE) {
                    View radioFace = mainActivity.radioFace;
                    if (radioFace == null) {
                        R2.g.g("radioFace");
                        throw null;
                    }
                    radioFace.setVisibility(8);
                    PlayerState state = snapshot.state;
                    // UNAVAILABLE shows its text at once and a playing stream hides the overlay,
                    // both after cancelling any pending hide.
                    if (state == PlayerState.UNAVAILABLE) {
                        mainActivity.cancelPendingHide();
                        TextView statusText = mainActivity.statusText;
                        if (statusText == null) {
                            R2.g.g("statusText");
                            throw null;
                        }
                        statusText.setText(mainActivity.getString(2131820775));
                        View statusOverlay = mainActivity.statusOverlay;
                        if (statusOverlay == null) {
                            R2.g.g("statusOverlay");
                            throw null;
                        }
                        statusOverlay.setVisibility(0);
                        return;
                    }
                    if (snapshot.playing) {
                        mainActivity.cancelPendingHide();
                        View statusOverlay = mainActivity.statusOverlay;
                        if (statusOverlay == null) {
                            R2.g.g("statusOverlay");
                            throw null;
                        }
                        statusOverlay.setVisibility(8);
                        return;
                    }
                    // Otherwise the text is picked with flag false first, then RECOVERING, then
                    // IDLE, then a general text. It is not set on a view here but passed to an
                    // ActivityRunnable with mode 9, posted on mainHandler 2500 ms later and kept
                    // in pendingHideTask; cancelPendingHide runs just before the new one is
                    // stored.
                    String string;
                    if (!this.flag) {
                        string = mainActivity.getString(2131820773);
                    } else if (state == PlayerState.RECOVERING) {
                        string = mainActivity.getString(2131820774);
                    } else if (state == PlayerState.IDLE) {
                        string = mainActivity.getString(2131820776);
                    } else {
                        string = mainActivity.getString(2131820772);
                    }
                    R2.g.b(string);
                    mainActivity.cancelPendingHide();
                    ActivityRunnable hideTask = new ActivityRunnable(mainActivity, 9, string);
                    mainActivity.mainHandler.postDelayed(hideTask, 2500L);
                    mainActivity.pendingHideTask = hideTask;
                    return;
                }
                mainActivity.cancelPendingHide();
                View statusOverlay = mainActivity.statusOverlay;
                if (statusOverlay == null) {
                    R2.g.g("statusOverlay");
                    throw null;
                }
                statusOverlay.setVisibility(8);
                TextView radioFaceName = mainActivity.radioFaceName;
                if (radioFaceName == null) {
                    R2.g.g("radioFaceName");
                    throw null;
                }
                // The station label is the host of snapshot.url, upper-cased with Locale.ROOT so
                // the result does not depend on the device language; host radio1 becomes RADIO1. A
                // blank url, a url with no host, or an exception while parsing falls back to one
                // fixed text.
                String stationName = snapshot.url;
                if (StringsKt.isBlank(stationName)) {
                    stationName = mainActivity.getString(2131820786);
                    R2.g.d(stationName, "getString(...)");
                } else {
                    try {
                        String host = Uri.parse(stationName).getHost();
                        if (host == null || StringsKt.isBlank(host)) {
                            stationName = mainActivity.getString(2131820786);
                        } else {
                            Locale locale = Locale.ROOT;
                            stationName = host.toUpperCase(locale);
                            R2.g.d(stationName, "toUpperCase(...)");
                        }
                        R2.g.b(stationName);
                    } catch (Exception e) {
                        stationName = mainActivity.getString(2131820786);
                        R2.g.b(stationName);
                    }
                }
                radioFaceName.setText(stationName);
                TextView radioFaceState = mainActivity.radioFaceState;
                if (radioFaceState == null) {
                    R2.g.g("radioFaceState");
                    throw null;
                }
                // This priority differs from the status path: playing wins over RECOVERING and
                // both win over the flag-false text, so a playing station never shows that text.
                PlayerState playerState = snapshot.state;
                String stateText;
                if (snapshot.playing) {
                    stateText = mainActivity.getString(2131820788);
                } else if (playerState == PlayerState.RECOVERING) {
                    stateText = mainActivity.getString(2131820789);
                } else if (!this.flag) {
                    stateText = mainActivity.getString(2131820773);
                } else {
                    stateText = mainActivity.getString(2131820787);
                }
                radioFaceState.setText(stateText);
                // The radio face is made visible last, after its labels are filled.
                View radioFace = mainActivity.radioFace;
                if (radioFace != null) {
                    radioFace.setVisibility(0);
                    return;
                } else {
                    R2.g.g("radioFace");
                    throw null;
                }
            }
        }
    }

    /**
     * Used for modes 0 and 1; run casts payload to StreamRequest in mode 0 and to String in mode
     * 1, so other payload types fail there.
     */
    public UiRefreshTask(PlayerController controller, boolean flag, Object payload, int mode) {
        this.mode = mode;
        this.target = controller;
        this.flag = flag;
        this.payload = payload;
    }
}
