/*
 * Wraps a download stream so that each read reports the bytes consumed to an Eclipse progress
 * monitor and fails with an IOException once the monitor is canceled. The constructor sizes the
 * monitor from the content length when the stream is a Sardine ContentLengthInputStream. Reads
 * check for cancellation before they delegate, and close marks the monitor done even if closing
 * the wrapped stream throws.
 */
package com.bratavan.knime.explorer.utils;

import com.github.sardine.impl.io.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ProgressMonitorDownloadStream  extends InputStream {

    private final InputStream stream;
    private final SubMonitor progressMonitor;

    public ProgressMonitorDownloadStream(final InputStream stream,
        final IProgressMonitor progressMonitor) {
        this.stream = Objects.requireNonNull(stream);
        final long length = tryGetLength(stream);
        // SubMonitor takes an int work total, so lengths above Integer.MAX_VALUE are clamped to
        // it.
        this.progressMonitor = SubMonitor.convert(Objects.requireNonNull(progressMonitor), (int)Math.min(length, Integer.MAX_VALUE));
    }

    private static long tryGetLength(final InputStream stream) {
        long length = -1;
        if (stream instanceof ContentLengthInputStream) {
            // A null length is reported as -1, the same result as for any other stream type.
            length = Optional.ofNullable(((ContentLengthInputStream) stream).getLength()).orElse(-1L);
        }
        return length;
    }

    @Override
    public int read() throws IOException {
        checkCanceled();
        try {
            return stream.read();
        }
        finally {
            // Sitting in finally, this counts one unit even when the read throws or returns -1 at
            // end of stream.
            progressMonitor.worked(1);
        }
    }

    @Override
    public int read(final byte[] b, final int off, final int len)
        throws IOException {
        checkCanceled();
        final int numBytes = stream.read(b, off, len);
        progressMonitor.worked(numBytes);
        return numBytes;
    }


    @Override
    public void close() throws IOException {
        try {
            stream.close();
        } finally {
            progressMonitor.done();
        }
    }
    private void checkCanceled() throws IOException {
        if (progressMonitor.isCanceled())
            throw new IOException("Download was canceled.");
    }
}
