/*
 * Uploads a local explorer item, or a whole folder tree, to a WebDAV location as a long-running
 * Eclipse background job. run starts processRecursively on the root, which looks at each item's
 * type. Workflows and templates are exported to a temporary file and sent with uploadFile, plain
 * files are sent directly, and groups become remote directories whose children are walked
 * depth-first. Cancellation is polled between steps and surfaces as OperationCanceledException,
 * and the optional callback is told how run ended.
 */
package com.bratavan.knime.explorer.jobs;

import com.github.sardine.Sardine;
import com.bratavan.knime.explorer.WebDavFileStore;
import com.bratavan.knime.explorer.utils.ProgressMonitorUploadStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.actions.export.WorkflowExporter;

/**
 * Background job to upload files or a (nested) directory structure to BrataVan.
 * <p>
 * Workflows and workflow templates are exported to a temporary archive before uploading, files are uploaded
 * directly and workflow groups are created as directories whose children are processed recursively.
 */
public final class UploadJob extends Job {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(UploadJob.class);

	private final LocalExplorerFileStore source;
	private final WebDavFileStore target;
	/**
	 * May be null; callback() then does nothing.
	 */
	private final AbstractContentProvider.AfterRunCallback callback;
	private final boolean excludeDataInWorkflows;
	private final Sardine sardine;

	/**
	 * @param source the resource or nested structure to be uploaded
	 * @param target the target location on BrataVan
	 * @param excludeDataInWorkflows whether data is excluded when exporting workflows
	 * @param callback triggered after {@link #run(IProgressMonitor)} has finished
	 * @param sardine the WebDAV client used for communicating with the BrataVan Server
	 */
	public UploadJob(final LocalExplorerFileStore source, final WebDavFileStore target,
			final boolean excludeDataInWorkflows, final AbstractContentProvider.AfterRunCallback callback,
			final Sardine sardine) {
		super("Upload to BrataVan");
		this.target = Objects.requireNonNull(target);
		this.source = Objects.requireNonNull(source);
		this.excludeDataInWorkflows = excludeDataInWorkflows;
		this.callback = callback;
		this.sardine = Objects.requireNonNull(sardine);
		// Marks the job as long-running for the Eclipse scheduler, which favours shorter jobs over
		// it.
		this.setPriority(LONG);
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		try {
			processRecursively(source, target, monitor);
			callback(null);
			return Status.OK_STATUS;
		} catch (final OperationCanceledException e) {
			callback(e);
			return Status.CANCEL_STATUS;
		} catch (final CoreException | IOException e) {
			callback(e);
			return WebDavFileStore.makeStatus("Error during upload", e);
		}
	}

	private void processRecursively(
			final LocalExplorerFileStore source,
			final WebDavFileStore target,
			final IProgressMonitor monitor
	) throws IOException, OperationCanceledException, CoreException {
		LOGGER.debugWithFormat("processRecursively(%s,%s,\u2026)", source, target);
		checkIfCancelled(monitor);
		File tempFile = null;
		try {
			final AbstractExplorerFileInfo info = source.fetchInfo();
			if (info.isWorkflow() || info.isWorkflowTemplate()) {
				tempFile = File.createTempFile("BrataVanFile_" + source.getName(), null);
				final WorkflowExporter exporter = new WorkflowExporter(tempFile, source,
						Collections.singletonList(source), excludeDataInWorkflows);
				// The monitor is split 25/75 between export and upload; of 100 ticks, the export
				// consumes 25 and the transfer the remaining 75.
				final SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
				exporter.doFinish(subMonitor.split(25));
				// Checked again after the export, so a cancel during a long export skips the
				// upload.
				checkIfCancelled(monitor);
				uploadFile(info, target, tempFile, subMonitor.split(75), sardine);
			} else if (info.isFile()) {
				uploadFile(info, target, source.resolveToLocalFile(), monitor, sardine);
			} else if (info.isWorkflowGroup()) {
				final AbstractExplorerFileStore[] children = source.childStores(EFS.NONE, new NullProgressMonitor());
				// One tick for creating the directory plus one per child; with 3 children the
				// group has 4 ticks, and each child's subtree gets a split of 1.
				final SubMonitor subMonitor = SubMonitor.convert(monitor, children.length + 1);
				// The remote directory is created before any child is sent, because the children's
				// URLs lie inside it.
				sardine.createDirectory(target.getWebDavUrl());
				checkIfCancelled(monitor);
				subMonitor.worked(1);
				for (final AbstractExplorerFileStore child : children) {
					// Children of a local store are cast to LocalExplorerFileStore and the
					// target's child to WebDavFileStore, so both stores must yield these types.
					final LocalExplorerFileStore childStore = (LocalExplorerFileStore)child;
					final WebDavFileStore childTarget = (WebDavFileStore)target.getChild(childStore.getName());
					processRecursively(childStore, childTarget, subMonitor.split(1));
				}
			} else {
				throw new UnsupportedOperationException("Uploading this type is currently not implemented");
			}
		} finally {
			// Deletes the exported file whether the upload succeeded, failed or was cancelled;
			// tempFile stays null for files and groups, so nothing is deleted for them.
			Optional.ofNullable(tempFile).ifPresent(File::delete);
		}
	}

	private static void uploadFile(
			final AbstractExplorerFileInfo sourceInfo,
			final WebDavFileStore target,
			final File file,
			final IProgressMonitor monitor,
			final Sardine sardine
	) throws FileNotFoundException, OperationCanceledException, IOException {
		try (final InputStream stream = new ProgressMonitorUploadStream(file, monitor)) {
			final String sourceExtension = WebDavFileStore.getExtension(sourceInfo);
			// The target URL's extension is stripped and the source item's extension appended, the
			// same naming MoveOrCopyJob uses.
			final String targetUrl = WebDavFileStore.stripExtension(target.getWebDavUrl()) + sourceExtension;
			// No content type is sent and expect-continue is requested. The file length is passed
			// as the content length, so the body size is declared before streaming.
			sardine.put(targetUrl, stream, null, true, file.length());
		}
	}

	/**
	 * Turns a cancel request into OperationCanceledException, which run catches and maps to
	 * CANCEL_STATUS.
	 */
	private static void checkIfCancelled(final IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	private void callback(final Throwable t) {
		Optional.ofNullable(this.callback).ifPresent(callback -> callback.afterCompletion(t));
	}
}
