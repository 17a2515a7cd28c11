/*
 * Keeps a process-wide text log on disk. log stamps a call with wall-clock and uptime and queues
 * it on one background thread, while logWarning delivers at once on the caller's thread. deliver
 * runs under the object's lock. It writes immediate types directly and sends the rest through the
 * duplicate filter, then passes each resulting entry through the per-type rate limiter. appendLine
 * formats each entry as one line and appends it, rotating the file first when needed.
 * recentEntries reads the files back, merged with the filter's pending summaries.
 */
package app.watchdog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import player.ui.FlushTask;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import collections.CollectionUtil;

public final class EventLog {

    /**
     * Set once under the class lock in get; volatile so other threads see the fully built log
     * without taking the lock.
     */
    public static volatile EventLog instance;


    /** Tipos que se escriben tal cual, sin pasar por el filtro de repetidos. */
    public static final Set immediateTypes = SetsKt.setOf(new String[]{"medida", "congelado", "cierre", "inicio", "fin"});

    public final Context context;

    public final File logDir;

    public final File logFile;

    public final SharedPreferences prefs;

    /**
     * Single-threaded, so queued log calls are delivered one at a time in submission order; it
     * also runs the periodic FlushTask.
     */
    public final ScheduledExecutorService scheduler;

    /**
     * Computed by BootCountReader on first use; a negative result is printed as "arranque ?".
     */
    public final Lazy bootCounter;

    public final SimpleDateFormat dateFormat;

    public final SimpleDateFormat timeFormat;

    public final DuplicateFilter store;

    public final MessageRateLimiter throttle;

    /** The process-wide log, made on first use from the application context. */
    public static EventLog get(Context context) {
        // Double-checked: the unlocked read serves the common case, and the second read inside the
        // lock stops two threads from both building a log. The context passed to any later call is
        // ignored.
        EventLog log = instance;
        if (log == null) {
            synchronized (EventLog.class) {
                log = instance;
                if (log == null) {
                    log = new EventLog(context);
                    instance = log;
                }
            }
        }
        return log;
    }

    public EventLog(Context context) {
        this.context = context.getApplicationContext();
        File file = new File(this.context.getFilesDir(), "registro");
        file.mkdirs();
        this.logDir = file;
        this.logFile = new File(this.logDir, "registro.log");
        this.prefs = this.context.getSharedPreferences("oxiplayfull_registro", 0);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new LogThreadFactory(1));
        BootCountReader bootCounterInit = new BootCountReader(3, this);
        this.bootCounter = LazyKt.lazy(bootCounterInit);
        Locale locale = Locale.US;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        this.timeFormat = new SimpleDateFormat("HH:mm:ss", locale);
        this.store = new DuplicateFilter();
        this.throttle = new MessageRateLimiter();
        // A FlushTask runs 60 s after construction and then 60 s after each run ends.
        this.scheduler.scheduleWithFixedDelay(new FlushTask(3, this), 60L, 60L, TimeUnit.SECONDS);
    }

    public final void appendLine(String entry) {
        try {
            File file = this.logFile;
            long length = file.length();
            SharedPreferences prefs = this.prefs;
            // Se rota al pasar de 768 KiB o cuando el archivo actual tiene un día o más.
            boolean rotate = length > 786432L;
            if (!rotate) {
                long currentTimeMillis = System.currentTimeMillis();
                long startedMs = prefs.getLong("inicio_archivo_ms", 0L);
                // Age rotation needs both the clock and the stored start time at or past a fixed
                // threshold, the same one below which formatEntry marks times with "?". An unset
                // start of 0 or a doubtful clock therefore never triggers it. A clock that is now
                // behind the start time also rotates.
                rotate = currentTimeMillis >= 1790812800000L && startedMs >= 1790812800000L && file.exists()
                        && (currentTimeMillis - startedMs >= 86400000L || currentTimeMillis < startedMs);
            }
            if (rotate) {
                // Shifts the chain: .6 is deleted, .5 becomes .6 and so on down to .1 becoming .2,
                // then the live file becomes .1, so at most six old files sit beside the live one.
                new File(this.logDir, "registro.6.log").delete();
                for (int i = 5; i > 0; i--) {
                    File rotated = new File(this.logDir, "registro." + i + ".log");
                    if (rotated.isFile()) {
                        rotated.renameTo(new File(this.logDir, "registro." + (i + 1) + ".log"));
                    }
                }
                file.renameTo(new File(this.logDir, "registro.1.log"));
                prefs.edit().putLong("inicio_archivo_ms", System.currentTimeMillis()).apply();
            }
            // After a rotation the live file is gone, so this re-stamps the start; it also stamps
            // a brand-new file before its first write.
            if (!file.exists()) {
                prefs.edit().putLong("inicio_archivo_ms", System.currentTimeMillis()).apply();
            }
            String text = entry + '\n';
            Charset charset = StandardCharsets.UTF_8;
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            try {
                fileOutputStream.write(text.getBytes(charset));
            } catch (Throwable th) {
                CloseableKt.closeFinally(fileOutputStream, th);
                throw th;
            }
            CloseableKt.closeFinally(fileOutputStream, null);
        } catch (Throwable th) {
            // Rethrows I/O and other failures unchanged without declaring them; AsyncLogTask and
            // logWarning catch them.
            throw sneakyThrow(th);
        }
    }

    public final ArrayList listLogFiles() {
        // Lists rotated files from .6 down to .1, then the live file, keeping only files that
        // exist, so the result runs oldest to newest.
        IntProgression rotatedList = RangesKt.downTo(6, 1);
        ArrayList collection = new ArrayList<>(CollectionUtil.sizeOrDefault(rotatedList));
        IntIterator it = rotatedList.iterator();
        while (it.hasNext()) {
            collection.add(new File(this.logDir, "registro." + it.nextInt() + ".log"));
        }

        ArrayList filtered = new ArrayList<>();
        for (Object next : collection) {
            if (((File) next).isFile()) {
                filtered.add(next);
            }
        }

        Iterable collection2 = Collections.singletonList(this.logFile);

        ArrayList filtered2 = new ArrayList<>();
        for (Object next2 : collection2) {
            if (((File) next2).isFile()) {
                filtered2.add(next2);
            }
        }

        ArrayList files = new ArrayList<>(filtered.size() + filtered2.size());
        files.addAll(filtered);
        files.addAll(filtered2);
        return files;
    }

    public final void log(String tipo, String texto) {
        // Both stamps are taken before queuing, so an entry keeps the time of the call even if the
        // scheduler runs it later.
        long ms = System.currentTimeMillis();
        long onMs = SystemClock.elapsedRealtime();
        Runnable command = new AsyncLogTask(this, tipo, texto, ms, onMs);
        this.scheduler.execute(command);
    }

    public final void logWarning(String aviso) {
        try {
            deliver("aviso", aviso, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    public final String formatEntry(String type, String text, long eventAtMs, long onMs) {
        // Layout is "date[?] · arranque N · encendida uptime · type · text". CR and LF in the text
        // become spaces so the text cannot split an entry across lines. recentEntries relies on
        // this when it reads files line by line and splits them on " · ".
        String time = this.dateFormat.format(new Date(eventAtMs));
        int intValue = ((Number) this.bootCounter.getValue()).intValue();
        return (eventAtMs < 1790812800000L ? time.concat("?") : time) + " \u00b7 "
                + (intValue >= 0 ? "arranque " + intValue : "arranque ?") + " \u00b7 encendida " + AppUtils.formatUptime(onMs)
                + " \u00b7 " + type + " \u00b7 " + text.replace('\n', ' ').replace('\r', ' ');
    }

    public final String formatRecord(LogLine item) {
        String type = item.type;
        Long ms = item.wallMs;
        long time = ms != null ? ms.longValue() : System.currentTimeMillis();
        Long l2 = item.onMs;
        long time2 = l2 != null ? l2.longValue() : SystemClock.elapsedRealtime();
        return formatEntry(type, item.text, time, time2);
    }

    public final synchronized void deliver(String tipo, String texto, long eventAtMs, long onMs) {
        List entries;
        // Immediate types skip the duplicate filter as a single entry; other types go to the
        // filter, and only the entries it returns are considered for writing now.
        if (immediateTypes.contains(tipo)) {
            LogLine elem = new LogLine(tipo, texto, null, null);
            entries = Collections.singletonList(elem);
        } else {
            entries = this.store.record(onMs, eventAtMs, tipo, texto, this.timeFormat.format(new Date(eventAtMs)));
        }

        for (LogLine s : (List<LogLine>) entries) {
            // Each entry must pass the limiter for its own type. If the limiter invokes the
            // callback, that string is appended as an "aviso" line with this event's stamps.
            if (this.throttle.allow(s.type, onMs, new WarningCallback(this, eventAtMs, onMs))) {
                appendLine(formatEntry(s.type, s.text, eventAtMs, onMs));
            }
        }
    }

    /** Últimas {@code limit} líneas, de las pendientes y de los archivos, en orden cronológico. */
    public final List recentEntries(String type, int limit) {
        synchronized (this) {
            // A null set from parseTypes means no type filter.
            Set allowed = AppUtils.parseTypes(type);
            ArrayDeque elem = new ArrayDeque();
            ArrayList summaries = this.store.pendingSummaries();

            ArrayList filtered = new ArrayList<>();
            for (Object s : summaries) {
                if (allowed != null && !allowed.contains(((LogLine) s).type)) {
                    continue;
                }
                filtered.add(s);
            }

            List sorted = CollectionsKt.sortedWith(filtered, new LogLineUptimeComparator(4));
            // Pushing the sorted pending entries last to first with addFirst leaves them in sorted
            // order; file lines pushed later land in front of them.
            for (Object s : CollectionsKt.asReversed(sorted)) {
                elem.addFirst(formatRecord((LogLine) s));
            }
            ArrayList files = listLogFiles();

            // Files are walked newest first and each file's lines last to first, all pushed to the
            // front, so the deque stays oldest-first while the newest lines are gathered first. An
            // unreadable file counts as empty.
            for (Object s : CollectionsKt.asReversed(files)) {
                Object result;
                try {
                    result = FilesKt.readLines((File) s, StandardCharsets.UTF_8);
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                if (result instanceof Result.Failure) {
                    result = Collections.emptyList();
                }
                List lines = (List) result;
                for (Object l : CollectionsKt.asReversed(lines)) {
                    String line = (String) l;
                    if (allowed != null) {
                        // Limit 5 keeps text containing " · " in the last piece, and index 3 is
                        // formatEntry's type field. "D · arranque 2 · encendida U · aviso · a · b"
                        // yields "aviso". A line with fewer than four fields yields "" and is
                        // dropped.
                        String category = (String) CollectionsKt.getOrNull(StringsKt.split(line, new String[]{" \u00b7 "}, false, 5), 3);
                        if (category == null) category = "";
                        if (!allowed.contains(category)) continue;
                    }
                    elem.addFirst(line);
                    // The limit is checked only as file lines are added, after all matching
                    // pending entries are in; a limit of 0 or less stops at the first file line.
                    if (elem.size() >= limit) return CollectionsKt.toList(elem);
                }
            }

            return CollectionsKt.toList(elem);
        }
    }

    public final long totalSize() {
        long length;
        // Taken under the same lock that deliver and flushPending hold while writing, so their
        // rotations do not rename files mid-sum.
        synchronized (this) {
            length = 0L;
            for (File file : (ArrayList<File>) listLogFiles()) {
                length += file.length();
            }
        }
        return length;
    }

    public final synchronized void flushPending() {
        long ms = System.currentTimeMillis();
        long onMs = SystemClock.elapsedRealtime();
        // Entries from flushExpired are written with the flush time as both stamps, not the
        // original event times.
        for (LogLine entry : (ArrayList<LogLine>) this.store.flushExpired(onMs)) {
            appendLine(formatEntry(entry.type, entry.text, ms, onMs));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
