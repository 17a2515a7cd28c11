package com.cytavia.oxiplayfull.player.srt;

import android.net.Uri;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;

/**
 * STAND-IN, not the real source. The real SrtDataSource wraps the native SRT library (libsrt over
 * JNI), which can't be had here. This one never connects: open() fails the way an unreachable
 * stream fails, with a "connection failed" DataSourceException (ERROR_CODE_IO_NETWORK_CONNECTION_FAILED).
 */
public final class SrtDataSource implements DataSource {

    public static final class Factory implements DataSource.Factory {
        @Override
        public DataSource createDataSource() {
            return new SrtDataSource();
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        throw new DataSourceException("SRT connection failed: " + dataSpec.uri + " (no libsrt)",
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException("SRT source is not open");
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public void close() {
    }
}
