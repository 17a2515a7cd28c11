/*
 * A plain enum of four constants whose ordinals follow the declared order, starting with NADA.
 */
package app.watchdog;

/** Paso de la escalera de recuperación de FreezeWatchdog. */
public enum FreezeAction {
    NADA, VACIAR, REARMAR, REINICIAR_APP
}
