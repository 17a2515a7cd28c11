/*
 * Runnable whose three untyped slots are cast differently for each kind. Kind 0 prepares a profile
 * and reinstalls. Kind 1 asks the panel API for versions and installs the best newer one. Kind 12
 * scans USB storage for audio and posts kind 11 back to the player controller's handler, and kind
 * 11 then switches playback to those tracks. Any other kind reads an engine snapshot into a
 * ValueRef and releases a CountDownLatch. Kinds 12 and 11 work as a pair: the scan result travels
 * in the second slot and the reason in the third.
 */
package app.compat;


import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import panel.api.PanelApiClient;




import collections.ArrayUtil;
import collections.CollectionUtil;
import collections.EmptyList;

import com.cytavia.oxiplayfull.api.model.ApiEnvelope;
import com.cytavia.oxiplayfull.api.model.UpdateVersionItem;
import com.cytavia.oxiplayfull.api.model.UpdateVersionsData;
import com.cytavia.oxiplayfull.service.PlaybackService;

import core.ErrorStep;

import app.config.DeviceIdentity;




import install.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import lang.Checks;
import lang.ValueRef;


import androidx.media3.common.MediaItem;

import androidx.media3.exoplayer.ExoPlayer;

import queue.UpdateListener;

import result.Outcome;




import app.media.scan.StreamRequest;
import app.media.scan.PlayerState;
import app.media.scan.PlayerController;
import app.media.scan.MediaScanner;

/** Runs one of several background or posted tasks, chosen by {@code kind}. */
public final class WorkRunnable implements Runnable {
    /**
     * Selects the switch branch in run. Kinds 0, 1, 11 and 12 have their own meaning, and every
     * other value falls to the snapshot branch.
     */
    public final int kind;
    /**
     * The slots hold different types for each kind, for example Context, File, File for kind 0 and
     * PlayerController, found list, reason for kind 11. A mismatch fails with ClassCastException
     * inside run.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Takes the three slots first and the kind last. Callers must pass objects in the order that
     * the chosen branch casts them.
     */
    public WorkRunnable(Object object, Object object2, Object object3, int n) {
        this.kind = n;
        this.first = object;
        this.second = object2;
        this.third = object3;
    }

    @Override
    public final void run() {
        // Every throwable, including checked ones such as the InterruptedException from sleep,
        // leaves run unchanged through rethrow.
        try {
            Object best = null;
            switch (this.kind) {
                case 0: {
                    // Reinstalls the app together with its compiled profile.
                    Context context = (Context) this.first;
                    File apk = (File) this.second;
                    File dir = (File) this.third;
                    // Waits half a second before preparing the profile. An interrupt here ends the
                    // task through the outer catch.
                    Thread.sleep(500L);
                    // Only the file part of the prepared pair is used, and the profile is placed
                    // in a subfolder of the given directory.
                    File profile = (File) AppUtil.prepareProfile(context, apk, new File(dir, "perfil")).first;
                    Object outcome;
                    try {
                        outcome = AppUtil.reinstall(context, apk, profile, true);
                    } catch (Throwable e) {
                        outcome = AppUtil.failure(e);
                    }
                    // A failed reinstall never escapes. Its exception's simple class name, after a
                    // prefix, becomes AppUtil.lastMessage. A success leaves that field untouched.
                    Throwable throwable = Outcome.errorOf(outcome);
                    if (throwable != null) {
                        String message = "No se pudo: ".concat(throwable.getClass().getSimpleName());
                        Checks.checkParameter(message, "texto");
                        AppUtil.lastMessage = message;
                    }
                    return;
                }
                case 1: {
                    // Looks for the newest active update and, if there is one, downloads and installs it.
                    Context context = (Context) this.first;
                    Handler handler = (Handler) this.second;
                    UpdateListener listener = (UpdateListener) this.third;
                    try {
                        Checks.checkNotNull(context);
                        String deviceId = new DeviceIdentity(context, 0).stableDeviceId();
                        String[] abis = Build.SUPPORTED_ABIS;
                        Checks.checkExpression(abis, "SUPPORTED_ABIS");
                        // The first supported ABI is sent. An empty array falls back to the
                        // literal below.
                        String abi = (String) ArrayUtil.firstOrNull(abis);
                        if (abi == null) {
                            abi = "armeabi-v7a";
                        }
                        int versionCode;
                        try {
                            // If the package lookup throws, the request and the reports use
                            // version code 0.
                            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        } catch (Exception e) {
                            versionCode = 0;
                        }
                        // Posts step 0 to the listener through the handler before the network
                        // call. Any exception from the call reaches the catch below.
                        handler.post(new UiStep(listener, 0));
                        ApiEnvelope envelope = (ApiEnvelope) PanelApiClient.INSTANCE.getApi(context).updateVersions(deviceId, abi, versionCode).execute().body();
                        Iterable versions;
                        UpdateVersionsData data;
                        // A missing body or missing data becomes an empty list, so a blank
                        // response reports up_to_date instead of failing.
                        if (envelope != null && (data = (UpdateVersionsData) envelope.getData()) != null) {
                            versions = data.getVersions();
                        } else {
                            versions = null;
                        }
                        Iterable iterable = versions == null ? EmptyList.INSTANCE : versions;
                        ArrayList candidates = new ArrayList<>();
                        for (Object entry : iterable) {
                            UpdateVersionItem candidate = (UpdateVersionItem) entry;
                            // A candidate must be marked newer, be active exactly TRUE (null
                            // fails), and have a non-empty APK URL.
                            if (Checks.areEqual(candidate.getRelation(), "newer") && Checks.areEqual(candidate.isActive(), Boolean.TRUE)) {
                                String apkUrl = candidate.getApkUrl();
                                if (apkUrl != null && apkUrl.length() != 0) {
                                    candidates.add(entry);
                                }
                            }
                        }
                        // Keeps the candidate with the highest version code, treating null as 0.
                        // The strict comparison keeps the earlier candidate on ties: for codes 5,
                        // null, 7, 7 the pick is the first 7. With no candidates, best stays null.
                        Iterator iterator = candidates.iterator();
                        if (iterator.hasNext()) {
                            best = iterator.next();
                            if (iterator.hasNext()) {
                                Integer bestCode = ((UpdateVersionItem) best).getVersionCode();
                                int highest = bestCode != null ? bestCode.intValue() : 0;
                                do {
                                    Object next = iterator.next();
                                    Integer code = ((UpdateVersionItem) next).getVersionCode();
                                    int value;
                                    if (code != null) {
                                        value = code;
                                    } else {
                                        value = 0;
                                    }
                                    if (highest < value) {
                                        best = next;
                                        highest = value;
                                    }
                                } while (iterator.hasNext());
                            }
                        }
                        UpdateVersionItem item = (UpdateVersionItem) best;
                        // No candidate means up_to_date is reported with the installed code and
                        // step 1 is posted. Otherwise installRelease receives the chosen item
                        // along with the handler and listener.
                        if (item == null) {
                            Updater.report(context, deviceId, "up_to_date", null, versionCode, null);
                            handler.post(new UiStep(listener, 1));
                        } else {
                            Updater.installRelease(context, deviceId, item, versionCode, handler, listener);
                        }
                    } catch (Exception e) {
                        // On any failure, a failed report carrying the exception's class name and
                        // version 0 is attempted. If the report itself throws, that is ignored, so
                        // the ErrorStep is still posted.
                        try {
                            Checks.checkNotNull(context);
                            Updater.report(context, new DeviceIdentity(context, 0).stableDeviceId(), "failed", null, 0, e.getClass().getSimpleName());
                        } catch (Exception ignored) {
                        }
                        handler.post(new ErrorStep(listener, 1, e));
                    }
                    return;
                }
                case 11: {
                    // Starts playing the tracks found on USB storage as a backup.
                    PlayerController backup = (PlayerController) this.first;
                    PlaybackService service = backup.service;
                    Object found = this.second;
                    // Runs on the controller's handler after kind 12. The count is logged and
                    // usbScanRunning is cleared for every result, even when nothing else happens.
                    service.logEvent("info", "USB_SCAN_RESULT", "found=" + ((List) found).size());
                    backup.usbScanRunning = false;
                    StreamRequest mode = backup.request;
                    // Acts only when the current request is radio and backup is not already
                    // active. Otherwise the scan result is dropped.
                    if (mode != null && mode.isRadio() && !backup.usbBackupActive) {
                        boolean empty = ((List) found).isEmpty();
                        String reason = (String) this.third;
                        PlaybackService owner = backup.service;
                        if (empty) {
                            // An empty scan sets a 30 s cooldown on the elapsed-realtime clock (a
                            // time of 100000 ms gives 130000) and schedules a retry that is not
                            // immediate.
                            backup.nextRecreateTime = SystemClock.elapsedRealtime() + 30000;
                            owner.logEvent("warn", "USB_BACKUP_EMPTY", "no_local_audio_cooldown30s");
                            backup.scheduleRetry(reason, false);
                        } else {
                            // Leaves any earlier backup state first, then builds a player if there
                            // is none. If the player is still null, nothing more happens.
                            backup.exitUsbBackup();
                            if (backup.player == null) {
                                backup.rebuildPlayer();
                            }
                            ExoPlayer player = backup.player;
                            if (player != null) {
                                try {
                                    // The active flag is set before the player calls, so the catch
                                    // can reset it if any of them throws.
                                    backup.usbBackupActive = true;
                                    backup.probeOkStreak = 0;
                                    // Titles keep the item order, and a missing title is stored as
                                    // an empty string, so the list always matches the item count.
                                    int size = CollectionUtil.sizeOrDefault((Iterable) found);
                                    ArrayList titles = new ArrayList<>(size);
                                    Iterator iterator = ((Iterable) found).iterator();
                                    while (iterator.hasNext()) {
                                        CharSequence title = ((MediaItem) iterator.next()).mediaMetadata.title;
                                        String text;
                                        if (title != null) {
                                            text = title.toString();
                                        } else {
                                            text = null;
                                        }
                                        if (text == null) {
                                            text = "";
                                        }
                                        titles.add(text);
                                    }
                                    backup.usbTrackTitles = titles;
                                    // Sets repeat mode 2, loads all found items, prepares and
                                    // starts playback, then marks the controller PLAYING.
                                    player.setRepeatMode(2);
                                    player.setMediaItems((List) found);
                                    player.prepare();
                                    player.setPlayWhenReady(true);
                                    backup.setState(PlayerState.PLAYING);
                                    owner.logEvent("warn", "USB_BACKUP_ENTER", ((List) found).size() + "_tracks|" + reason);
                                    Handler handler = backup.handler;
                                    Object token = backup.usbProbeToken;
                                    // Removing callbacks under the same token first leaves a
                                    // single pending usbProbeTask, which runs 20 s later.
                                    handler.removeCallbacksAndMessages(token);
                                    handler.postDelayed(backup.usbProbeTask, token, 20000L);
                                } catch (Exception e) {
                                    backup.usbBackupActive = false;
                                    owner.logEvent("error", "USB_BACKUP_FAILED", e.getClass().getSimpleName());
                                    backup.scheduleRetry(reason, false);
                                }
                            }
                        }
                    }
                    return;
                }
                case 12: {
                    // Scans USB storage for audio and hands the result back to the backup's handler.
                    Context context = (Context) this.first;
                    PlayerController backup = (PlayerController) this.second;
                    Object found;
                    try {
                        Checks.checkNotNull(context);
                        // A scan error is logged and replaced by an empty list, so kind 11 then
                        // takes its empty-result cooldown path.
                        found = MediaScanner.loadMediaItems(context);
                    } catch (Exception e) {
                        backup.service.logEvent("error", "USB_SCAN_ERROR", e.getClass().getSimpleName());
                        found = EmptyList.INSTANCE;
                    }
                    Handler handler = backup.handler;
                    String reason = (String) this.third;
                    // The result returns through the controller's handler as kind 11, carrying the
                    // same reason for its log and retry.
                    handler.post(new WorkRunnable(backup, found, reason, 11));
                    return;
                }
                default: {
                    // Fills the shared ValueRef with a snapshot of the service engine. A failed
                    // snapshot leaves the value as it was.
                    ValueRef ref = (ValueRef) this.first;
                    PlaybackService service = (PlaybackService) this.second;
                    boolean active = PlaybackService.active;
                    // The latch is counted down whether or not the snapshot succeeds, so a thread
                    // waiting on it is released either way.
                    try {
                        ref.value = service.getEngine().snapshot();
                    } catch (Exception ignored) {
                    }
                    ((CountDownLatch) this.third).countDown();
                    return;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally. This throw only satisfies the compiler.
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable unchanged, checked ones included. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op at run time, so a checked throwable passes out
        // without being wrapped.
        throw (T) thrown;
    }
}
