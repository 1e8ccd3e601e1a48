/*
 * Moves or copies one remote item to a new location as an Eclipse background job, choosing the
 * WebDAV call from the operation given at construction. The destination URL is built from the
 * destination store but carries the source's extension. An I/O failure becomes an error status,
 * and in every outcome the affected parent listings are refreshed on the UI thread.
 */
package com.bratavan.knime.explorer.jobs;

import com.github.sardine.Sardine;
import com.bratavan.knime.explorer.WebDavFileStore;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/** Background job to move or copy a file remotely. */
public final class MoveOrCopyJob extends Job {

	/** Moving or copying */
	public enum Operation {
		MOVE, COPY
	}

	private final WebDavFileStore source;
	private final WebDavFileStore destination;
	private final Operation operation;
	private final Sardine sardine;

	public MoveOrCopyJob(final WebDavFileStore source, final WebDavFileStore destination,
			final Operation operation, final Sardine sardine) {
		super("Move/copy item on BrataVan");
		this.source = Objects.requireNonNull(source);
		this.destination = Objects.requireNonNull(destination);
		this.operation = Objects.requireNonNull(operation);
		this.sardine = Objects.requireNonNull(sardine);
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		try {
			final String sourceUrl = source.getWebDavUrl();
			// The destination takes the source's extension; one it already carries (a loaded item) is
			// stripped first, so the extension is not doubled.
			final String destinationUrl = WebDavFileStore.stripExtension(destination.getWebDavUrl()) + source.getExtension();
			// COPY is the enum's only other value, so the else branch handles it.
			if (operation == Operation.MOVE) {
				sardine.move(sourceUrl, destinationUrl);
			} else {
				sardine.copy(sourceUrl, destinationUrl);
			}
			return Status.OK_STATUS;
		} catch (final IOException e) {
			return WebDavFileStore.makeStatus(String.format("Error while moving/copying %s to %s",
					source.getFullName(), destination.getFullName()), e);
		} finally {
			Display.getDefault().syncExec(() -> {
				// When source and destination share a parent, that listing is refreshed once; when
				// they differ, the destination's parent is refreshed and then the source's.
				if (!Objects.equals(source.getParent(), destination.getParent())) {
					destination.getParent().refresh();
				}
				source.getParent().refresh();
			});
		}
	}
}
