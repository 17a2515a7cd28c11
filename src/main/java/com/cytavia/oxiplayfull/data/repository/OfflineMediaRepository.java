/*
 * Caches the scanner's list of playable file paths and rescans only when forced, when the cache is
 * empty, or when more than 30 seconds have passed since the last scan. The method is synchronized,
 * so concurrent callers wait for one scan instead of scanning in parallel.
 */
package com.cytavia.oxiplayfull.data.repository;

import com.cytavia.oxiplayfull.offline.OfflineScanner;

import java.util.ArrayList;
import java.util.List;

public class OfflineMediaRepository {

    private static final long RESCAN_INTERVAL_MS = 30_000L;

    private final OfflineScanner scanner;
    private long lastScanAtMs = 0L;
    private List<String> cached = new ArrayList<>();

    public OfflineMediaRepository(OfflineScanner scanner) {
        this.scanner = scanner;
    }

    public synchronized List<String> getCachedOrScan(boolean force) {
        long now = System.currentTimeMillis();
        // An empty scan result leaves the cache empty, so every later call scans again until files
        // are found.
        if (force || cached.isEmpty() || now - lastScanAtMs > RESCAN_INTERVAL_MS) {
            cached = scanner.scanPlayableFiles();
            lastScanAtMs = now;
        }
        // Returns a copy, so a caller changing the list cannot alter the cache.
        return new ArrayList<>(cached);
    }
}
