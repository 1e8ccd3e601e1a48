package com.bratavan.knime.view;

import com.bratavan.knime.Configuration;
import com.bratavan.knime.model.Selection;
import com.bratavan.knime.model.Selection.Type;
import com.bratavan.knime.utils.KnimeHelper;
import com.bratavan.knime.utils.BrataVanConnector;
import com.bratavan.knime.utils.BrataVanUrlParser;
import com.bratavan.knime.utils.BrataVanUrlParser.BrataVanUrl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeFactory.NodeType;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.ui.node.workflow.NodeContainerUI;
import org.knime.core.ui.wrapper.NodeContainerWrapper;
import org.knime.workbench.editor2.editparts.NodeContainerEditPart;
import org.knime.workbench.repository.model.Category;
import org.knime.workbench.repository.model.IContainerObject;
import org.knime.workbench.repository.model.NodeTemplate;

public class BrataVanView extends ViewPart implements ISelectionListener, LocationListener, IPropertyChangeListener {

    public static final String ID = "com.bratavan.knime.view.bratavan";

    /**
     * Preference key for the state of the browser's link toggle; BrataVanBrowser also reads and
     * writes it.
     */
    public static final String BRATAVAN_VIEW_LINK_CFG_KEY = "brataVanViewLink";

    public static final boolean BRATAVAN_VIEW_LINK_DEFAULT = false;

    private static final NodeLogger LOGGER = NodeLogger.getLogger(BrataVanView.class);

    /**
     * Location reported for the placeholder page; changing lets it through so that the offline
     * page can show.
     */
    private static final String OFFLINE_PAGE_LOCATION = "about:blank";

    private BrataVanBrowser bratavanBrowser;

    /**
     * Set when a reachability check fails and cleared by a reconnect link; while it is set,
     * changing blocks every load except the offline page.
     */
    public boolean isOffline = false;

    @Override
    public void createPartControl(final Composite parent) {
        // The browser is created before the listeners are registered, because the location
        // listener is attached to it and selection events call into it.
        bratavanBrowser = new BrataVanBrowser(parent, SWT.NONE);

        Configuration.addPropertyChangeListener(this);
        bratavanBrowser.addLocationListener(this);
        getViewSite().getPage().addSelectionListener(this);
    }

    @Override
    public void setFocus() {
        // Set the focus
        if (bratavanBrowser != null) {
            bratavanBrowser.focus();
        }
    }

    @Override
    public void dispose() {
        // Removing the listeners before disposing keeps later selection or preference events away
        // from a disposed browser; nulling the field makes the handlers' null checks return early.
        Configuration.removePropertyChangeListener(this);
        getViewSite().getPage().removeSelectionListener(this);
        if (bratavanBrowser != null) {
            bratavanBrowser.dispose();
            bratavanBrowser = null;
        }
        super.dispose();
    }

    @Override
    public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
        if (bratavanBrowser == null) {
            return;
        }

        // A browser already disposed through its parent unregisters this listener, so no more
        // selections are delivered to it.
        if (bratavanBrowser != null && bratavanBrowser.isDisposed()) {
            getViewSite().getPage().removeSelectionListener(this);
            return;
        }

        // The TreeSet drops duplicates and orders items by Selection's natural ordering, which
        // decides the item setSelection loads first.
        final Set<Selection> selectedItems = new TreeSet<>();

        if (selection instanceof IStructuredSelection) {
            final IStructuredSelection structuredSelection = (IStructuredSelection)selection;
            final Iterator<?> selIt = structuredSelection.iterator();
            while (selIt.hasNext()) {
                final Object sel = selIt.next();
                // Only native nodes wrapped around a core NodeContainer are used; other workflow
                // node kinds are skipped.
                if (sel instanceof NodeContainerEditPart) {
                    final NodeContainerUI nodeContainerUI = ((NodeContainerEditPart)sel).getNodeContainer();
                    if (nodeContainerUI instanceof NodeContainerWrapper) {
                        @SuppressWarnings("unchecked")
                        final NodeContainerWrapper<? extends NodeContainer> nodeContainerWrapper =
                            (NodeContainerWrapper<?>)nodeContainerUI;
                        final NodeContainer nodeContainer = nodeContainerWrapper.unwrap();

                        if (nodeContainer instanceof NativeNodeContainer) {
                            final NativeNodeContainer nativeNodeContainer = (NativeNodeContainer)nodeContainer;
                            final NodeFactory<?> nodeFactory = nativeNodeContainer.getNode().getFactory();
                            // A working node's ID is its factory class name. For a missing node
                            // the ID is read from its settings file and the MISSING prefix is
                            // stripped from the name; the node is skipped if no ID is found.
                            if (nodeFactory.getType() != NodeType.Missing) {
                                final String factoryID = nodeFactory.getClass().getName();
                                selectedItems.add(new Selection(factoryID, nodeContainer.getName(), Type.NODE));
                            } else {
                                tryParseFactoryFromSettings(nativeNodeContainer.getNodeContainerDirectory())
                                    .ifPresent(factoryID -> selectedItems
                                        .add(new Selection(factoryID,
                                            nodeContainer.getName().replaceAll("^MISSING\\s+", ""), Type.NODE)));
                            }
                        }
                    }
                } else if (sel instanceof NodeTemplate) {
                    // Node repository entries already carry their ID.
                    final NodeTemplate templ = (NodeTemplate)sel;
                    selectedItems.add(new Selection(templ.getID(), templ.getName(), Type.NODE));
                } else if (sel instanceof Category) {
                    // Walks up the parents collecting IDs until null or the root ID "/", then
                    // reverses: category b under a under the root yields "a/b". A top-level
                    // "uncategorized" category becomes an empty path.
                    final Category category = (Category)sel;
                    final List<String> categoryPath = new ArrayList<>();
                    for (Object current = category; current != null
                        && !((IContainerObject)current).getID().equals("/"); current =
                            ((IContainerObject)current).getParent()) {
                        categoryPath.add(((IContainerObject)current).getID());
                    }
                    Collections.reverse(categoryPath);

                    String categoryPathID = String.join("/", categoryPath);
                    if (categoryPathID.equals("uncategorized")) {
                        categoryPathID = "";
                    }
                    selectedItems.add(new Selection(categoryPathID, category.getName(), Type.CATEGORY));
                }
            }
        }
        // When nothing is recognised, the previous selection bar stays untouched.
        if (selectedItems.isEmpty()) {
            return;
        }

        bratavanBrowser.setSelection(selectedItems);
    }

    /** Hack to extract factoryId from settings.xml. For nodes in any MISSING state. */
    private static Optional<String> tryParseFactoryFromSettings(final ReferencedFile nodeContainerDir) {
        final File pathToSettings = new File(nodeContainerDir.getFile().getAbsolutePath(), "settings.xml");
        try {
            final String xmlContent = FileUtils.readFileToString(pathToSettings, StandardCharsets.UTF_8);
            final Pattern pattern = Pattern.compile("<entry key=\"factory\" type=\"xstring\" value=\"([^\"]*)\"\\/>");
            final Matcher matcher = pattern.matcher(xmlContent);
            if (matcher.find()) {
                return Optional.of(matcher.group(1));
            }
        } catch (Exception e) {
            LOGGER.debug("Could not extract factory information from " + pathToSettings, e);
        }
        return Optional.empty();
    }

    @Override
    public void changing(final LocationEvent event) {
        // Checks run in this order and the first match wins. A reconnect link, with or without a
        // query, clears the offline flag and loads home instead of navigating.
        if (event.location.matches("bratavan://reconnect(\\?.*)?")) {
            event.doit = false;
            isOffline = false;
            bratavanBrowser.goHome();
        } else if (isOffline && !OFFLINE_PAGE_LOCATION.equals(event.location)) {
            // we have already reported the problem to the user; the offline page itself (loaded after
            // isOffline is set, as WebKit reports it later) may show
            event.doit = false;
        } else if (!OFFLINE_PAGE_LOCATION.equals(event.location) &&
            !BrataVanConnector.isBrataVanReachable()) {
            event.doit = false;
            bratavanBrowser.showPlaceholderPage();
            isOffline = true;
        } else if (event.location.startsWith("bratavan://")) {
            event.doit = false;
            installFeatureFromBrataVanUrl(event.location);
        } else if (isLeavingBrataVan(event)) {
            // Locations outside the base URL open externally; everything else loads normally in
            // the view.
            event.doit = false;
            openInExternalBrowser(event);
        }
    }

    /**
     * Failures are rethrown as IllegalStateException from inside the location listener.
     */
    private static void openInExternalBrowser(final LocationEvent event) {
        try {
            final URL url = new URL(event.location);
            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
        } catch (PartInitException e) {
            throw new IllegalStateException("Could not get external browser.", e);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Malformed URL: " + event.location, e);
        }
    }

    /**
     * This is a plain prefix test against BrataVanConnector.getUrl(). Any location that does not
     * start with it, other than about:blank, opens outside the view.
     */
    private static boolean isLeavingBrataVan(final LocationEvent event) {
        // any location below the configured BrataVan URL counts as staying on BrataVan
        return !event.location.startsWith(BrataVanConnector.getUrl()) && !OFFLINE_PAGE_LOCATION.equals(event.location);
    }

    @Override
    public void changed(final LocationEvent event) {
        // do nothing
    }

    /**
     * Runs in two phases. A parse failure (wrong action, missing updateSiteUrl or featureIds)
     * shows an "Invalid BrataVan URL" dialog and stops. Otherwise it opens either the install
     * dialog or the already-installed notice. Dependency URLs default to an empty list.
     */
    private void installFeatureFromBrataVanUrl(final String brataVanUrl) {
        final String updateSiteUrl;
        final List<String> featureIds;
        List<String> dependencyUpdateSiteUrls = Collections.emptyList();
        try {
            final BrataVanUrl parsedUrl = BrataVanUrlParser.parseUrl(brataVanUrl);
            if (!"install".equals(parsedUrl.actionName)) {
                throw new IllegalArgumentException(
                    "Invalid action name; expected 'install' instead of '" + parsedUrl.actionName + "'.");
            }
            updateSiteUrl = parsedUrl.getParameter("updateSiteUrl");
            if (updateSiteUrl == null) {
                throw new IllegalArgumentException("updateSiteUrl was missing!");
            }

            final String featureIdsString = parsedUrl.getParameter("featureIds");
            if (featureIdsString == null) {
                throw new IllegalArgumentException("featureIds was missing!");
            }
            // split keeps empty inner entries and drops trailing ones: "a,,b" gives three IDs
            // including an empty one, and "a,b," gives two.
            featureIds = Arrays.asList(featureIdsString.split(","));

            final String dependencyUrlsString = parsedUrl.getParameter("dependencyUrls");
            if (dependencyUrlsString != null) {
                dependencyUpdateSiteUrls = Arrays.asList(dependencyUrlsString.split(","));
            }
        } catch (Exception e) {
            openErrorDialog("Invalid BrataVan URL", e);
            return;
        }

        try {
            // The install dialog opens only when isFeaturesInstalled reports false for the list.
            if (!KnimeHelper.isFeaturesInstalled(featureIds)) {
                KnimeHelper.openInstallDialog(updateSiteUrl, featureIds, dependencyUpdateSiteUrls);
            } else {
                openAlreadyInstalledDialog();
            }
        } catch (Exception e) {
            // Failures from the check or the dialog get a message that points to manual
            // installation through the update site.
            final String message;
            if (updateSiteUrl == null) {
                message =
                    "We were not able to install this node. Please install it manually (“Help -> Install new software…”) using the update site displayed on BrataVan.";
            } else {
                message =
                    "We were not able to install this node. Please install it manually (“Help -> Install new software…”) using the following update site: "
                        + updateSiteUrl;
            }
            openErrorDialog(message, e);
        }
    }

    private void openAlreadyInstalledDialog() {
        final String message = "This node is already installed. Please check your node repository.";
        MessageDialog.openInformation(getSite().getWorkbenchWindow().getShell(), "Info", message);
    }

    private void openErrorDialog(final String message, final Throwable t) {
        // Each stack frame becomes a child ERROR status, so the dialog's details list the trace
        // line by line under the throwable's toString.
        final List<Status> statuses = Arrays.stream(t.getStackTrace())
            .map(element -> new Status(IStatus.ERROR, "com.bratavan.knime.plugin", element.toString()))
            .collect(Collectors.toList());

        final MultiStatus status = new MultiStatus("com.bratavan.knime.plugin", IStatus.ERROR,
            statuses.toArray(new Status[]{}), t.toString(), t);
        ErrorDialog.openError(getSite().getShell(), "Error", message, status);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Property events that arrive after dispose are ignored by this null check.
        if (bratavanBrowser != null) {
            // The "brataVanUrl" key changes the base URL, so the home page is reloaded at the new
            // address.
            if ("brataVanUrl".equals(event.getProperty())) {
                bratavanBrowser.goHome();
            }
        }
    }
}
