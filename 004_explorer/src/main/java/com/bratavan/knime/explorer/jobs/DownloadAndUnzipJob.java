package com.bratavan.knime.explorer.jobs;

import com.github.sardine.Sardine;
import com.bratavan.knime.explorer.WebDavFileStore;
import com.bratavan.knime.explorer.utils.ProgressMonitorDownloadStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Background job that downloads an item into a new local temporary folder. Workflows and templates (archives)
 * are unzipped there and the result is the folder they hold; other items are stored as a file of their name.
 */
public final class DownloadAndUnzipJob extends Job {

	private final WebDavFileStore source;
	private final Sardine sardine;
	private File downloadResult;

	public DownloadAndUnzipJob(final WebDavFileStore source, final Sardine sardine) {
		super("Download from BrataVan");
		this.source = Objects.requireNonNull(source);
		this.sardine = Objects.requireNonNull(sardine);
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		try (InputStream stream = new ProgressMonitorDownloadStream(sardine.get(source.getWebDavUrl()), monitor)) {
			final Path dir = Files.createTempDirectory("BrataVanDownload_");
			if (source.getExtension().isEmpty()) {
				final Path file = dir.resolve(source.getName());
				Files.copy(stream, file);
				downloadResult = file.toFile();
			} else {
				downloadResult = unzip(stream, dir);
			}
			return Status.OK_STATUS;
		} catch (final IOException e) {
			return WebDavFileStore.makeStatus(String.format("Error while downloading %s", source.getFullName()), e);
		}
	}

	/** Unzips into the folder and returns the top folder of the archive. */
	private static File unzip(final InputStream stream, final Path dir) throws IOException {
		Path top = null;
		try (ZipInputStream zip = new ZipInputStream(stream)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				final Path target = dir.resolve(entry.getName());
				if (top == null) {
					top = dir.resolve(dir.relativize(target).getName(0));
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					Files.copy(zip, target);
				}
			}
		}
		if (top == null) {
			throw new IOException("Empty archive");
		}
		return top.toFile();
	}

	/** The local folder of the downloaded workflow (or the file), or null if the download failed. */
	public File getDownloadResult() {
		return downloadResult;
	}
}
