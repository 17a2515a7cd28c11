/*
 * Guards leaving kiosk mode in two steps. registerBackPress counts back presses inside a time
 * window held in this instance's fields. validatePin then checks a PIN against
 * KioskSecurityRepository, which keeps the failures and the cooldown. Each PIN attempt returns a
 * PinResult with the outcome, any cooldown left, the attempts left and a message for the user.
 */
package com.cytavia.oxiplayfull.domain.usecase;

import com.cytavia.oxiplayfull.app.AppConstants;
import com.cytavia.oxiplayfull.data.repository.KioskSecurityRepository;

public class KioskUnlockUseCase {
    private final KioskSecurityRepository securityRepository;
    private int backPressCount = 0;
    private long firstBackAtMs = 0L;

    public KioskUnlockUseCase(KioskSecurityRepository securityRepository) {
        this.securityRepository = securityRepository;
    }

    public boolean registerBackPress(long nowMs) {
        // Tres pulsaciones de "atras" dentro de 4 segundos desbloquean.
        if (firstBackAtMs == 0L || nowMs - firstBackAtMs > AppConstants.EXIT_SEQUENCE_WINDOW_MS) {
            // A first press, or a press more than EXIT_SEQUENCE_WINDOW_MS after the sequence
            // began, restarts counting at 1; a press exactly at the window's end still counts
            // toward the current sequence.
            firstBackAtMs = nowMs;
            backPressCount = 1;
            return false;
        }

        backPressCount++;
        if (backPressCount >= AppConstants.EXIT_SEQUENCE_REQUIRED_BACK_PRESSES) {
            // Reaching the required count clears the sequence, so the next press starts a new one.
            // With a required count of three, presses at t, t+1000 and t+2000 inside the window
            // return false, false, true.
            resetBackSequence();
            return true;
        }

        return false;
    }

    public void resetBackSequence() {
        backPressCount = 0;
        firstBackAtMs = 0L;
    }

    public PinResult validatePin(String rawPin, long nowMs) {
        // Cooldown is checked first, so even a correct PIN is refused while the cooldown lasts.
        if (securityRepository.isInCooldown(nowMs)) {
            long remaining = securityRepository.cooldownRemainingMs(nowMs);
            return new PinResult(false, remaining, 0, "Bloqueado temporalmente");
        }

        // A PIN of the wrong length is rejected without registering a failure, so it never uses up
        // attempts or starts a cooldown.
        if (rawPin == null || rawPin.length() != AppConstants.EXIT_PIN_LENGTH) {
            return new PinResult(false, 0, securityRepository.remainingAttempts(), "PIN invalido");
        }

        boolean valid = securityRepository.verifyPin(rawPin);
        if (valid) {
            securityRepository.resetFailures();
            return new PinResult(true, 0, AppConstants.EXIT_MAX_FAILED_ATTEMPTS, "PIN correcto");
        }

        securityRepository.registerFailure(nowMs);
        // Checked again because the failure just registered may be the one that starts the
        // cooldown.
        if (securityRepository.isInCooldown(nowMs)) {
            long remaining = securityRepository.cooldownRemainingMs(nowMs);
            return new PinResult(false, remaining, 0, "Demasiados intentos. Espera para continuar");
        }

        return new PinResult(false, 0, securityRepository.remainingAttempts(), "PIN incorrecto");
    }

    public long currentCooldownMs(long nowMs) {
        return securityRepository.cooldownRemainingMs(nowMs);
    }

    public int remainingAttempts() {
        return securityRepository.remainingAttempts();
    }

    /**
     * Immutable result of one PIN check; remainingAttempts is 0 whenever a cooldown is reported.
     */
    public static class PinResult {
        public final boolean success;
        public final long cooldownMs;
        public final int remainingAttempts;
        public final String message;

        public PinResult(boolean success, long cooldownMs, int remainingAttempts, String message) {
            this.success = success;
            this.cooldownMs = cooldownMs;
            this.remainingAttempts = remainingAttempts;
            this.message = message;
        }
    }
}
