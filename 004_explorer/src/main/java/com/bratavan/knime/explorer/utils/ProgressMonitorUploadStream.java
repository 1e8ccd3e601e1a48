/*
 * Wraps a local file as an upload stream that reports each byte read to an Eclipse progress
 * monitor sized to the file length, and aborts with an IOException when the monitor is canceled.
 * Every read checks for cancellation first, then delegates to the FileInputStream and counts the
 * bytes it returned. Close releases the file, then marks the monitor done.
 */
package com.bratavan.knime.explorer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public final class ProgressMonitorUploadStream extends InputStream {

    private final FileInputStream wrappedStream;
    private final SubMonitor progressMonitor;

    public ProgressMonitorUploadStream(final File file, final IProgressMonitor progressMonitor)
        throws FileNotFoundException {
        wrappedStream = new FileInputStream(Objects.requireNonNull(file));
        // The file is opened first, so a missing file has already thrown FileNotFoundException
        // before its length is read; the total is clamped to int range.
        this.progressMonitor = SubMonitor.convert(Objects.requireNonNull(progressMonitor), (int)Math.min(file.length(), Integer.MAX_VALUE));
    }

    @Override
    public int read() throws IOException {
        checkCanceled();
        try {
            return wrappedStream.read();
        } finally {
            progressMonitor.worked(1);
        }
    }

    private void checkCanceled() throws IOException {
        if (progressMonitor.isCanceled())
            throw new IOException("Upload was canceled.");
    }

    @Override
    public int read(final byte[] b, final int off, final int len)
        throws IOException {
        checkCanceled();
        final int numBytes = wrappedStream.read(b, off, len);
        progressMonitor.worked(numBytes);
        return numBytes;
    }

    @Override
    public void close() throws IOException {
        try {
            wrappedStream.close();
        } finally {
            progressMonitor.done();
        }
    }

    @Override
    public int available() throws IOException {
        return wrappedStream.available();
    }

}
