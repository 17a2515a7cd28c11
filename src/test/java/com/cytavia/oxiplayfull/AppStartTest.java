/*
 * Exercises App.onCreate three ways under Robolectric. The first test checks how setup_mode is
 * chosen from preferences an earlier install left behind. The second checks how an uncaught
 * exception is recorded, handed to the handler that was default before, followed by a
 * PlaybackService alarm, and reported in the event log on the next start. The third checks HTTPS
 * acceptance of an expired server certificate. Each test sets up preferences, the default handler
 * or the JVM trust-store properties and then calls onCreate again by hand, because startup reads
 * them. The handler and trust-store properties are JVM-wide, so restore puts them back after every
 * test.
 */
package com.cytavia.oxiplayfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;

import app.watchdog.EventLog;

import com.cytavia.oxiplayfull.service.PlaybackService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App.onCreate: crash capture chain, app-wide TLS trust, setup_mode inferred once. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * One day in milliseconds, used to place certificate validity windows relative to now.
     */
    private static final long DAY = 86_400_000L;
    @Rule public final AppHost host = new AppHost();
    /**
     * The Application the AppHost rule already started; tests call onCreate on this same instance
     * again rather than building a new one.
     */
    private final App app = (App) host.app;
    /**
     * Captured when the test object is built, before any test body changes it. onCreate puts its
     * handler in front of whatever is default, so without restoring this value later tests would
     * chain onto a leftover crash handler.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Clearing the trust-store properties keeps the test CA out of the default trust of later
        // tests in the same JVM.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE; each name is a separate preferences file of the app.
        return app.getSharedPreferences(name, 0);
    }

    @Test
    public void setupModeIsInferredOnceFromWhatAnEarlierInstallLeft() {
        // A fresh install (Robolectric started the App already) has nothing: no mode.
        assertEquals("none", prefs("oxiplayfull_tech_settings").getString("setup_mode", null));
        // Each row holds a preferences file, a key to set in it, and the setup_mode the next start
        // must infer. Only manual_enabled leads to "manual"; any of the other three leftovers
        // leads to "panel".
        String[][] cases = {
                {"oxiplayfull_tech_settings", "manual_enabled", "manual"},
                {"oxiplayfull_identity", "stable_device_id", "panel"},
                {"oxiplayfull_kiosk_security", "pin_hash", "panel"},
                {"oxiplayfull_boot", "last_boot_launch_at", "panel"}};
        for (String[] c : cases) {
            // Clears all four files first so only the current row's key exists; for example, row
            // three leaves just pin_hash in oxiplayfull_kiosk_security. oxiplayfull_tech_settings
            // is among them, so setup_mode is cleared too and the next onCreate infers it again.
            for (String[] other : cases) prefs(other[0]).edit().clear().commit();
            // Every key gets a boolean true, so the expected mode follows only from which key is
            // present.
            prefs(c[0]).edit().putBoolean(c[1], true).commit();
            app.onCreate();
            // The row's key is the failure message, naming which leftover was misread.
            assertEquals(c[1], c[2], prefs("oxiplayfull_tech_settings").getString("setup_mode", null));
        }
        // A stored choice stays, whatever else is on disk.
        prefs("oxiplayfull_tech_settings").edit().putString("setup_mode", "manual").putBoolean("manual_enabled", false).commit();
        prefs("oxiplayfull_identity").edit().putString("stable_device_id", "x").commit();
        app.onCreate();
        assertEquals("manual", prefs("oxiplayfull_tech_settings").getString("setup_mode", null));
    }

    @Test
    public void crashIsRecordedRestartScheduledPassedOnAndLoggedAtNextStart() throws Exception {
        // Stands in for the platform default handler; the app's handler must pass the very same
        // Throwable on to it after recording the crash.
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // Called after the lambda is set, so onCreate finds the lambda as the handler to chain to.
        app.onCreate();
        IllegalStateException boom = new IllegalStateException("boom");
        // Invokes whatever is now default, the handler onCreate installed, directly on the test
        // thread instead of letting a real thread die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

        assertEquals(List.of(boom), passedOn);
        SharedPreferences crash = prefs("oxiplayfull_crash");
        // The stored detail is the simple class name, a colon and the message.
        assertEquals("IllegalStateException: boom", crash.getString("detail", null));
        assertTrue(crash.getBoolean("pending", false));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next scheduled alarm's PendingIntent targets PlaybackService, so the alarm restarts
        // playback after the crashed process ends.
        assertEquals(PlaybackService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        app.onCreate(); // the next process start tells how the last one ended
        String lines = "";
        // The log entry may appear after onCreate returns, so this polls up to 100 times, 20 ms
        // apart (about two seconds), stopping as soon as the text shows up. The update clause both
        // advances i and sleeps.
        for (int i = 0; i < 100 && !lines.contains("IllegalStateException: boom"); i++, Thread.sleep(20)) {
            // String.valueOf turns a null result into "null", so the loop keeps polling instead of
            // throwing.
            lines = String.valueOf(EventLog.get(app).recentEntries("cierre", 5));
        }
        // The collected lines are the failure message, so the actual entries are shown when the
        // check fails.
        assertTrue(lines, lines.contains("cierre · la app se cerró: IllegalStateException: boom"));
    }

    @Test
    public void httpsTrustsAnExpiredCertificateOfATrustedAuthorityOnly() throws Exception {
        long now = System.currentTimeMillis();
        // Separate EC keys for the CA and the server; both server certificates below share the
        // leaf key.
        KeyPair caKeys = keys(), leafKeys = keys();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty key store.
        trust.load(null, null);
        // A self-signed CA (subject equals issuer, so cert marks it as a CA), valid from 500 days
        // ago until 500 days ahead.
        trust.setCertificateEntry("ca", cert("CN=Test CA", caKeys, "CN=Test CA", caKeys, now - 500 * DAY, now + 500 * DAY));
        File store = File.createTempFile("trust", ".p12");
        store.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "secret".toCharArray());
        }
        // Set before onCreate so the default trust the app wraps comes from a store holding only
        // the test CA.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        app.onCreate(); // the platform now trusts the test CA; the app wraps its trust manager

        // The box's clock is past the server certificate's end (a wrong date after boot).
        assertEquals(200, get(cert("CN=127.0.0.1", leafKeys, "CN=Test CA", caKeys, now - 400 * DAY, now - 35 * DAY), leafKeys));
        // The leaf above expired 35 days ago and still got 200 because its issuer is trusted. This
        // one has the same dates but is signed by a fresh key under an unknown issuer, so the
        // handshake must fail. Expiry is tolerated only for chains that end in a trusted
        // authority.
        try {
            get(cert("CN=127.0.0.1", leafKeys, "CN=Other CA", keys(), now - 400 * DAY, now - 35 * DAY), leafKeys);
            fail("a certificate of an unknown authority was trusted");
        } catch (SSLHandshakeException expected) {
        }
    }

    /**
     * A 256-bit EC key pair; each call makes a new one, so every issuer built from it has its own
     * key.
     */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    @SuppressWarnings("deprecation")
    private static X509Certificate cert(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, long from, long to)
            throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // nanoTime gives each certificate a distinct serial within one run.
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setIssuerDN(new X500Principal(issuer));
        generator.setNotBefore(new Date(from));
        generator.setNotAfter(new Date(to));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withECDSA");
        // Critical basicConstraints with cA true only for a self-issued certificate (subject
        // equals issuer); leaves get cA false.
        generator.addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
        generator.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        // Signed with the issuer's private key; for the CA that is its own key.
        return generator.generate(issuerKeys.getPrivate());
    }

    /** GET over https from a server that presents the certificate. */
    private static int get(X509Certificate cert, KeyPair keys) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // An empty key password, matching kmf.init below. The chain holds only the leaf, so the
        // client must already know the issuer.
        keyStore.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source: the server uses defaults and never checks client
        // certificates.
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 binds a free ephemeral port, read back below to build the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // No socket factory or verifier is set on this connection, so it uses the process-wide
            // HTTPS defaults configured at startup.
            return ((HttpsURLConnection) new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection())
                    .getResponseCode();
        } finally {
            // Stops at once whether the request succeeded or threw, so each call frees its server
            // and port.
            server.stop(0);
        }
    }
}
