package com.cytavia.oxiplayfull.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytavia.oxiplayfull.app.AppConstants;
import com.cytavia.oxiplayfull.bootstrap.SplashActivity;

/**
 * Al recibir la accion de fin de temporizador del kiosko, desactiva el modo instalador
 * y relanza SplashActivity en una tarea nueva.
 */
public class KioskTimeoutReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Null intents and any other action are ignored.
        if (intent == null || !AppConstants.ACTION_KIOSK_TIMEOUT.equals(intent.getAction())) return;
        // Storing 0 as the installer-mode end time puts it in the past, which ends installer mode.
        context.getSharedPreferences("oxiplayfull_installer_mode", Context.MODE_PRIVATE)
                .edit()
                .putLong("installer_mode_until_epoch_ms", 0L)
                .apply();
        Intent restore = new Intent(context, SplashActivity.class);
        // NEW_TASK is required to start an activity from a receiver context. CLEAR_TASK makes
        // SplashActivity the only activity in the new task.
        restore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(restore);
    }
}
