package org.knime.workbench.explorer.filesystem;

/** Stand-in for KNIME's RemoteExplorerFileInfo: what a server's item is, as its callers ask it. */
public abstract class RemoteExplorerFileInfo extends AbstractExplorerFileInfo {

    public abstract boolean isWorkflowJob();

    public abstract boolean isExecutable();

    public abstract boolean isExecuted();

    public abstract boolean isExecuting();

    public abstract boolean isConfigured();

    public abstract boolean isIdle();

    public abstract boolean isOutDated();

    public abstract boolean isReportWorkflow();

    /** A folder that others can read, shown with its own icon. */
    public abstract boolean isPublicDirectory();

    public abstract boolean isScheduledFlow();

    public abstract boolean hasNodeMessages();

    public abstract String getOwner();

    public abstract boolean isVanished();
}
