package app.compat;

import analytics.EventCollector;
import analytics.EventStamp;
import analytics.FormatEvent;
import analytics.SurfaceCompat;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceView;
import android.window.SurfaceSyncGroup;

import panel.api.PanelApiClient;

import audio.SessionHolder;
import audio.SinkReleases;
import audio.Transactions;

import check.FileIO;

import collect.ArrayItemList;
import collect.ItemList;
import collect.ListBuilder;

import collections.ArrayUtil;
import collections.CollectionUtil;
import collections.EmptyList;

import com.cytavia.oxiplayfull.api.model.ApiEnvelope;
import com.cytavia.oxiplayfull.api.model.UpdateVersionItem;
import com.cytavia.oxiplayfull.api.model.UpdateVersionsData;
import com.cytavia.oxiplayfull.service.PlaybackService;

import core.ErrorStep;

import device.DeviceInfo;

import factory.HlsConfig;

import holder.Player;

import http.HttpCall;
import http.HttpCallback;
import http.HttpResponse;

import install.AppUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import lang.Checks;
import lang.ValueRef;

import media.AppConstants;
import media.SinkListener;

import model.PlayerApi;
import model.SessionInfo;
import model.TrackFormat;
import model.TrackItem;

import player.EventLogger;
import player.ExoHolder;
import player.PlaybackSnapshot;
import player.ReuseEvaluation;
import player.SyncGroups;
import player.TracksListener;

import queue.PeriodData;
import queue.PeriodHolder;
import queue.PeriodRegistry;
import queue.PreparedTarget;
import queue.QueueConfig;
import queue.QueueController;
import queue.TaskSource;
import queue.UpdateListener;

import result.Outcome;

import source.PeriodId;

import sync.NoOpRunnable;
import sync.SyncCallback;

import tracking.PeriodQueueTracker;
import tracking.TaskRunnable;

import usb.BackupMode;
import usb.BackupStatus;
import usb.UsbBackup;
import usb.UsbScanner;

/** Runs one of several background or posted tasks, chosen by {@code kind}. */
public final class WorkRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public WorkRunnable(Object object, Object object2, Object object3, int n) {
        this.kind = n;
        this.first = object;
        this.second = object2;
        this.third = object3;
    }

    @Override
    public final void run() {
        try {
            Object best = null;
            switch (this.kind) {
                case 0: {
                    // Reinstalls the app together with its compiled profile.
                    Context context = (Context) this.first;
                    File apk = (File) this.second;
                    File dir = (File) this.third;
                    Thread.sleep(500L);
                    File profile = (File) AppUtil.prepareProfile(context, apk, new File(dir, "perfil")).first;
                    Object outcome;
                    try {
                        outcome = AppUtil.reinstall(context, apk, profile, true);
                    } catch (Throwable e) {
                        outcome = AppUtil.failure(e);
                    }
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
                        String deviceId = new DeviceInfo(context, 0).id();
                        String[] abis = Build.SUPPORTED_ABIS;
                        Checks.checkExpression(abis, "SUPPORTED_ABIS");
                        String abi = (String) ArrayUtil.firstOrNull(abis);
                        if (abi == null) {
                            abi = "armeabi-v7a";
                        }
                        int versionCode;
                        try {
                            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        } catch (Exception e) {
                            versionCode = 0;
                        }
                        handler.post(new UiStep(listener, 0));
                        ApiEnvelope envelope = (ApiEnvelope) PanelApiClient.Companion.service(context).updateVersions(deviceId, abi, versionCode).execute().body;
                        Iterable versions;
                        UpdateVersionsData data;
                        if (envelope != null && (data = (UpdateVersionsData) envelope.getData()) != null) {
                            versions = data.getVersions();
                        } else {
                            versions = null;
                        }
                        Iterable iterable = versions == null ? EmptyList.INSTANCE : versions;
                        ArrayList candidates = new ArrayList<>();
                        for (Object entry : iterable) {
                            UpdateVersionItem candidate = (UpdateVersionItem) entry;
                            if (Checks.areEqual(candidate.getRelation(), "newer") && Checks.areEqual(candidate.isActive(), Boolean.TRUE)) {
                                String apkUrl = candidate.getApkUrl();
                                if (apkUrl != null && apkUrl.length() != 0) {
                                    candidates.add(entry);
                                }
                            }
                        }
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
                        if (item == null) {
                            Updater.report(context, deviceId, "up_to_date", null, versionCode, null);
                            handler.post(new UiStep(listener, 1));
                        } else {
                            handler.post(new ItemStep(listener, item, 0));
                            Updater.report(context, deviceId, "downloading", item, versionCode, null);
                            File file = Updater.download(context, item, new ProgressRelay(handler, 0, listener));
                            Updater.report(context, deviceId, "installing", item, versionCode, null);
                            Updater.install(context, file);
                            handler.post(new ItemStep(listener, item, 1));
                        }
                    } catch (Exception e) {
                        try {
                            Checks.checkNotNull(context);
                            Updater.report(context, new DeviceInfo(context, 0).id(), "failed", null, 0, e.getClass().getSimpleName());
                        } catch (Exception ignored) {
                        }
                        handler.post(new ErrorStep(listener, 1, e));
                    }
                    return;
                }
                case 2: {
                    ValuePair pair = (ValuePair) this.first;
                    String name = AppConstants.NAME;
                    PlaybackSnapshot player = ((ExoHolder) pair.second).player;
                    TrackFormat format = player.videoFormat = (TrackFormat) this.second;
                    EventCollector collector = player.collector;
                    EventStamp stamp = collector.currentEventTime();
                    ReuseEvaluation evaluation = (ReuseEvaluation) this.third;
                    collector.send(stamp, 1017, new FormatEvent(stamp, format, evaluation, 0));
                    return;
                }
                case 3: {
                    androidx.emoji2.text.l_2 loader = (androidx.emoji2.text.l_2) this.first;
                    androidx.activity.w_2 callback = (androidx.activity.w_2) this.second;
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) this.third;
                    loader.getClass();
                    try {
                        androidx.emoji2.text.g config = androidx.activity.w_2.o(loader.i);
                        if (config == null) {
                            throw new RuntimeException("EmojiCompat font provider not available on this device.");
                        }
                        androidx.emoji2.text.q_2 metadataLoader = (androidx.emoji2.text.q_2) (androidx.emoji2.text.i_2) config.b;
                        synchronized (metadataLoader.l) {
                            metadataLoader.n = executor;
                        }
                        ((androidx.emoji2.text.i_2) config.b).a(new androidx.emoji2.text.k_2(callback, executor));
                    } catch (Throwable e) {
                        callback.F(e);
                        executor.shutdown();
                    }
                    return;
                }
                case 4: {
                    TracksListener listener = (TracksListener) this.first;
                    ArrayItemList periods = ((ListBuilder) this.second).build();
                    EventCollector collector = listener.collector;
                    PlayerApi player = collector.player;
                    player.getClass();
                    PeriodQueueTracker tracker = collector.queueTracker;
                    tracker.queue = ItemList.copyOf(periods);
                    if (!periods.isEmpty()) {
                        tracker.playing = (PeriodId) periods.get(0);
                        PeriodId reading = (PeriodId) this.third;
                        reading.getClass();
                        tracker.reading = reading;
                    }
                    if ((PeriodId) tracker.current == null) {
                        tracker.current = PeriodQueueTracker.resolve(player, (ItemList) tracker.queue, (PeriodId) tracker.playing, (SessionInfo) tracker.period);
                    }
                    tracker.update(((PlaybackSnapshot) player).snapshot());
                    return;
                }
                case 5: {
                    EventLogger logger = (EventLogger) this.first;
                    String name = AppConstants.NAME;
                    PlaybackSnapshot player = ((ExoHolder) (SessionHolder) logger.owner).player;
                    EventCollector collector = player.collector;
                    EventStamp stamp = collector.currentEventTime();
                    TrackFormat format = (TrackFormat) this.second;
                    ReuseEvaluation evaluation = (ReuseEvaluation) this.third;
                    collector.send(stamp, 1009, new FormatEvent(stamp, format, evaluation, 1));
                    return;
                }
                case 6: {
                    AudioTrack track = (AudioTrack) this.first;
                    Handler handler = (Handler) this.second;
                    SinkListener listener = (SinkListener) this.third;
                    try {
                        track.flush();
                        track.release();
                    } finally {
                        if (handler.getLooper().getThread().isAlive()) {
                            handler.post(new TaskRunnable(25, listener));
                        }
                        // The shared release executor is shut down once no release is pending.
                        synchronized (SinkReleases.lock) {
                            if (--SinkReleases.pending == 0) {
                                ExecutorService executor = SinkReleases.executor;
                                executor.shutdown();
                                SinkReleases.executor = null;
                            }
                        }
                    }
                    return;
                }
                case 7: {
                    HttpCall call = (HttpCall) ((EventLogger) this.first).owner;
                    boolean canceled = call.transmitter.isCanceled();
                    HttpCallback callback = (HttpCallback) this.second;
                    if (canceled) {
                        callback.onFailure(call, new IOException("Canceled"));
                    } else {
                        callback.onResponse(call, (HttpResponse) this.third);
                    }
                    return;
                }
                case 8: {
                    HttpCall call = (HttpCall) ((EventLogger) this.first).owner;
                    ((HttpCallback) this.second).onFailure(call, (Throwable) this.third);
                    return;
                }
                case 9: {
                    Player holder = (Player) this.first;
                    holder.getClass();
                    AttachedSurfaceControl rootSurfaceControl = ((SurfaceView) this.second).getRootSurfaceControl();
                    if (rootSurfaceControl != null) {
                        SurfaceSyncGroup group = SyncGroups.create();
                        holder.value = group;
                        FileIO.check(group.add(rootSurfaceControl, new NoOpRunnable()));
                        ((SyncCallback) this.third).run();
                        SurfaceCompat.applyTransaction(rootSurfaceControl, Transactions.create());
                    }
                    return;
                }
                case 10: {
                    HlsConfig config = ((TaskSource) this.first).config;
                    String name = (String) this.second;
                    PreparedTarget target = (PreparedTarget) config.target;
                    target.name = name;
                    PeriodHolder holder = (PeriodHolder) this.third;
                    PeriodData data = holder.data();
                    QueueController controller = target.controller;
                    if (data != null) {
                        QueueConfig queueConfig = controller.config;
                        int index = holder.index();
                        PeriodRegistry registry = queueConfig.registry;
                        Integer key = index;
                        registry.entries.put(key, data);
                        controller.dirty = true;
                    }
                    controller.refresh();
                    return;
                }
                case 11: {
                    // Starts playing the tracks found on USB storage as a backup.
                    UsbBackup backup = (UsbBackup) this.first;
                    PlaybackService service = backup.service;
                    Object found = this.second;
                    service.logEvent("info", "USB_SCAN_RESULT", "found=" + ((List) found).size());
                    backup.scanning = false;
                    BackupMode mode = backup.mode;
                    if (mode != null && mode.enabled() && !backup.active) {
                        boolean empty = ((List) found).isEmpty();
                        String reason = (String) this.third;
                        PlaybackService owner = backup.service;
                        if (empty) {
                            backup.cooldownUntil = SystemClock.elapsedRealtime() + 30000;
                            owner.logEvent("warn", "USB_BACKUP_EMPTY", "no_local_audio_cooldown30s");
                            backup.fallback(reason, false);
                        } else {
                            backup.stop();
                            if (backup.player == null) {
                                backup.createPlayer();
                            }
                            PlaybackSnapshot player = backup.player;
                            if (player != null) {
                                try {
                                    backup.active = true;
                                    backup.failures = 0;
                                    int size = CollectionUtil.sizeOrDefault((Iterable) found);
                                    ArrayList titles = new ArrayList<>(size);
                                    Iterator iterator = ((Iterable) found).iterator();
                                    while (iterator.hasNext()) {
                                        CharSequence title = ((TrackItem) iterator.next()).metadata.title;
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
                                    backup.titles = titles;
                                    player.setMode(2);
                                    player.reset();
                                    ArrayList sources = new ArrayList<>();
                                    for (int index = 0; index < ((List) found).size(); index++) {
                                        TrackItem track = (TrackItem) ((List) found).get(index);
                                        sources.add(player.sourceFactory.create(track));
                                    }
                                    player.setItems(sources);
                                    player.prepare();
                                    player.setPlaying(true);
                                    backup.setStatus(BackupStatus.PLAYING);
                                    owner.logEvent("warn", "USB_BACKUP_ENTER", ((List) found).size() + "_tracks|" + reason);
                                    Handler handler = backup.handler;
                                    Object token = backup.token;
                                    handler.removeCallbacksAndMessages(token);
                                    AppUtil.postDelayed(handler, backup.watchdog, token, 20000L);
                                } catch (Exception e) {
                                    backup.active = false;
                                    owner.logEvent("error", "USB_BACKUP_FAILED", e.getClass().getSimpleName());
                                    backup.fallback(reason, false);
                                }
                            }
                        }
                    }
                    return;
                }
                case 12: {
                    // Scans USB storage for audio and hands the result back to the backup's handler.
                    Context context = (Context) this.first;
                    UsbBackup backup = (UsbBackup) this.second;
                    Object found;
                    try {
                        List audioTypes = UsbScanner.audioTypes;
                        Checks.checkNotNull(context);
                        found = UsbScanner.scan(context);
                    } catch (Exception e) {
                        backup.service.logEvent("error", "USB_SCAN_ERROR", e.getClass().getSimpleName());
                        found = EmptyList.INSTANCE;
                    }
                    Handler handler = backup.handler;
                    String reason = (String) this.third;
                    handler.post(new WorkRunnable(backup, found, reason, 11));
                    return;
                }
                default: {
                    ValueRef ref = (ValueRef) this.first;
                    PlaybackService service = (PlaybackService) this.second;
                    boolean active = PlaybackService.active;
                    try {
                        ref.value = service.currentState().snapshot();
                    } catch (Exception ignored) {
                    }
                    ((CountDownLatch) this.third).countDown();
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable unchanged, checked ones included. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
