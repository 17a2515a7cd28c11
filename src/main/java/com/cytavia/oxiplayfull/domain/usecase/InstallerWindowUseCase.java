/*
 * Runs a time-limited installer window over InstallerModeRepository. startWindow stores an end
 * time AppConstants.INSTALLER_WINDOW_MS past the given time, and the other methods pass the
 * caller's clock straight to the repository.
 */
package com.cytavia.oxiplayfull.domain.usecase;

import com.cytavia.oxiplayfull.app.AppConstants;
import com.cytavia.oxiplayfull.data.repository.InstallerModeRepository;

public class InstallerWindowUseCase {
    private final InstallerModeRepository repository;

    public InstallerWindowUseCase(InstallerModeRepository repository) {
        this.repository = repository;
    }

    public long startWindow(long nowMs) {
        // Ventana de instalador de 10 minutos.
        long untilMs = nowMs + AppConstants.INSTALLER_WINDOW_MS;
        repository.startWindow(untilMs);
        return untilMs;
    }

    public boolean isWindowActive(long nowMs) {
        return repository.isWindowActive(nowMs);
    }

    public long remainingMs(long nowMs) {
        return repository.remainingMs(nowMs);
    }

    public long getUntilMs() {
        return repository.getUntilMs();
    }

    public void clearWindow() {
        repository.clearWindow();
    }

    public boolean validateWindowOnBoot(long nowMs) {
        if (isWindowActive(nowMs)) {
            return true;
        }
        // At boot, a stored end time that is no longer active is cleared, and an end time of 0 is
        // left alone. For example, an end time of 1000 checked at 2000 is cleared and false is
        // returned.
        if (repository.getUntilMs() > 0L) {
            repository.clearWindow();
        }
        return false;
    }
}
