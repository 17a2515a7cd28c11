/*
 * Small posted actions, selected by kind, over one target and one flag. Kind 0 finishes the HLS
 * loader's playlist state. Kind 1 logs whether a compiled profile exists and may reinstall with
 * one, once per version. Kind 2 pushes a changed option flag to playback listeners. Any other kind
 * forwards the flag to PlaybackService.dispatchState.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import audio.SessionHolder;

import check.FileIO;

import com.cytavia.oxiplayfull.service.PlaybackService;

import holder.Player;

import install.AppUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lang.Checks;

import app.watchdog.EventLog;

import media.AppConstants;

import player.EventLogger;
import player.ExoHolder;
import player.FlagMessage;
import player.PlaybackSnapshot;

import playlist.PlaylistState;

import profile.CompileResult;
import profile.ProfileStatus;

import result.Failure;
import result.Outcome;

import tasks.ValuePair;

import text.StringSearch;

/** Runs one of several small posted actions, chosen by {@code kind}. */
public final class ActionRunnable implements Runnable {
    /**
     * Chooses the branch in run. The LoaderListener constructor always sets 0.
     */
    public final int kind;
    public final Object target;
    public final boolean flag;

    /**
     * Builds a kind 0 action whose target is the listener. Only the listener and the flag are
     * kept.
     */
    public ActionRunnable(LoaderListener listener, IOException error, boolean flag) {
        this.kind = 0;
        this.target = listener;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Used as a boolean: 1 means compiled with a profile, and it is reset to 0 below when that
        // is not so.
        int profiled = 1;
        switch (this.kind) {
            case 0: {
                // The listener's owner must be an HlsManifestLoader, and its player's value must
                // already be a ready PlaylistState, which FileIO.check enforces.
                Player player = ((HlsManifestLoader) ((LoaderListener) this.target).owner).player;
                PlaylistState playlistState = (PlaylistState) player.value;
                FileIO.check(playlistState.ready);
                // Finishes the playlist only when flag is true and no error was recorded.
                if (this.flag && playlistState.error == null) {
                    playlistState.finish();
                }
                return;
            }
            case 1: {
                // Reports whether the app runs with a compiled profile and, once per version, tries a reinstall with it.
                Context context = (Context) this.target;
                Checks.checkNotNull(context);
                EventLog event = EventLog.Companion.get(context);
                Object outcome;
                try {
                    // Waits at most 20 s for the profile status. A timeout or other exception
                    // becomes a Failure and is treated as not compiled.
                    outcome = (CompileResult) ProfileStatus.future.get(20L, TimeUnit.SECONDS);
                } catch (Throwable e) {
                    outcome = AppUtil.failure(e);
                }
                CompileResult result = (CompileResult) (outcome instanceof Failure ? null : outcome);
                if (result == null || !result.compiled) {
                    profiled = 0;
                }
                // The log line shows the result code, or ? when no result arrived.
                event.add("evento", "compilación: " + (profiled != 0 ? "con perfil (rápida)"
                        : "sin compilar (resultado "
                        + String.valueOf(result != null ? (Object) Integer.valueOf(result.code) : "?") + ")"));
                SharedPreferences prefs = context.getSharedPreferences("oxiplayfull_optimizar", 0);
                Object packageInfo;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (Throwable e) {
                    packageInfo = AppUtil.failure(e);
                }
                Integer fallback = 0;
                // A failed package lookup gives version 0.
                int versionCode = ((Number) (packageInfo instanceof Failure ? fallback : packageInfo)).intValue();
                // The version is committed before any attempt, so each version code is tried at
                // most once, even when the attempt fails.
                if (profiled == 0 && prefs.getInt("intentada_codigo", 0) != versionCode) {
                    prefs.edit().putInt("intentada_codigo", versionCode).commit();
                    // The reinstall path needs API 31 or higher and flag true. Otherwise only a
                    // warning is logged, yet the version is still marked as tried.
                    if (Build.VERSION.SDK_INT < 31) {
                        event.add("aviso", "optimizar: en Android " + Build.VERSION.RELEASE + " pide confirmar; no se hace sola (con PC: adb install-multiple -r app.apk app.dm)");
                    } else if (!this.flag) {
                        event.add("aviso", "optimizar: no se hace sola porque después no volvería sola al canal (falta el permiso «Mostrar sobre otras apps»)");
                    } else {
                        File file = new File(context.getApplicationInfo().sourceDir);
                        ValuePair prepared = AppUtil.prepareProfile(context, file, new File(context.getCacheDir(), "optimizar"));
                        File file3 = (File) prepared.first;
                        String label = (String) prepared.second;
                        // A null file from prepareProfile means no profile is available, and its
                        // label explains why in the warning.
                        if (file3 == null) {
                            event.add("aviso", "optimizar: " + label);
                        } else {
                            event.add("evento", "optimizar: se reinstala sola una vez con su perfil (" + label + "); el canal se corta unos 20 s");
                            Object reinstalled;
                            try {
                                // Reinstalls from the installed APK path with the prepared
                                // profile. A failure's message is cut to 80 characters in the log.
                                reinstalled = AppUtil.reinstall(context, file, file3, false);
                            } catch (Throwable e) {
                                reinstalled = AppUtil.failure(e);
                            }
                            Throwable throwable = Outcome.errorOf(reinstalled);
                            if (throwable != null) {
                                String simpleName = throwable.getClass().getSimpleName();
                                String message = throwable.getMessage();
                                event.add("aviso", "optimizar: no se pudo (" + simpleName + ": " + StringSearch.truncate(message == null ? "" : message, 80) + ")");
                            }
                        }
                    }
                }
                return;
            }
            case 2: {
                EventLogger logger = (EventLogger) this.target;
                String name = AppConstants.NAME;
                PlaybackSnapshot playbackSnapshot = ((ExoHolder) (SessionHolder) logger.owner).player;
                boolean bl = playbackSnapshot.optionEnabled;
                boolean enabled = this.flag;
                // The flag is stored and event 23 is sent only on a change, so repeating the same
                // value sends nothing.
                if (bl != enabled) {
                    playbackSnapshot.optionEnabled = enabled;
                    FlagMessage flagMessage = new FlagMessage(1, enabled);
                    playbackSnapshot.listeners.send(23, flagMessage);
                }
                return;
            }
            default: {
                boolean active = PlaybackService.active;
                ((PlaybackService) this.target).dispatchState(this.flag);
                return;
            }
        }
    }

    /**
     * General constructor. The target and flag must match what the chosen kind casts and reads.
     */
    public ActionRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }
}
