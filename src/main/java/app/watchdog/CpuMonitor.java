/*
 * Measures this process's CPU use from /proc/self/stat. The constructor reads the kernel
 * clock-tick rate and page size through sysconf, falling back to 100 and 4096 when a call fails or
 * returns a non-positive value, and looks up the power service. sampleCpu adds the user and system
 * tick counters, pairs the sum with the elapsed-realtime clock, and compares it with the previous
 * pair kept in lastSample. The first successful call therefore only primes that state and returns
 * null.
 */
package app.watchdog;

import android.content.Context;
import android.os.PowerManager;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class CpuMonitor {
    /**
     * Candidate thermal-zone temperature files under sysfs.
     */
    public static final List THERMAL_PATHS = Arrays.asList(new String[]{
    		"/sys/class/thermal/thermal_zone0/temp",
    		"/sys/class/thermal/thermal_zone1/temp",
    		"/sys/devices/virtual/thermal/thermal_zone0/temp"
	});

    public final long clockTicks;
    public final long pageSize;
    public final Function0 timeSource;
    public final PowerManager powerManager;
    /**
     * Previous sample as (total ticks, elapsed ms); null until sampleCpu first parses the stat
     * file.
     */
    public Pair lastSample;
    
    public CpuMonitor(Context context) {
        super();
        this.timeSource = ElapsedClock.ELAPSED_REALTIME;
        Object onSuccess;
        try {
            onSuccess = Long.valueOf(Os.sysconf(OsConstants._SC_CLK_TCK));
        } catch (Throwable e) {
            onSuccess = ResultKt.createFailure(e);
        }
        // Valor por defecto si sysconf falla
        Object defaultTicks = 100L;
        // Kotlin Result idiom: a thrown error becomes a Result.Failure marker, which is swapped
        // for the default here, so a failing sysconf call does not escape the constructor.
        if (onSuccess instanceof Result.Failure) {
            onSuccess = defaultTicks;
        }
        long longValue = ((Number) onSuccess).longValue();
        // A zero or negative result also falls back to 100 ticks per second.
        Long ticks = longValue > 0 ? (Long) onSuccess : null;
        this.clockTicks = ticks != null ? ticks.longValue() : 100L;
        try {
            onSuccess = Long.valueOf(Os.sysconf(OsConstants._SC_PAGESIZE));
        } catch (Throwable e) {
            onSuccess = ResultKt.createFailure(e);
        }
        // Valor por defecto si sysconf falla
        Object defaultPageSize = 4096L;
        if (onSuccess instanceof Result.Failure) {
            onSuccess = defaultPageSize;
        }
        long pageSizeValue = ((Number) onSuccess).longValue();
        Long page = pageSizeValue > 0 ? (Long) onSuccess : null;
        this.pageSize = page != null ? page.longValue() : 4096L;
        Object systemService = context.getApplicationContext().getSystemService("power");
        // Null when the service is missing or is not a PowerManager.
        this.powerManager = systemService instanceof PowerManager ? (PowerManager) systemService : null;
    }

    /**
     * Returns the whole file as UTF-8 text, or null if reading fails for any reason.
     */
    public static String readFile(String path) {
        Object onSuccess;
        try {
            onSuccess = FilesKt.readText(new File(path), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            onSuccess = ResultKt.createFailure(e);
        }
        Object text = onSuccess instanceof Result.Failure ? null : onSuccess;
        return (String) text;
    }

    public final CpuUsage sampleCpu() {
        String stat = readFile("/proc/self/stat");
        Long totalTicks = null;
        if (stat != null) {
            // The process name is wrapped in parentheses and may itself contain spaces or ')', so
            // fields are counted from the last ')'; index + 2 skips that parenthesis and the space
            // after it.
            int index = stat.lastIndexOf(')');
            if (index >= 0 && index + 2 <= stat.length()) {
                String substring = stat.substring(index + 2);
                // Tras el nombre del proceso, los campos 11 y 12 son utime y stime
                List fields = StringsKt.split(StringsKt.trim(substring).toString(), new char[]{' '}, false, 0);
                String userField = (String) CollectionsKt.getOrNull(fields, 11);
                if (userField != null) {
                    Long userTicks = StringsKt.toLongOrNull(userField);
                    if (userTicks != null) {
                        String systemField = (String) CollectionsKt.getOrNull(fields, 12);
                        Long systemTicks;
                        if (systemField != null && (systemTicks = StringsKt.toLongOrNull(systemField)) != null) {
                            totalTicks = systemTicks + userTicks.longValue();
                        }
                    }
                }
            }
        }
        // Returns null when the file is unreadable or the fields are missing or not numbers;
        // lastSample is then left unchanged.
        if (totalTicks == null) {
            return null;
        }
        long ticksNow = totalTicks.longValue();
        long timeNow = ((Number) this.timeSource.invoke()).longValue();
        Pair previous = this.lastSample;
        this.lastSample = new Pair(totalTicks, Long.valueOf(timeNow));
        if (previous != null) {
            long tickDelta = ticksNow - ((Number) previous.getFirst()).longValue();
            long timeDelta = timeNow - ((Number) previous.getSecond()).longValue();
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            // Elapsed time of zero, counters going backwards or an unknown processor count yield
            // null instead of an infinite or negative rate.
            if (timeDelta > 0 && tickDelta >= 0 && this.clockTicks > 0 && availableProcessors > 0) {
                // Busy cores are ticks converted to seconds divided by wall seconds. Example: 300
                // ticks at 100 per second over 2000 ms gives 3.0 / 2.0 = 1.5 cores, which on 4
                // processors is 37.5 percent.
                double cores = (double) tickDelta / this.clockTicks / (timeDelta / 1000.0);
                return new CpuUsage(cores / availableProcessors * 100, cores, availableProcessors);
            }
        }
        return null;
    }
}
