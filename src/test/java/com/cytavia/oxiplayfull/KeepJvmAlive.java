/*
 * Before any test runs, sets a JVM default handler that only prints the stack trace. Handlers the
 * app installs later then chain to it instead of ending the test process.
 */
package com.cytavia.oxiplayfull;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Registered with surefire before any test runs: the JVM gets a default uncaught-exception handler
 * that only prints, so the app's crash handlers (which end the process when nothing comes before
 * them, as on a device) chain to it instead of ending the test JVM.
 */
public class KeepJvmAlive extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }
}
