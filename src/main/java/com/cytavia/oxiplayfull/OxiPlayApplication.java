package com.cytavia.oxiplayfull;

import android.app.Application;

import handlers.CrashHandler;

import prefs.PreferenceStore;

/**
 * Clase Application: instala el manejador global de excepciones no capturadas.
 */
public class OxiPlayApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        // 1. Preferencias que recibe el manejador de errores.
        PreferenceStore preferenceStore = new PreferenceStore(this);

        // 2. Guardar el manejador por defecto (del sistema Android).
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // 3. Establecer nuestro CrashHandler como el manejador global.
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashHandler(this, preferenceStore, defaultHandler)
        );
    }
}
