package org.knime.workbench.explorer.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for KNIME's LocalExplorerFileStore: an item on this computer, a file or folder; the children of a
 * workflow group are its entries but dot-files, a workflow or template has none.
 */
public abstract class LocalExplorerFileStore extends AbstractExplorerFileStore {

    protected LocalExplorerFileStore(final String mountID, final String fullPath) {
        super(mountID, fullPath);
    }

    @Override
    public abstract File toLocalFile(int options, IProgressMonitor monitor);

    @Override
    public File toLocalFile() {
        return toLocalFile(0, null);
    }

    @Override
    public AbstractExplorerFileInfo fetchInfo() {
        return new LocalExplorerFileInfo(toLocalFile());
    }

    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) {
        final String[] names = fetchInfo().isWorkflowGroup() ? toLocalFile().list() : null;
        return names == null ? EMPTY_STRING_ARRAY
            : Arrays.stream(names).filter(n -> !n.startsWith(".")).sorted().toArray(String[]::new);
    }

    @Override
    public abstract LocalExplorerFileStore getChild(String name);

    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        try {
            return new FileInputStream(toLocalFile());
        } catch (final IOException e) {
            throw new CoreException(Status.error(e.getMessage(), e));
        }
    }

    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        try (Stream<java.nio.file.Path> files = Files.walk(toLocalFile().toPath())) {
            for (final var file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (final IOException e) {
            throw new CoreException(Status.error(e.getMessage(), e));
        }
    }

    @Override
    public URI toURI() {
        return URI.create("knime://" + getMountID() + getFullName().replace(" ", "%20"));
    }

    @Override
    public void refresh() {
        if (getContentProvider() != null) {
            getContentProvider().refresh(this);
        }
    }
}
