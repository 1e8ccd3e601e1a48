/*
 * Answers the explorer's questions about one remote item, using a Sardine DavResource that is null
 * when the item is absent or has not been loaded. An existing directory counts as a workflow
 * group. A non-directory whose name ends in .knwf is a workflow, one ending in .kntp is a
 * template, and any other non-directory is a plain file. Execution, job, node and snapshot queries
 * are fixed to false. Every item reports itself as modifiable and readable, whether it exists or
 * not.
 */
package com.bratavan.knime.explorer;

import com.github.sardine.DavResource;

import java.util.regex.Pattern;

import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;

public class WebDavFileInfo extends RemoteExplorerFileInfo {

    /**
     * A null value makes exists() false, and every type check below then returns false with it.
     */
    private final DavResource davResource;

    WebDavFileInfo(DavResource davResource) {
        this.davResource = davResource;
    }

    @Override
    public boolean isWorkflowJob() {
        return false;
    }

    @Override
    public boolean isExecutable() {
        return false;
    }

    @Override
    public boolean isExecuted() {
        return false;
    }

    @Override
    public boolean isExecuting() {
        return false;
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public boolean isOutDated() {
        return false;
    }

    @Override
    public boolean isReportWorkflow() {
        return false;
    }

    @Override
    public boolean isWorkflow() {
        if (exists() && !isDirectory() && hasExtension(".knwf")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isWorkflowGroup() {
        if (exists() && davResource.isDirectory()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isWorkflowTemplate() {
        if (exists() && !isDirectory() && hasExtension(".kntp")) {
            return true;
        }
        return false;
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
        // Only the two workflow extensions are excluded, so for an existing non-directory exactly
        // one of isWorkflow, isWorkflowTemplate and isFile holds.
        if (exists() && !isDirectory() && !hasExtension(".knwf") && !hasExtension(".kntp")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isReservedSystemItem() {
        return false;
    }

    @Override
    public boolean isModifiable() {
        return true;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }

    @Override
    public boolean exists() {
        return davResource != null;
    }

    @Override
    public boolean isDirectory() {
        return exists() && davResource.isDirectory();
    }

    @Override
    public boolean isPublicDirectory() {
        // Matches SPACE_PREFIX, then one segment without slashes, then "public" with an optional
        // trailing slash. For example "/space/u/public/" matches, but "/space/u/x/public" does
        // not.
        if (exists() && davResource.getPath().matches(Pattern.quote(WebDavFileStoreConfig.SPACE_PREFIX) + "[^\\/]+\\/public\\/?$")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isScheduledFlow() {
        return false;
    }

    @Override
    public boolean hasNodeMessages() {
        return false;
    }

    @Override
    public String getOwner() {
        return null;
    }

    @Override
    public boolean isVanished() {
        return false;
    }

    private boolean hasExtension(final String extension) {
        // Checks the raw WebDAV name, which still carries the extension that the store's own path
        // has stripped.
        if (this.davResource != null && this.davResource.getName().endsWith(extension)) {
            return true;
        }
        return false;
    }

}
