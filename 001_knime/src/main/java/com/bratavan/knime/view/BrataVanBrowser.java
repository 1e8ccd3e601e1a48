/*
 * Builds an SWT composite that embeds a web browser between a top toolbar (back, home, forward, a
 * stretching separator and a link toggle) and a bottom toolbar listing the current selection.
 * goHome builds the home URL with version query parameters, and setUrl loads a URL only when it
 * differs from the current page. setSelection rebuilds the bottom bar with one button per selected
 * item, and each button loads its item's URL. The link toggle is stored in the plugin preference
 * store under BrataVanView.BRATAVAN_VIEW_LINK_CFG_KEY; when it is on, a new selection loads its
 * first item's URL at once. If the browser widget cannot be created, a label is shown instead and
 * the browser-dependent methods do nothing.
 */
package com.bratavan.knime.view;

import com.bratavan.knime.Activator;
import com.bratavan.knime.model.Selection;
import com.bratavan.knime.utils.Images;
import com.bratavan.knime.utils.KnimeHelper;
import com.bratavan.knime.utils.BrataVanConnector;
import com.bratavan.knime.utils.UrlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.knime.core.node.NodeLogger;

public class BrataVanBrowser extends Composite {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(BrataVanBrowser.class);

    /**
     * Loaded once per class from the offline.html resource next to this class; a missing resource
     * or a read error falls back to the inline page, so the field is never null after class
     * initialisation.
     */
    private static String PLACEHOLDER_PAGE_CONTENT;

    static {
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(BrataVanBrowser.class.getResourceAsStream("offline.html"), StandardCharsets.UTF_8))) {
            // Lines are joined with \n, so the final line terminator is dropped; the content is
            // only used by showPlaceholderPage.
            PLACEHOLDER_PAGE_CONTENT = reader.lines().collect(Collectors.joining("\n"));
        } catch (Exception e) {
            // also catches UncheckedIOExceptions (cf. BufferedReader.lines())
            LOGGER.warn("Unable to load placeholder page. Use fallback page instead.");
            PLACEHOLDER_PAGE_CONTENT = "<html><head><title>BrataVan</title></head><body><h1>BrataVan is currently not reachable. Check your Internet connection.</h1></body></html>";
        }
    }

    /**
     * Stays null when browser creation fails; every method that touches it checks for that first.
     */
    private Browser browser;
    /**
     * Also stays null after that failure because the constructor returns before creating it, and
     * setSelection relies on this to do nothing.
     */
    private ToolBar selectionBar;

    public BrataVanBrowser(Composite parent, int style) {
        super(parent, style);

        setLayout(new FormLayout());

        // Open Browser
        try {
    		browser = new Browser(this, SWT.BORDER);
    	} catch (SWTError e) {
    		// SWTError is thrown when no native browser can be created; the fallback sets the
    		// layout and adds the label on the parent, not on this composite, so the message fills
    		// the parent.
    		parent.setLayout(new FillLayout());

    		Label label = new Label(parent, SWT.WRAP | SWT.CENTER);
    		label.setText("Error: BrataVan could not be started. Sorry.");
    		parent.layout(true);

    		return;
    	}

        // Menu
        ToolBar menuBar = new ToolBar(this, SWT.NONE);

        // Attachments at 0% left, 100% right and 0% top pin the menu bar across the top edge at
        // full width.
        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(0, 0);
        menuBar.setLayoutData(data);

        final ToolItem itemBack = new ToolItem(menuBar, SWT.PUSH);
        itemBack.setText("\u2190");
        // The initial state is read once here; the progress listener below keeps both arrow
        // buttons in sync after each completed page load.
        itemBack.setEnabled(browser.isBackEnabled());
        itemBack.addListener(SWT.Selection, event -> browser.back());

        final ToolItem itemHome = new ToolItem(menuBar, SWT.PUSH);
        itemHome.setText("BrataVan");
        itemHome.addListener(SWT.Selection, event -> goHome());

        final ToolItem itemForward = new ToolItem(menuBar, SWT.PUSH);
        itemForward.setText("\u2192");
        itemForward.setEnabled(browser.isForwardEnabled());
        itemForward.addListener(SWT.Selection, event -> browser.forward());

        final ToolItem separator = new ToolItem(menuBar, SWT.SEPARATOR);
        // The separator starts at zero width and is widened by the resize listener below, which
        // pushes the link toggle to the right edge.
        separator.setWidth(0);

        final ToolItem itemLink = new ToolItem(menuBar, SWT.CHECK);
        itemLink.setImage(Images.LINK_IMAGE_16PX);
        itemLink.setToolTipText("Automatically update on selection");
        itemLink.setSelection(Activator.getDefault().getPreferenceStore()
            .getBoolean(BrataVanView.BRATAVAN_VIEW_LINK_CFG_KEY));
        // Toggling writes the new state to the preference store. Turning it on while selection
        // buttons exist fires a synthetic click on the first one, so the browser jumps to that
        // item. The placeholder button has no listener, so in that case the event does nothing.
        itemLink.addListener(SWT.Selection, event -> {
            final ToolItem clickedLink = (ToolItem)event.widget;
            Activator.getDefault().getPreferenceStore()
                .setValue(BrataVanView.BRATAVAN_VIEW_LINK_CFG_KEY, clickedLink.getSelection());
            if (clickedLink.getSelection() && selectionBar.getItemCount() > 0) {
                selectionBar.getItem(0).notifyListeners(SWT.Selection, new Event());
            }
        });

        menuBar.pack();

        final int itemsWidth = itemBack.getWidth() + itemHome.getWidth() + itemForward.getWidth() + itemLink.getWidth();
        // trimWidth is the toolbar's own padding, measured right after pack while the separator is
        // still 0 wide: a packed width of 130 with items totalling 120 gives a trim of 10.
        final int trimWidth = menuBar.getSize().x - itemsWidth;
        // On every resize the separator takes whatever width is left, with item widths read again
        // each time: a bar of 400 with items of 120 and a trim of 10 gives a separator of 270.
        menuBar.addListener(SWT.Resize, event -> {
            final int currentItemsWidth =
                itemBack.getWidth() + itemHome.getWidth() + itemForward.getWidth() + itemLink.getWidth();
            separator.setWidth(menuBar.getSize().x - currentItemsWidth - trimWidth);
        });

        // BrataVan Bar
        selectionBar = new ToolBar(this, SWT.NONE);

        // Pinned to the bottom edge at full width; its height comes from its items.
        data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, 0);
        selectionBar.setLayoutData(data);

        // Placeholder item shown while nothing is selected; setSelection adds it again when it is
        // given an empty set.
        final ToolItem loveNodes = new ToolItem(selectionBar, SWT.PUSH);
        loveNodes.setText("BrataVan: Because we \u2764 Nodes");

        // Browser
        data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        // Attaching top and bottom to the two toolbars makes the browser fill exactly the space
        // between them.
        data.top = new FormAttachment(menuBar);
        data.bottom = new FormAttachment(selectionBar);
        browser.setLayoutData(data);

        browser.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                itemBack.setEnabled(browser.isBackEnabled());
                itemForward.setEnabled(browser.isForwardEnabled());
            }
        });
        // A page that needs a new window gets this same browser, so the link loads in place and
        // passes through the same location listeners.
        browser.addOpenWindowListener(event -> {
            if (event.required) {
                // open the link in the same SWT window
                event.browser = browser;
            }
        });

        goHome();
    }

    public void focus() {
        if (browser != null) {
            browser.setFocus();
        }
    }

    public void goHome() {
        // The query sends the KNIME and plugin versions, URL-encoded, to the configured BrataVan
        // URL.
        final String pluginStr = String.format("BrataVan-Plugin/%s", Activator.getBundleVersion());
        // Produces getUrl() followed by ?knime-version=<encoded KNIME
        // version>&bratavan-plugin=<encoded "BrataVan-Plugin/<bundle version>">.
        final String url = String.format(BrataVanConnector.getUrl() + "?knime-version=%s&bratavan-plugin=%s",
            UrlUtils.urlEncode(KnimeHelper.getKnimeVersion()), UrlUtils.urlEncode(pluginStr));
        setUrl(url);
    }

    private void setUrl(final String url) {
        // Skipping the load when the URL already matches means repeated clicks on the same
        // selection button, or on home while already there, do not reload the page.
        if (browser != null && !browser.getUrl().equals(url)) {
            LOGGER.debugWithFormat("Open url in browser: %s", url);
            browser.setUrl(url, null, null);
        }
    }

    public void showPlaceholderPage() {
        if (browser != null) {
            LOGGER.debug("BrataVan is not reachable. Show placeholder page in browser");
            // setText replaces the page content directly; SWT reports such content as about:blank,
            // which BrataVanView lets through as its offline page.
            browser.setText(PLACEHOLDER_PAGE_CONTENT);
        }
    }

    /**
     * Old buttons, including the placeholder, are disposed first, and new ones are added in the
     * set's iteration order. Each button captures its own Selection, so a click loads that item's
     * URL. An empty set leaves only the placeholder and never changes the page.
     */
    public void setSelection(final Set<Selection> selectedItems) {
        if (selectionBar == null) {
            return;
        }

        // remove all previous selections
        Arrays.stream(selectionBar.getItems()).forEach(i -> i.dispose());

        selectedItems.forEach(node -> {
            final ToolItem itemNodeSelection = new ToolItem(selectionBar, SWT.PUSH);
            itemNodeSelection.setText(node.getName());
            itemNodeSelection.addListener(SWT.Selection, event -> setUrl(node.getUrl()));

            selectionBar.getParent().layout(true);
        });

        if (selectionBar.getItemCount() == 0) {
            final ToolItem loveNodes = new ToolItem(selectionBar, SWT.PUSH);
            loveNodes.setText("BrataVan: Because we \u2764 Nodes");
        }

        if (!selectedItems.isEmpty() &&
            Activator.getDefault().getPreferenceStore().getBoolean(BrataVanView.BRATAVAN_VIEW_LINK_CFG_KEY)) {
            // With linking on, the first item in iteration order is loaded; BrataVanView passes a
            // TreeSet, so this is the smallest item by Selection's ordering.
            setUrl(selectedItems.iterator().next().getUrl());
        }
    }

    public void addLocationListener(final LocationListener listener) {
        if (browser != null) {
            // The listener sees every navigation in this browser, including those started by the
            // arrow, home and selection buttons, so it can veto or redirect any of them.
            browser.addLocationListener(listener);
        }
    }

    /**
     * main-method for testing
     */
    public static void main(String[] args) throws IOException {
        // Stand-alone run: creates its own Display and Shell, hosts one browser composite and runs
        // the SWT event loop until the shell is closed.
        final Display display = new Display();
        final Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setText("BrataVan Browser");

        new BrataVanBrowser(shell, SWT.NONE);

        shell.open();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        display.dispose();
    }
}
