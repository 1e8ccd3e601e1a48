package org.knime.workbench.explorer.view.actions.export;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

/**
 * Stand-in for KNIME's WorkflowExporter: zips local workflows, templates and groups into an archive (.knwf),
 * each entry under its path from the export root's parent; without data, the folders named "data" stay out.
 */
public final class WorkflowExporter {

    private final File destination;

    private final AbstractExplorerFileStore root;

    private final List<AbstractExplorerFileStore> elements;

    private final boolean excludeData;

    public WorkflowExporter(final File destination, final AbstractExplorerFileStore root,
        final List<AbstractExplorerFileStore> elements, final boolean excludeData) {
        this.destination = destination;
        this.root = root;
        this.elements = elements;
        this.excludeData = excludeData;
    }

    public void doFinish(final IProgressMonitor monitor) throws IOException, CoreException {
        final Path base = root.toLocalFile().toPath().getParent();
        try (OutputStream file = Files.newOutputStream(destination.toPath());
                ZipOutputStream zip = new ZipOutputStream(file);) {
            for (final AbstractExplorerFileStore element : elements) {
                try (Stream<Path> paths = Files.walk(element.toLocalFile().toPath())) {
                    for (final Path path : paths.sorted().toList()) {
                        final String name = base.relativize(path).toString().replace(File.separatorChar, '/');
                        if (excludeData && ("/" + name + "/").contains("/data/")) {
                            continue;
                        }
                        zip.putNextEntry(new ZipEntry(Files.isDirectory(path) ? name + "/" : name));
                        if (Files.isRegularFile(path)) {
                            Files.copy(path, zip);
                        }
                        zip.closeEntry();
                    }
                }
            }
        }
        monitor.done();
    }
}
