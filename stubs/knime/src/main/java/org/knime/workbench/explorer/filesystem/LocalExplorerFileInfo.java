package org.knime.workbench.explorer.filesystem;

import java.io.File;

/**
 * Stand-in for KNIME's LocalExplorerFileInfo: the kind of a local item from its folder: a workflow holds
 * workflow.knime, a template template.knime, other folders are workflow groups, and the rest files.
 */
final class LocalExplorerFileInfo extends AbstractExplorerFileInfo {

    private final File file;

    private final boolean template;

    LocalExplorerFileInfo(final File file) {
        this(file, false);
    }

    LocalExplorerFileInfo(final File file, final boolean template) {
        this.file = file;
        this.template = template;
    }

    @Override
    public boolean exists() {
        return file != null && file.exists();
    }

    @Override
    public boolean isDirectory() {
        return exists() && file.isDirectory();
    }

    @Override
    public boolean isWorkflow() {
        return isDirectory() && !isWorkflowTemplate() && new File(file, "workflow.knime").isFile();
    }

    @Override
    public boolean isWorkflowGroup() {
        return isDirectory() && !isWorkflow() && !isWorkflowTemplate();
    }

    @Override
    public boolean isWorkflowTemplate() {
        return isDirectory() && (template || new File(file, "template.knime").isFile());
    }

    @Override
    public boolean isNode() {
        return false;
    }

    @Override
    public boolean isMetaNode() {
        return false;
    }

    @Override
    public boolean isFile() {
        return exists() && file.isFile();
    }

    @Override
    public boolean isReservedSystemItem() {
        return false;
    }

    @Override
    public boolean isModifiable() {
        return exists();
    }

    @Override
    public boolean isReadable() {
        return exists();
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }
}
