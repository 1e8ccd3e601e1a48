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

/** Background job to delete a file or directory remotely. */
public final class DeleteJob extends Job {

	private final WebDavFileStore target;
	private final Sardine sardine;

	public DeleteJob(final WebDavFileStore target, final Sardine sardine) {
		super("Deleting item on BrataVan");
		this.target = Objects.requireNonNull(target);
		this.sardine = Objects.requireNonNull(sardine);
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		try {
			sardine.delete(target.getWebDavUrl());
			return Status.OK_STATUS;
		} catch (final IOException e) {
			return WebDavFileStore.makeStatus(String.format("Error while deleting %s", target.getFullName()), e);
		} finally {
			// As in MkDirJob: the parent shows the server state whether or not the delete succeeded.
			Display.getDefault().syncExec(target.getParent()::refresh);
		}
	}
}
