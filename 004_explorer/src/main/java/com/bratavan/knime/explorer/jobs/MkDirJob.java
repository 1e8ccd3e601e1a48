/*
 * Creates one empty directory at the target's WebDAV URL as an Eclipse background job, and reports
 * an I/O failure as a returned error status instead of throwing it.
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

/** Background job to create an empty directory remotely. */
public final class MkDirJob extends Job {

	private final WebDavFileStore target;
	private final Sardine sardine;

	public MkDirJob(final WebDavFileStore target, final Sardine sardine) {
		super("Creating directory on BrataVan");
		this.target = Objects.requireNonNull(target);
		this.sardine = Objects.requireNonNull(sardine);
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		try {
			sardine.createDirectory(target.getWebDavUrl());
			return Status.OK_STATUS;
		} catch (final IOException e) {
			return WebDavFileStore.makeStatus(String.format("Error while creating directory %s",
					target.getFullName()), e);
		} finally {
			// This runs in finally, so the parent listing is refreshed after both success and
			// failure. target.getParent() is evaluated on the job thread when the method reference
			// is built, and only refresh runs on the UI thread, with syncExec blocking the job
			// until it finishes.
			Display.getDefault().syncExec(target.getParent()::refresh);
		}
	}
}
