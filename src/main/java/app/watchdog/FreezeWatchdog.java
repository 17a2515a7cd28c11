/*
 * Each call to check compares the player's rendered-frame count with the last sample stored on the
 * watchdog. A changed player, missing counters or a zero-size video reset that baseline. When
 * frames stop while the channel should be playing video, check climbs a recovery ladder kept in
 * recovery. In it, count is the step reached, lastStepMs is when that step was taken, totalMs is
 * the extra wait before an app restart, and lastMs marks when frames came back. Every step is
 * posted to the player controller's handler. The first frame after a step logs how long the image
 * stayed frozen.
 */
package app.watchdog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import dispatch.IndexedRunnable;
import androidx.media3.exoplayer.DecoderCounters;
import app.host.OwnerRef;
import androidx.media3.common.VideoSize;
import app.media.scan.WatchdogTask;
import app.media.scan.PlayerController;
import app.media.scan.UiRefreshTask;
import restart.AppRestarts;
import text.StringUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Recuperación de congelados: vigila los cuadros presentados por el reproductor. Si no entran cuadros
 * nuevos con el canal sonando, escala la recuperación: vaciar el decodificador, reproductor nuevo y,
 * por último, reiniciar la app. Cuando vuelven a entrar cuadros anuncia cuánto duró la foto fija.
 */
public final class FreezeWatchdog {
  public final StateProvider playerSource;
  public final StateProvider isRadio;
  public final OwnerRef reporter;
  public final Handler mainHandler;

  public ExoPlayer player;
  /**
   * -1 means no baseline; it is set whenever the player or its counters are missing.
   */
  public int lastFrameCount;
  public long lastFrameMs;
  /**
   * Time of the last frame change or of video becoming absent; the logged freeze lengths are
   * measured from it.
   */
  public long frozenSinceMs;
  public final FrameStats recovery = new FrameStats();
  public final IndexedRunnable checkTask = new IndexedRunnable(15, this);

  public FreezeWatchdog(StateProvider playerSource, StateProvider isRadio, OwnerRef reporter) {
    this.playerSource = playerSource;
    this.isRadio = isRadio;
    this.reporter = reporter;
    mainHandler = new Handler(Looper.getMainLooper());
    // With count 0 and lastMs -1, nothing is reported until a recovery step has run.
    recovery.lastMs = -1L;
    lastFrameCount = -1;
  }

  /** Mide el congelado una vez; al volver a entrar un cuadro anuncia cuánto duró la foto fija. */
  public static final void check(FreezeWatchdog watchdog, long now) {
    ExoPlayer player = (ExoPlayer) watchdog.playerSource.invoke();
    DecoderCounters counters;
    if (player != null) {
      counters = player.getVideoDecoderCounters();
    } else {
      counters = null;
    }
    // Without a player or counters, the baseline is cleared, so the next sample only re-seeds it.
    if (player == null || counters == null) {
      watchdog.player = player;
      watchdog.lastFrameCount = -1;
      watchdog.lastFrameMs = now;
      return;
    }
    // Toma el cerrojo de los contadores antes de leerlos.
    synchronized (counters) {
    }
    int frames = counters.renderedOutputBufferCount;
    // A different player instance has its own count, so the first sample only records a baseline
    // instead of comparing counts across players.
    if (player != watchdog.player) {
      watchdog.player = player;
      watchdog.lastFrameCount = frames;
      watchdog.lastFrameMs = now;
      return;
    }
    ExoPlayer engine = player;
    VideoSize videoSize = engine.getVideoSize();
    if (videoSize.width <= 0 || videoSize.height <= 0) {
      // Sin imagen de video: se reinicia la medición.
      watchdog.lastFrameCount = frames;
      watchdog.lastFrameMs = now;
      watchdog.frozenSinceMs = now;
      watchdog.recovery.count = 0;
      watchdog.recovery.lastMs = -1L;
      return;
    }
    if (frames != watchdog.lastFrameCount) {
      watchdog.lastFrameCount = frames;
      FrameStats recovery = watchdog.recovery;
      long duration = now - watchdog.frozenSinceMs;
      Long frozenMs = null;
      // Only after a recovery step: lastMs -1 means this is the first new frame, so the freeze is
      // logged once and lastMs marks the return. A later change 30 s or more after that clears the
      // ladder. Example: frozenSinceMs 1000 and a frame at 19000 logs 18,0 s.
      if (recovery.count != 0) {
        long recoveredAt = recovery.lastMs;
        if (recoveredAt < 0) {
          recovery.lastMs = now;
          frozenMs = duration;
        } else if (now - recoveredAt >= 30000L) {
          recovery.count = 0;
          recovery.totalMs = 0L;
          recovery.lastMs = -1L;
        }
      }
      if (frozenMs != null) {
        String text = "imagen de vuelta: la foto fija duró " + formatSeconds(frozenMs.longValue()) + " s";
        ((PlaybackComponents) watchdog.reporter.owner).eventLog.log("congelado", text);
      }
      // A new frame restarts both the freeze timer and the stall timer.
      watchdog.frozenSinceMs = now;
      watchdog.lastFrameMs = now;
      return;
    }
    // Solo cuenta como atascado si debe sonar con pista de video: en estado 2 con al menos 8 s en
    // búfer, en estado 3 si está reproduciendo.
    boolean stuck;
    if (!((Boolean) watchdog.isRadio.invoke()).booleanValue() && engine.getPlayWhenReady() && engine.getCurrentTracks().containsType(2)) {
      int state = engine.getPlaybackState();
      if (state != 2) {
        if (state == 3) {
          stuck = engine.isPlaying();
        } else {
          stuck = false;
        }
      } else {
        stuck = engine.getTotalBufferedDuration() >= 8000L;
      }
    } else {
      stuck = false;
    }
    // When playback is not expected, lastFrameMs keeps moving so a pause never builds stall time,
    // while frozenSinceMs still counts from the last frame.
    if (!stuck) {
      watchdog.lastFrameMs = now;
      return;
    }
    long stuckMs = now - watchdog.lastFrameMs;
    String condition = "sin cuadros nuevos hace " + formatSeconds(now - watchdog.frozenSinceMs) + " s con el canal sonando";
    FrameStats recovery = watchdog.recovery;
    // Escalera de recuperación: cada paso espera más que el anterior antes de subir.
    FreezeAction action;
    // Example: stalled since t=0, VACIAR fires at 5 s (count 1), REARMAR at 7 s or later (count
    // 2), then the restart step once totalMs + 10 s have passed since REARMAR.
    if (stuckMs < 5000L) {
      action = FreezeAction.NADA;
    } else {
      // Clearing lastMs marks a return as pending, so the next new frame logs the freeze length.
      recovery.lastMs = -1L;
      long sinceStep = now - recovery.lastStepMs;
      int level = recovery.count;
      if (level == 0) {
        action = FreezeAction.VACIAR;
      } else if (level == 1) {
        if (sinceStep >= 2000L) {
          action = FreezeAction.REARMAR;
        } else {
          action = FreezeAction.NADA;
        }
      } else if (sinceStep >= recovery.totalMs + 10000L) {
        action = FreezeAction.REINICIAR_APP;
      } else {
        action = FreezeAction.NADA;
      }
      if (action != FreezeAction.NADA) {
        // count stops at 3, so every level from 2 up keeps offering the restart step, gated only
        // by totalMs.
        recovery.count = Math.min(level + 1, 3);
        recovery.lastStepMs = now;
      }
    }
    switch (action) {
      case NADA:
        break;
      case VACIAR: {
        String detail = "imagen congelada · " + condition + " · se vacía el decodificador";
        PlayerController controller = ((PlaybackComponents) watchdog.reporter.owner).player;
        // The recovery work runs later on the controller's handler, not inside this check.
        controller.handler.post(new WatchdogTask(controller, detail, 0));
        break;
      }
      case REARMAR: {
        String detail = "imagen congelada · " + condition + " · reproductor nuevo";
        PlayerController controller = ((PlaybackComponents) watchdog.reporter.owner).player;
        controller.handler.post(new UiRefreshTask(controller, true, detail, 1));
        break;
      }
      case REINICIAR_APP: {
        String detail = "imagen congelada · " + condition + " · ni un reproductor nuevo saca imagen";
        PlaybackComponents components = (PlaybackComponents) watchdog.reporter.owner;
        Context app = components.appContext;
        SharedPreferences prefs = app.getSharedPreferences("oxiplayfull_reinicio", 0);
        boolean allowed = true;
        // The restart limits apply only when the stored boot id equals the current one.
        if (prefs.getInt("arranque", -2) == AppRestarts.bootId(app)) {
          // Dentro del mismo arranque: como mucho un reinicio cada 30 min y 4 por día.
          long elapsedRealtime = SystemClock.elapsedRealtime();
          long lastRestartMs = prefs.getLong("ultimo_ms", -4611686018427387904L);
          // The daily count is treated as 0 once more than 24 h have passed since dia_desde_ms; a
          // missing start defaults to now and keeps the stored count.
          int dayCount = elapsedRealtime - prefs.getLong("dia_desde_ms", elapsedRealtime) > 86400000L ? 0 : prefs.getInt("dia_cuenta", 0);
          if (elapsedRealtime - lastRestartMs < 1800000L || dayCount >= 4) {
            allowed = false;
          }
        }
        if (allowed) {
          components.reporter.logPanelEvent("APP_RESTART", "error", detail);
          AppRestarts.restartApp(app, detail);
        } else {
          FrameStats rebuilds = watchdog.recovery;
          long previous = rebuilds.totalMs;
          // A denied restart falls back to a new player and lengthens the next wait. totalMs goes
          // 60 s, 120 s, 240 s, 480 s, then caps at 600 s, so the retries come after 70 s, 130 s
          // and so on.
          rebuilds.totalMs = previous == 0L ? 60000L : Math.min(previous * 2, 600000L);
          String fallback = "imagen congelada · " + condition + " · reproductor nuevo (reiniciar la app no está permitido ahora)";
          PlayerController controller = ((PlaybackComponents) watchdog.reporter.owner).player;
          controller.handler.post(new UiRefreshTask(controller, true, fallback, 1));
        }
        break;
      }
    }
  }

  /**
   * Formats ms as seconds with one decimal under Locale.ROOT (12345 gives 12.3), then passes it to
   * StringUtils.replace with '.' and ','.
   */
  public static String formatSeconds(long ms) {
    String format = String.format(Locale.ROOT, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf((double)ms / (double)1000)}, 1));
    return StringUtils.replace(format, '.', ',');
  }
}
