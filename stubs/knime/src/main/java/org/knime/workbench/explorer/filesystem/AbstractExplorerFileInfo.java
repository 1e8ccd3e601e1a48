package org.knime.workbench.explorer.filesystem;

import org.eclipse.core.filesystem.provider.FileInfo;

/** Stand-in for KNIME's AbstractExplorerFileInfo: what kind of item an explorer store is. */
public abstract class AbstractExplorerFileInfo extends FileInfo {

    public abstract boolean isWorkflow();

    public abstract boolean isWorkflowGroup();

    public abstract boolean isWorkflowTemplate();

    public abstract boolean isNode();

    public abstract boolean isMetaNode();

    public abstract boolean isFile();

    public abstract boolean isReservedSystemItem();

    public abstract boolean isModifiable();

    public abstract boolean isReadable();

    public abstract boolean isSnapshot();
}
