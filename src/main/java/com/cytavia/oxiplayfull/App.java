package com.cytavia.oxiplayfull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import collections.CollectionUtils;

import app.config.StreamMode;
import app.config.TechSettings;

import app.crash.CrashLogHandler;
import app.crash.CrashMonitor;

import kotlin.ResultKt;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import storage.AppStorage;

import kotlin.Result;

import tls.ClockTolerantTrustManager;

/**
 * Application-wide bootstrap, run once per process before any Activity or Service:
 * crash capture, the default TLS trust setup and the first-run setup mode.
 */
public final class App extends Application {

    /**
     * Not read anywhere in this class.
     */
    public static final int RESERVED = 0;

    @Override
    public final void onCreate() {
        super.onCreate();

        // 1) Crash capture, tagged with the installed version name ("?" if it can't be read).
        Object versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable e) {
            versionName = ResultKt.createFailure(e);
        }
        // versionName holds either the version string or a Failure. A Failure, or a null
        // versionName, ends up as "?".
        String name = (String) (versionName instanceof Result.Failure ? null : versionName);
        String appVersion = name == null ? "?" : name;
        final CrashMonitor crashMonitor = CrashMonitor.Companion.create(this, appVersion);
        // Capture the existing handler before replacing it, so CrashLogHandler receives it and can
        // pass crashes on to it.
        final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(crashMonitor, prior));

        // 1b) Record the boot session marker.
        crashMonitor.saveSession(false);

        // 1c) App-wide TLS: wrap the platform's default X509 trust manager in
        //     ClockTolerantTrustManager and use it for every HttpsURLConnection socket.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            ArrayList<X509TrustManager> x509Managers = new ArrayList<>();
            for (TrustManager manager : trustManagers) {
                if (manager instanceof X509TrustManager) {
                    x509Managers.add((X509TrustManager) manager);
                }
            }
            // setDefaultSSLSocketFactory is the last step. Any throw before it leaves the previous
            // default factory in place, and the catch only logs it.
            ClockTolerantTrustManager[] wrapped = new ClockTolerantTrustManager[1];
            X509TrustManager platform = CollectionUtils.first(x509Managers);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            wrapped[0] = new ClockTolerantTrustManager(platform);
            sslContext.init(null, wrapped, null);
            // This only affects HttpsURLConnection. Clients that configure their own socket
            // factory are not changed by it.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }

        // 2) Infer the setup mode once when none is stored: manual if enabled, panel when
        //    identity, PIN or boot state already exists, otherwise none.
        SharedPreferences prefs = new TechSettings(this).prefs;
        // Inference runs only while no mode is stored, so a stored choice is never overwritten
        // here.
        if (!prefs.contains("setup_mode")) {
            Context context = getApplicationContext();
            StreamMode inferred;
            if (prefs.getBoolean("manual_enabled", false)) {
                inferred = StreamMode.MANUAL;
            } else {
                boolean hasPanelState;
                try {
                    if (context.getSharedPreferences("oxiplayfull_identity", Context.MODE_PRIVATE).contains("stable_device_id")
                            || context.getSharedPreferences("oxiplayfull_kiosk_security", Context.MODE_PRIVATE).contains("pin_hash")) {
                        hasPanelState = true;
                    } else {
                        // Any key at all in the boot file counts as panel state.
                        Map<String, ?> bootAll = context.getSharedPreferences("oxiplayfull_boot", Context.MODE_PRIVATE).getAll();
                        hasPanelState = !bootAll.isEmpty();
                    }
                } catch (Exception e) {
                    // A failure while reading these files is treated as no panel state, which
                    // leads to NONE.
                    hasPanelState = false;
                }
                inferred = hasPanelState ? StreamMode.PANEL : StreamMode.NONE;
            }
            // Locale.US keeps the lowercasing independent of the device locale, so MANUAL is
            // stored as "manual". commit() writes synchronously before onCreate continues.
            prefs.edit().putString("setup_mode", inferred.name().toLowerCase(Locale.US)).commit();
        }

        // 3) Crash reporter handler, chained on top of the handler installed above.
        AppStorage crashPrefs = new AppStorage(this);
        // At this point the default is the CrashLogHandler from step 1, so the reporter handler wraps
        // it. Reordering steps 1 and 3 changes the chain.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new app.crash.CrashHandler(crashPrefs, this, current));
    }
}
