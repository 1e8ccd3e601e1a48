package org.knime.workbench.explorer.filesystem;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/** Stand-in for KNIME's TmpLocalExplorerFile: a local file or folder outside every mount point. */
public class TmpLocalExplorerFile extends LocalExplorerFileStore {

    private final File file;

    private final boolean template;

    public TmpLocalExplorerFile(final File file) {
        this(file, false);
    }

    /** @param isTemplate whether the folder is a workflow template (a component or metanode) */
    public TmpLocalExplorerFile(final File file, final boolean isTemplate) {
        super("tmp", file.getAbsolutePath());
        this.file = file;
        this.template = isTemplate;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public File toLocalFile(final int options, final IProgressMonitor monitor) {
        return file;
    }

    @Override
    public AbstractExplorerFileInfo fetchInfo() {
        return new LocalExplorerFileInfo(file, template);
    }

    @Override
    public TmpLocalExplorerFile getChild(final String name) {
        return new TmpLocalExplorerFile(new File(file, name));
    }

    @Override
    public TmpLocalExplorerFile getParent() {
        return file.getParentFile() == null ? null : new TmpLocalExplorerFile(file.getParentFile());
    }
}
