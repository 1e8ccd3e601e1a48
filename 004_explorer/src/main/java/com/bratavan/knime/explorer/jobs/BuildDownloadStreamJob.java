/*
 * Opens a WebDAV GET of a file store's URL on a background job and hands out the resulting stream.
 * The caller schedules the job and then calls getDownloadStream, which joins it, turns a failed
 * result into a CoreException and wraps the stream. The caller then owns the wrapper and must
 * close it, which closes the stream from the server.
 */
package com.bratavan.knime.explorer.jobs;

import com.github.sardine.Sardine;
import com.bratavan.knime.explorer.WebDavFileStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.knime.workbench.explorer.filesystem.RemoteDownloadStream;

/** Background job that opens the download of an item; the stream is handed out once the job has run. */
public final class BuildDownloadStreamJob extends Job {

	private final WebDavFileStore source;
	private final Sardine sardine;
	/**
	 * Set by run only on success, and read only after join.
	 */
	private InputStream stream;

	public BuildDownloadStreamJob(final WebDavFileStore source, final Sardine sardine) {
		super("Download from BrataVan");
		this.source = Objects.requireNonNull(source);
		this.sardine = Objects.requireNonNull(sardine);
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		try {
			stream = sardine.get(source.getWebDavUrl());
			return Status.OK_STATUS;
		} catch (final IOException e) {
			return WebDavFileStore.makeStatus(String.format("Error while downloading %s", source.getFullName()), e);
		}
	}

	/** Waits for the job and returns the item's content; throws the job's error. */
	public RemoteDownloadStream getDownloadStream() throws CoreException {
		try {
			join();
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before failing, so that callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw WebDavFileStore.newCoreException("Download interrupted", e);
		}
		if (!getResult().isOK()) {
			throw new CoreException(getResult());
		}
		// Copied into a local for the anonymous wrapper, which passes reads and close straight to
		// it.
		final InputStream content = stream;
		return new RemoteDownloadStream() {
			@Override
			public int read() throws IOException {
				return content.read();
			}

			@Override
			public int read(final byte[] b, final int off, final int len) throws IOException {
				return content.read(b, off, len);
			}

			@Override
			public void close() throws IOException {
				content.close();
			}
		};
	}
}
