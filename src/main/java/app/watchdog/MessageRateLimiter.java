package app.watchdog;

import base.Pair;
import collections.Maps;

import java.util.HashMap;
import java.util.Map;

/** Tope de líneas por tipo en una ventana de 24 h: las que pasan del máximo se cuentan y se anuncian al arrancar la ventana siguiente. */
public final class MessageRateLimiter {
  /** Máximo de líneas por tipo en la ventana de 24 h; los tipos que no figuran admiten 500. */
  public static final Object LIMITS = Maps.mapOf(new Pair[]{new Pair("medida", 3200), new Pair("congelado", 1500), new Pair("evento", 1500), new Pair("error", 800), new Pair("aviso", 800), new Pair("cierre", 300), new Pair("inicio", 300), new Pair("fin", 300)});
  public final long windowMs = 24L * 60L * 60L * 1000L;
  public final Map limits = (Map) LIMITS;
  /** Inicio de la ventana; vale Long.MIN_VALUE mientras no arrancó. */
  public long windowStart = Long.MIN_VALUE;
  public final HashMap counts = new HashMap();
  public final HashMap dropped = new HashMap();

  /**
   * Decide si una línea de este tipo puede pasar. Si la ventana no arrancó, ya pasaron 24 h o el
   * reloj volvió atrás, anuncia cuántas líneas se omitieron por tipo y arranca otra ventana.
   * Devuelve false cuando el tipo ya agotó su tope en la ventana; esas líneas se cuentan como omitidas.
   */
  public final boolean allow(String type, long nowMs, WarningCallback emitWarning) {
    long start = this.windowStart;
    HashMap counters = this.counts;
    HashMap dropped = this.dropped;
    // A new window starts on the first call, after 24 h, or when the clock has gone back. The
    // previous window's dropped totals are announced before both maps are cleared.
    if (start == Long.MIN_VALUE || nowMs - start >= windowMs || nowMs < start) {
      for (Object item : dropped.entrySet()) {
        Map.Entry entry = (Map.Entry) item;
        emitWarning.invoke("tope de " + ((String) entry.getKey()) + ": " + ((Number) entry.getValue()).intValue() + " líneas omitidas en 24 h");
      }
      this.windowStart = nowMs;
      counters.clear();
      dropped.clear();
    }
    // The count keeps growing past the cap. With "medida" capped at 3200, the 3201st line is
    // refused and counted as one dropped line.
    Integer previous = (Integer) counters.get(type);
    int count = (previous != null ? previous : 0) + 1;
    counters.put(type, count);
    Integer limit = (Integer) this.limits.get(type);
    if (count <= (limit != null ? limit : 500)) {
      return true;
    } else {
      // Only refused lines reach this point, so a type's dropped total equals its count minus its
      // cap.
      Integer previousDropped = (Integer) dropped.get(type);
      dropped.put(type, (previousDropped != null ? previousDropped : 0) + 1);
      return false;
    }
  }
}
