/*
 * Holds two unrelated jobs on top of one SharedPreferences file, chosen by the constructor's kind.
 * The first is a time-limited installer mode, valid only within the boot it was set in and
 * measured on the elapsed-realtime clock. The second, stableDeviceId, returns an id it first looks
 * for in preferences and then in a dotfile on shared storage. If neither holds one, it derives an
 * id from a MAC address, the build serial, ANDROID_ID, a hash of build properties or a random
 * UUID, in that order, and prefixes it with a tag naming the source. The result is written to both
 * preferences and the file, so it can be restored if one of the two copies is lost.
 */
package app.config;

import kotlin.collections.ArraysKt;
import collections.CollectionUtils;
import collections.ListUtils;

import checks.Checks;

import text.StringSearch;
import text.StringUtils;

import io.FileIO;

import kotlin.ResultKt;

import kotlin.Result;

import format.ByteFormatter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

/**
 * Backs both the stable device id and the installer mode; {@code kind} 1 selects the installer mode
 * preferences, any other value the identity preferences.
 */
public final class DeviceIdentity {
    private static final String INSTALLER_PREFS_NAME = "oxiplayfull_installer_mode";
    private static final String KEY_STABLE_DEVICE_ID = "stable_device_id";
    private static final String PREFS_NAME = "oxiplayfull_identity";
    private static final String STABLE_ID_FILENAME = ".oxiplay_device_id";
    public final Context context;
    public final SharedPreferences prefs;

    /**
     * Both branches keep the application context rather than the one passed in. The only
     * difference between them is the preferences file name.
     */
    public DeviceIdentity(Context context, int kind) {
        switch (kind) {
            case 1: {
                Checks.checkNotNullParameter(context, "context");
                Context applicationContext = context.getApplicationContext();
                this.context = applicationContext;
                this.prefs = applicationContext.getSharedPreferences(INSTALLER_PREFS_NAME, 0);
                return;
            }
            default: {
                Checks.checkNotNullParameter(context, "context");
                Context applicationContext = context.getApplicationContext();
                this.context = applicationContext;
                this.prefs = applicationContext.getSharedPreferences(PREFS_NAME, 0);
                return;
            }
        }
    }

    // Formats a hardware address, or returns "" when it is missing or the placeholder address
    public static String validMacAddress(byte[] hardwareAddress) throws IOException {
        if (hardwareAddress == null || hardwareAddress.length == 0) {
            return "";
        }
        // A limit of -1 means the bytes are never truncated. Each byte is formatted by
        // ByteFormatter and the results are joined with colons.
        String joined = ArraysKt.joinToString(hardwareAddress, ":", "", "", -1, "...", new ByteFormatter(20));
        return Checks.areEqual(joined, "02:00:00:00:00:00") ? "" : joined;
    }

    public int bootCount() {
        Object fromThrowable;
        try {
            fromThrowable = Integer.valueOf(Settings.Global.getInt(this.context.getContentResolver(), "boot_count"));
        } catch (Throwable error) {
            // Any throwable, such as a missing boot_count setting, becomes a Result failure marker
            // instead of propagating.
            fromThrowable = ResultKt.createFailure(error);
        }
        if (fromThrowable instanceof Result.Failure) {
            // On failure the method returns -1, which never equals the -2 default that
            // installerModeRemainingMs uses when no boot count is stored.
            fromThrowable = -1;
        }
        return ((Number) fromThrowable).intValue();
    }

    // First existing, writable directory among the candidates, or null
    public File writableStorageDir() {
        // The app's external files directory is tried first and may be null, which the check below
        // allows for. The fixed shared paths come after it.
        for (File file : ListUtils.asList(new File[]{this.context.getExternalFilesDir(null), new File("/sdcard"), new File("/storage/emulated/0"), new File("/data/local/tmp")})) {
            if (file != null && file.exists() && file.canWrite()) {
                return file;
            }
        }
        return null;
    }

    public boolean isInstallerMode() {
        // Installer mode is active only while the remaining time is strictly positive.
        return installerModeRemainingMs() > 0;
    }

    public long installerModeRemainingMs() {
        SharedPreferences sharedPreferences = this.prefs;
        // A deadline from an earlier boot is ignored, because elapsedRealtime restarts at boot and
        // a stored deadline would no longer mean the same moment.
        if (!sharedPreferences.contains("installer_mode_until_elapsed_ms") || sharedPreferences.getInt("installer_mode_boot_count", -2) != bootCount()) {
            return 0L;
        }
        long remaining = sharedPreferences.getLong("installer_mode_until_elapsed_ms", 0L) - SystemClock.elapsedRealtime();
        // The remaining time is capped at 10 minutes. For example, with a deadline of 700000 and a
        // current time of 500000, it returns 200000. With a current time of 50000 the remaining
        // 650000 is over the cap, so it returns 0. A deadline that has passed also gives 0.
        if (remaining > 600000 || remaining < 0) {
            return 0L;
        }
        return remaining;
    }

    public String stableDeviceId() {
        SharedPreferences sharedPreferences = this.prefs;
        String string = sharedPreferences.getString(KEY_STABLE_DEVICE_ID, "");
        if (string != null) {
            // A blank stored id counts as absent, so a new id is restored or derived.
            if (StringSearch.isBlank(string)) {
                string = null;
            }
            if (string != null) {
                try {
                    File storageDir = writableStorageDir();
                    if (storageDir != null) {
                        // The file is rewritten on every call that finds the stored id, which
                        // recreates it if it was deleted. Write errors are ignored.
                        FileIO.writeText(new File(storageDir, STABLE_ID_FILENAME), string);
                    }
                } catch (Exception unused) {
                }
                return string;
            }
        }
        // Restore the id kept in the file on shared storage
        String storedId;
        try {
            File storageDir = writableStorageDir();
            if (storageDir != null) {
                File file = new File(storageDir, STABLE_ID_FILENAME);
                if (file.exists()) {
                    // File contents are trimmed, and an empty result counts as absent.
                    storedId = StringSearch.trim(FileIO.readText(file)).toString();
                    if (storedId.length() <= 0) {
                        storedId = null;
                    }
                } else {
                    storedId = null;
                }
            } else {
                storedId = null;
            }
        } catch (Exception unused) {
            storedId = null;
        }
        if (storedId != null) {
            // The restored id is copied into preferences so that the next call takes the fast path
            // above.
            sharedPreferences.edit().putString(KEY_STABLE_DEVICE_ID, storedId).apply();
            return storedId;
        }
        // MAC address of a known interface, then of any interface, then from sysfs
        String macAddr = null;
        for (String name : ListUtils.asList(new String[]{"eth0", "wlan0", "eth1", "wlan1"})) {
            // The value is reset to "" on each pass, so a lookup that throws leaves an empty
            // value, which becomes null below. A null after the loop means none of the named
            // interfaces had a valid address.
            macAddr = "";
            try {
                NetworkInterface byName = NetworkInterface.getByName(name);
                macAddr = validMacAddress(byName != null ? byName.getHardwareAddress() : null);
            } catch (Exception unused) {
            }
            if (macAddr.length() <= 0) {
                macAddr = null;
            }
            if (macAddr != null) {
                break;
            }
        }
        if (macAddr == null) {
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                if (networkInterfaces != null) {
                    for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                        // The first interface with a valid address wins. An exception anywhere
                        // stops the whole scan with macAddr still null.
                        macAddr = validMacAddress(networkInterface.getHardwareAddress());
                        if (macAddr.length() <= 0) {
                            macAddr = null;
                        }
                        if (macAddr != null) {
                            break;
                        }
                    }
                }
            } catch (Exception unused) {
            }
            if (macAddr == null) {
                macAddr = "";
                for (String name : ListUtils.asList(new String[]{"eth0", "wlan0", "eth1", "wlan1"})) {
                    try {
                        File file = new File("/sys/class/net/" + name + "/address");
                        if (file.exists()) {
                            // The value is upper-cased so that the placeholder comparison below
                            // matches whatever case sysfs uses.
                            String address = StringSearch.trim(FileIO.readText(file)).toString().toUpperCase(Locale.US);
                            if (address.length() > 0 && !address.equals("02:00:00:00:00:00") && StringSearch.indexOf(address, ':', false, 2) >= 0) {
                                macAddr = address;
                                break;
                            }
                        }
                    } catch (Exception unused) {
                    }
                }
            }
        }
        // An empty value means no MAC source gave an address, so the code falls through to the
        // serial.
        if (macAddr.length() <= 0) {
            macAddr = null;
        }
        String deviceId;
        if (macAddr != null) {
            deviceId = "mac:".concat(macAddr);
        } else {
            String serial;
            try {
                String buildSerial = Build.SERIAL;
                // The serial is rejected if it is blank, "unknown" in any case, or one of the two
                // listed placeholder strings.
                if (buildSerial != null && !StringSearch.isBlank(buildSerial) && !buildSerial.equalsIgnoreCase("unknown") && !buildSerial.equals("0123456789ABCDEF") && !buildSerial.equals("0123456789")) {
                    serial = StringSearch.trim(buildSerial).toString();
                } else {
                    serial = "";
                }
            } catch (Exception unused) {
                serial = "";
            }
            if (serial.length() <= 0) {
                serial = null;
            }
            if (serial != null) {
                deviceId = "ser:".concat(serial);
            } else {
                String androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
                // ANDROID_ID is skipped if it is null, blank or the single excluded value.
                if (androidId != null && !StringSearch.isBlank(androidId) && !androidId.equals("9774d56d682e549c")) {
                    deviceId = "and:".concat(androidId);
                } else {
                    // Hash of the build properties, or a random id when they say too little
                    ArrayList<String> parts = new ArrayList<>();
                    for (String part : ListUtils.asList(new String[]{Build.BOARD, Build.HARDWARE, Build.BRAND, Build.MODEL, Build.MANUFACTURER, Build.DEVICE})) {
                        // Properties that are missing, blank or "unknown" are dropped before
                        // joining.
                        if (part != null && !StringSearch.isBlank(part) && !part.equalsIgnoreCase("unknown")) {
                            parts.add(part);
                        }
                    }
                    String joined = CollectionUtils.joinToString(parts, "|", null, null, null, 62);
                    // A joined string shorter than 10 characters gives no hash. Otherwise its
                    // hashCode is masked to an unsigned 32-bit value and printed as 8 uppercase
                    // hex digits; for example, a hash of -1 becomes 4294967295, which prints as
                    // FFFFFFFF.
                    String hash = joined.length() < 10 ? "" : String.format(Locale.US, "%08X", Arrays.copyOf(new Object[]{Long.valueOf(joined.hashCode() & 4294967295L)}, 1));
                    String fingerprint = hash.length() > 0 ? hash : null;
                    if (fingerprint != null) {
                        deviceId = "hwf:".concat(fingerprint);
                    } else {
                        String uuid = UUID.randomUUID().toString();
                        // The UUID is printed without dashes, giving 32 hex characters. A random
                        // id stays stable only because it is persisted below.
                        deviceId = "rnd:".concat(StringUtils.replace(uuid, "-", ""));
                    }
                }
            }
        }
        // Every id derived here is saved to both stores, so later calls return it from
        // preferences. A failure to write the file is ignored.
        sharedPreferences.edit().putString(KEY_STABLE_DEVICE_ID, deviceId).apply();
        try {
            File storageDir = writableStorageDir();
            if (storageDir != null) {
                FileIO.writeText(new File(storageDir, STABLE_ID_FILENAME), deviceId);
            }
        } catch (Exception unused) {
        }
        return deviceId;
    }
}
