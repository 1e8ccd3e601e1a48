/*
 * Represents one item of the remote space tree as an Eclipse file store, and builds that tree
 * lazily from one recursive WebDAV listing. loadFromWebdav lists the whole subtree below this item
 * in a single request. It keeps the first entry as this item's resource and attaches each further
 * entry to the store of its parent, so all descendants are filled at once. All stores share one
 * lock around listing and child access. Copy, move, mkdir, delete and downloads are handed to
 * background jobs that use the config's Sardine client. A failed listing turns into a single
 * message child, unless the failure can be passed up to the root store for a refresh.
 */
package com.bratavan.knime.explorer;

import com.github.sardine.DavResource;
import com.github.sardine.impl.SardineException;
import com.bratavan.knime.explorer.jobs.BuildDownloadStreamJob;
import com.bratavan.knime.explorer.jobs.DeleteJob;
import com.bratavan.knime.explorer.jobs.DownloadAndUnzipJob;
import com.bratavan.knime.explorer.jobs.MkDirJob;
import com.bratavan.knime.explorer.jobs.MoveOrCopyJob;
import com.bratavan.knime.explorer.utils.Logger;
import com.bratavan.knime.explorer.utils.NoOpAuthenticator;
import com.bratavan.knime.utils.BrataVanConstants;
import com.bratavan.knime.utils.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.workflow.contextv2.HubSpaceLocationInfo;
import org.knime.core.node.workflow.contextv2.HubSpaceLocationInfoBuilderFactory;
import org.knime.core.node.workflow.contextv2.RestLocationInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteDownloadStream;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteUploadStream;
import org.knime.workbench.explorer.view.AbstractContentProvider;

@SuppressWarnings("restriction")
public class WebDavFileStore extends RemoteExplorerFileStore {

    private static final Logger LOGGER = Logger.create(WebDavFileStore.class);
    private final RemoteExplorerFileStore parent;
    private final WebDavFileStoreConfig config;
    /**
     * Shared by every store in the tree, because loadFromWebdav writes into the children lists of
     * other stores.
     */
    private final Object globalLock;

    /**
     * Null until a listing succeeds, and reset to null after a failed one. It also acts as the
     * "loaded" flag in loadFromWebdav and drives fetchInfo.
     */
    private DavResource resource;
    private List<AbstractExplorerFileStore> children = new ArrayList<>();
    /**
     * Set once a listing has been attempted, whether or not it succeeded.
     */
    private boolean refreshable = false;

    WebDavFileStore(final String mountID, final String path, final WebDavFileStoreConfig config,
            final DavResource resource, final RemoteExplorerFileStore parent, final Object lock) {
        super(Objects.requireNonNull(mountID), Objects.requireNonNull(path));
        this.config = Objects.requireNonNull(config);
        this.resource = resource;
        this.parent = parent;
        this.globalLock = lock;
    }

    @Override
    public String getRemoteHostID() {
        return null;
    }

    @Override
    public void copy(final IFileStore destination, final int options, final IProgressMonitor monitor) throws CoreException {
        // The job is only scheduled, so the copy may still be running on return. A destination of
        // any other store type throws ClassCastException at the cast.
        new MoveOrCopyJob(this, (WebDavFileStore) destination, MoveOrCopyJob.Operation.COPY, this.config.getSardine()).schedule();
    }

    @Override
    public RemoteDownloadStream openDownloadStream() throws CoreException {
        // The job is scheduled but not joined here, and the stream is taken straight from it.
        final BuildDownloadStreamJob job = new BuildDownloadStreamJob(this, this.config.getSardine());
        job.schedule();
        return job.getDownloadStream();
    }

    @Override
    public RemoteUploadStream openWorkflowUploadStream() throws CoreException {
        throw new UnsupportedOperationException("openWorkflowUploadStream is (currently) not supported");
    }

    @Override
    public RemoteUploadStream openFileUploadStream() throws CoreException {
        throw new UnsupportedOperationException("openFileUploadStream is (currently) not supported");
    }

    @Override
    public WebDavFileInfo fetchInfo() {
        // Built fresh on each call from the current resource, so it reflects the latest load.
        return new WebDavFileInfo(resource);
    }

    @Override
    public String createSnapshot(final String comment) throws CoreException {
        throw new UnsupportedOperationException("snapshots are (currently) not supported");
    }

    @Override
    public void replaceWithSnapshot(final String snapshotName) throws CoreException {
        throw new UnsupportedOperationException("snapshots are (currently) not supported");
    }

    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) throws CoreException {
        synchronized (globalLock) {
            // Lists only on first use; later calls reuse children until refresh forces a reload.
            loadFromWebdav(false);
            return children.stream()
                    .map(c -> c.getName())
                    .toArray(String[]::new);
        }
    }

    @Override
    public AbstractExplorerFileStore getChild(final String name) {
        synchronized (globalLock) {
            loadFromWebdav(false);
            return children.stream()
                    .filter(store -> store.getName().equals(name))
                    .findFirst()
                    .orElseGet(() -> new WebDavFileStore(getMountID(), getFullName() + "/" + name, config, null, this, globalLock));
        }
    }

    @Override
    public RemoteExplorerFileStore getParent() {
        return parent;
    }

    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        throw new UnsupportedOperationException("openInputStream is (currently) not supported");
    }

    @Override
    public AbstractExplorerFileStore mkdir(final int options, final IProgressMonitor monitor) throws CoreException {
        new MkDirJob(this, this.config.getSardine()).schedule();
        // Returns at once with this same store; the directory exists only after the job has run.
        return this;
    }

    @Override
    public OutputStream openOutputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        throw new UnsupportedOperationException("openOutputStream is (currently) not supported");
    }

    @Override
    public void move(final IFileStore destination, final int options, final IProgressMonitor monitor) throws CoreException {
        new MoveOrCopyJob(this, (WebDavFileStore) destination, MoveOrCopyJob.Operation.MOVE, this.config.getSardine()).schedule();
    }

    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        new DeleteJob(this, this.config.getSardine()).schedule();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof WebDavFileStore)) {
            return false;
        }
        final WebDavFileStore other = (WebDavFileStore) obj;
        // Identity is the mount and the path in it, which loading does not change (the WebDAV URL
        // gains a directory slash or an extension once the item is loaded).
        return Objects.equals(getMountID(), other.getMountID()) && Objects.equals(getFullName(), other.getFullName());
    }

    @Override
    public int hashCode() {
        // according to the hashCode() contract, the hash code must be the same for two objects which are equal
        return Objects.hash(getMountID(), getFullName());
    }

    @Override
    public void refresh() {
        synchronized (globalLock) {
            // The forced reload replaces children even when they are already loaded, and the view
            // update also runs inside the lock.
            loadFromWebdav(true);
            final AbstractContentProvider contentProvider = getContentProvider();

            if(null != contentProvider) {
                // update the view
                contentProvider.refresh(this);
            }
        }
    }

    public File resolveToLocalFile() throws CoreException {
        try {
            // Unlike the other jobs, this one is joined, so the caller blocks until the download
            // and unzip are done.
            final DownloadAndUnzipJob job = new DownloadAndUnzipJob(this, this.config.getSardine());
            job.schedule();
            job.join();
            return job.getDownloadResult();
        } catch (final InterruptedException e) {
            // An interrupt during join is wrapped as a CoreException with this plugin's status.
            throw newCoreException("Download interrupted", e);
        }
    }

    @Override
    public IFileStore getNativeFilestore() {
        return this;
    }

    @Override
    public URI toURI() {
        try {
            String uriPath = "knime://" + UrlUtils.urlEncodePathComponents(getMountID() + "/" + config.getUser() + getFullName());
            LOGGER.log("toURI(): %s", uriPath);
            return new URI(uriPath);
        } catch (final URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** load children from WebDAV */
    void loadFromWebdav(boolean force) {

        if(null != this.resource && !force) {
            // already loaded and no forced reload; just return
            return;
        }

        // Set before the request, so it holds even when the listing fails.
        refreshable = true;

        try {
            // depth -1: list the whole subtree
            final List<DavResource> resources = this.config.getSardine().list(getWebDavUrl(), -1);

            // A new list replaces the old one, so children from an earlier load are dropped rather
            // than duplicated.
            this.children = new ArrayList<>();
            // Sardine lists the requested resource first. Setting it here, before the loop, means
            // a getChild on this store during the loop returns without listing again.
            this.resource = resources.get(0);

            for (final DavResource rs : resources.subList(1, resources.size())) { // first list element is this folder
                // For example, the path "/space/u/a/flow.knwf" becomes "/a/flow.knwf" after
                // trimming, and then "/a/flow" after stripping.
                final String path = stripExtension(trimSpaceAndUserPrefix(rs.getPath()));
                // The parent path is relative to this store. For this store at "/a" and the child
                // "/a/b/c", it comes out as "/b".
                final IPath parentPath = getParentPath(getFullName(), path);
                final WebDavFileStore parent = (WebDavFileStore) getFileStore(parentPath);
                parent.children.add(new WebDavFileStore(getMountID(), path, this.config, rs, parent, globalLock));
            }
        } catch (final SardineException e) {
            this.resource = null;
            // A 404 means the folder is missing, so it is shown empty with no message.
            if (e.getStatusCode() == 404) {
                this.children = Collections.emptyList(); // this folder does not exist
            } else if (!propagateToRoot()) {
                if (e.getStatusCode() == 401) {
                    this.children = makeMessage("Could not login with the given credentials.");
                } else {
                    this.children = makeMessage(String.format("Received status code %s.", e.getStatusCode()));
                }
            }
        } catch (final IOException e) {
            this.resource = null;
            if (!propagateToRoot()) {
                this.children = makeMessage("Could not connect to BrataVan.");
            }
        } catch (final IllegalArgumentException e) {
            this.resource = null;
            if (!propagateToRoot()) {
                this.children = makeMessage(e.getMessage());
            }
        }
    }

    /** return true if notifying the root succeeded */
    private boolean propagateToRoot() {
        // make sure the root is refreshed if we've run into the same exception on a nested level
        if (getParent() != null && getContentProvider() != null) {
            // The root reloads in a forced refresh. A store without a parent never takes this
            // branch, so the chain ends there with a message.
            getContentProvider().getFileStore("/").refresh();
            return true;
        }
        return false;
    }

    private List<AbstractExplorerFileStore> makeMessage(final String message) {
        // The message is presented as the only child, so the explorer tree shows it in place of
        // content.
        return Collections.singletonList(getMessageFileStore(message));
    }

    /** returns a throwable wrapped in a CoreException */
    public static CoreException newCoreException(final String msg, final Throwable t) {
        return new CoreException(makeStatus(msg, t));
    }

    /** returns a throwable wrapped in a Status */
    public static Status makeStatus(final String msg, final Throwable t) {
        return new Status(Status.ERROR, "com.bratavan.knime.explorer", msg, t);
    }

    @Override
    public void saveJobAsWorkflow(final RemoteExplorerFileStore destination) throws CoreException {
        throw new UnsupportedOperationException("saveJobAsWorkflow is (currently) not supported");
    }

    @Override
    public void cancelExecution() throws CoreException {
        throw new UnsupportedOperationException("cancelExecution is (currently) not supported");
    }

    @Override
    public Optional<File> resolveToLocalFileConditional(final IProgressMonitor pm, final ZonedDateTime ifModifiedSince)
            throws CoreException {
        // ifModifiedSince is ignored, and the result is always present, since it comes from a full
        // resolveToLocalFile.
        return Optional.of(resolveToLocalFile());
    }

    @Override
    public Optional<? extends RestLocationInfo> locationInfo() {
        final URI itemUri = URI.create(getWebDavUrl());
        final String itemId = itemUri.getPath();
        // Describes the item as a Hub space item: repository "<bratavan url>/space/", workflow path
        // without the space prefix and extension, item id "*" plus the raw server path.
        final HubSpaceLocationInfo hubSpaceLocationInfo = HubSpaceLocationInfoBuilderFactory.create()
                .withRepositoryAddress(URI.create(config.getBrataVanUrl() + WebDavFileStoreConfig.SPACE_PREFIX))
                .withWorkflowPath("/" + stripExtension(trimSpacePrefix(itemId)))
                .withAuthenticator(new NoOpAuthenticator())
                .withDefaultMountId(getMountID())
                .withSpace("/", "*private")
                .withWorkflowItemId("*" + itemId)
                .withItemVersion(1)
                .build();
        LOGGER.log("locationInfo: %s", hubSpaceLocationInfo);
        return Optional.of(hubSpaceLocationInfo);
    }

    public String getExtension() {
        return getExtension(fetchInfo());
    }

    public static String getExtension(final AbstractExplorerFileInfo info) {
        // Both checks need an existing non-directory resource, so an unloaded item gives "".
        if (info.isWorkflowTemplate()) {
            return ".kntp";
        }
        if (info.isWorkflow()) {
            return ".knwf";
        }
        return "";
    }

    public String getWebDavUrl() {
        String webDavUrl = config.getBaseUrl().replaceAll("/$", "");
        webDavUrl = webDavUrl + UrlUtils.urlEncodePathComponents(getFullName()).replaceAll("/+", "/");
        webDavUrl = webDavUrl + (fetchInfo().isDirectory() ? "/" : getExtension());
        return webDavUrl;
    }

    public static String stripExtension(final String path) {
        String strippedPath = path;
        for (final String extension : BrataVanConstants.ALL_FILE_EXTENSIONS) {
            // Each extension is quoted and anchored at the end, so only a trailing extension is
            // removed and its dot is matched literally.
            strippedPath = strippedPath.replaceAll(Pattern.quote(extension) + "$", "");
        }
        return strippedPath;
    }

    boolean isRefreshable() {
        return refreshable;
    }

    /**
     * Get parent path relative to a root path.
     *
     * @return resolved parent path with the root path prefix removed
     */
    private static IPath getParentPath(final String rootPath, final String childPath) {
        // Path.append canonicalizes the "..". This requires childPath to start with rootPath: for
        // root "/a" and child "/a/b/c", "/a/b" is cut to "/b".
        final IPath parentPath = new Path(childPath).append("..");
        return new Path(parentPath.toString().substring(rootPath.length()));
    }

    static String trimSpaceAndUserPrefix(final String path) {
        // Anchored: removes the leading "/space/<user>" only, so a folder named "space" further down stays.
        return path.replaceFirst("^/space/[^/]+", "");
    }

    static String trimSpacePrefix(final String itemId) {
        // Unlike trimSpaceAndUserPrefix, this removes only "/space/", so the user segment stays.
        return itemId.replaceAll("^" + Pattern.quote(WebDavFileStoreConfig.SPACE_PREFIX), "");
    }
}
