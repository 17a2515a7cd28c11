/*
 * Passes back presses to the kiosk unlock use case and notifies the listener when it reports the
 * exit gate opened; reset clears the press sequence.
 */
package com.cytavia.oxiplayfull.ui.controller;

import com.cytavia.oxiplayfull.domain.usecase.KioskUnlockUseCase;

public class ExitGateController {
    public interface Listener {
        void onExitGateTriggered();
    }

    private final KioskUnlockUseCase unlockUseCase;
    private final Listener listener;

    public ExitGateController(KioskUnlockUseCase unlockUseCase, Listener listener) {
        this.unlockUseCase = unlockUseCase;
        this.listener = listener;
    }

    public boolean onBackPressed(long nowMs) {
        boolean opened = unlockUseCase.registerBackPress(nowMs);
        if (opened && listener != null) {
            listener.onExitGateTriggered();
        }
        // Returns true whether or not the gate opened.
        return true;
    }

    public void reset() {
        unlockUseCase.resetBackSequence();
    }
}
