/*
 * Builds a preference page that shows the state of the embedded MCP server, lets the user switch
 * it on and off, and copies its URL, token or a client setup to the clipboard. createContents lays
 * out the widgets once and then calls update. update rereads ServerComponent on every call and
 * refreshes each text, visibility and enabled state from it. The copy, show and renew handlers and
 * performOk also read the server fresh instead of holding a captured copy, then call update, so
 * the page follows whichever server is running after Apply. The widget fields and tokenShown are
 * the page's only shared state, and the widget fields exist only after createContents has run.
 */
package com.bratavan.knime.mcp;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preferences page for the embedded MCP server: turning it on and off, showing where its connection details come
 * from, and copying the setup that lets an MCP client reach it. The server is the {@link ServerComponent}; this page
 * looks at it, stores the switch, and on Apply starts or stops the server.
 */
public final class McpPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private static final String PRODUCT_PAGE = "https://vendor.example/product/mcp";

    /** The running server's details, fixed for as long as the page shows them. */
    private record Running(String url, int port, String token, boolean tokenGiven, boolean fellBack) {
        Running(final ServerComponent.Running running) {
            this(running.url(), running.port(), running.token(), running.tokenGiven(), running.fellBackToFreePort());
        }
    }

    private Button enabled;
    private Text url;
    private Text token;
    private Label status;
    private Label origin;
    private Combo client;
    private Label hint;
    private Button copySetup;
    private Button copyUrl;
    private Button copyToken;
    private Button showToken;
    /**
     * Chooses between the real token and dots in the token field. The Show/Hide button flips it
     * and update reads it; it starts false, so the token is hidden when the page opens.
     */
    private boolean tokenShown;
    private Link renew;

    @Override
    public void init(final IWorkbench workbench) {
        // This page has no defaults to restore.
        noDefaultButton();
        // getBundle returns null when the class is not loaded from an OSGi bundle, and the page
        // then keeps no icon.
        final var bundle = FrameworkUtil.getBundle(McpPreferencePage.class);
        if (bundle != null) {
            setImageDescriptor(ImageDescriptor.createFromURL(bundle.getEntry("icons/mcp.png")));
        }
    }

    @Override
    protected Control createContents(final Composite parent) {
        final var page = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(page);

        wrapped(page,
            "An AI agent can work in this KNIME through this server, with the same access as you: it can run code "
                + "and read and write files as your user. The server listens on this computer only and asks every "
                + "client for a token. Connect only agents you trust.");

        enabled = new Button(page, SWT.CHECK);
        enabled.setText("Run the MCP server");
        GridDataFactory.fillDefaults().indent(0, 8).applyTo(enabled);
        // When the system property decides, the checkbox mirrors whether the server actually runs
        // rather than the stored preference, and it is disabled. performOk treats a disabled
        // checkbox as the signal to save nothing.
        final var byProperty = Settings.enabledByProperty(System.getProperties());
        enabled.setSelection(byProperty ? running() != null : Preferences.enabled());
        enabled.setEnabled(!byProperty);
        if (byProperty) {
            wrapped(page,
                "KNIME was started with -Dcom.bratavan.knime.mcp.enabled"
                    + ", which decides instead of this setting.");
        } else {
            wrapped(page,
                "While this is checked, the server also starts with KNIME. Instead of this setting, you can add -D"
                    + "com.bratavan.knime.mcp.enabled=true to knime.ini, which also works without a user interface.");
        }

        final var connection = section(page, "Connection");
        status = new Label(connection, SWT.WRAP);
        // Each full-width note spans all four columns of the section grid and wraps at a 400-pixel
        // width hint, so long text grows downward instead of widening the page.
        GridDataFactory.fillDefaults().span(4, 1).grab(true, false).hint(400, SWT.DEFAULT).applyTo(status);

        origin = new Label(connection, SWT.WRAP);
        GridDataFactory.fillDefaults().span(4, 1).grab(true, false).hint(400, SWT.DEFAULT).applyTo(origin);

        label(connection, "URL");
        url = readOnly(connection);
        // The URL spans two columns so that its row (label, URL, Copy) fills the same four columns
        // as the token row (label, token, Show, Copy).
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(url);
        copyUrl = button(connection, "Copy");
        // Read from the running server, not a captured URL: Apply can replace the server while the page stays open.
        copyUrl.addListener(SWT.Selection, e -> copyField(copyUrl, running().url()));

        label(connection, "Token");
        token = readOnly(connection);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(token);
        showToken = button(connection, "Show");
        showToken.addListener(SWT.Selection, e -> {
            tokenShown = !tokenShown;
            update();
        });
        copyToken = button(connection, "Copy");
        copyToken.addListener(SWT.Selection, e -> copyField(copyToken, running().token()));
        // Equal width: "Hide" and "Copied" must not resize the page.
        int width = 0;
        for (final var each : new Button[] { copyUrl, showToken, copyToken }) {
            final var text = each.getText();
            each.setText("Copied");
            width = Math.max(width, each.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            each.setText(text);
        }
        for (final var each : new Button[] { copyUrl, showToken, copyToken }) {
            GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).indent(0, buttonIndent()).hint(width, SWT.DEFAULT)
                .applyTo(each);
        }

        // An empty label fills the first column so the renew link starts under the fields and
        // spans the remaining three.
        new Label(connection, SWT.NONE);
        renew = new Link(connection, SWT.NONE);
        renew.setText("<a>Renew the token</a> to lock out every client that knew the old one");
        GridDataFactory.fillDefaults().span(3, 1).applyTo(renew);
        renew.addListener(SWT.Selection, e -> renewToken());

        final var setup = section(page, "Set Up Your Client");
        label(setup, "Client");
        client = new Combo(setup, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The combo lists the clients in enum order, so selection index i maps back to values()[i]
        // in selectedClient.
        for (final var each : ClientSetup.Client.values()) {
            client.add(each.label);
        }
        client.select(0);
        client.addListener(SWT.Selection, e -> showHint());
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(client);
        copySetup = button(setup, "Copy Setup");
        // The setup text is built at click time from the current server URL and token, so a
        // renewed token or a replaced server goes into the copy.
        copySetup.addListener(SWT.Selection,
            e -> copyField(copySetup, selectedClient().setup(running().url(), running().token())));
        // The width hint fixes the button at the size of its "Copy Setup" text, so the shorter
        // "Copied" label does not shrink it.
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER)
            .hint(copySetup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, SWT.DEFAULT).applyTo(copySetup);
        // The first empty label fills the fourth column of the client row and the second fills the
        // first column of the next row. The hint therefore starts under the combo and spans the
        // last three columns.
        new Label(setup, SWT.NONE);
        new Label(setup, SWT.NONE);
        hint = new Label(setup, SWT.WRAP);
        GridDataFactory.fillDefaults().span(3, 1).grab(true, false).hint(400, SWT.DEFAULT).applyTo(hint);
        // Fills the hint for the preselected first client.
        showHint();

        final var product = new Link(page, SWT.NONE);
        product.setText("<a>Product page and setup guides</a>");
        GridDataFactory.fillDefaults().indent(0, 12).applyTo(product);
        product.addListener(SWT.Selection, e -> Program.launch(PRODUCT_PAGE));

        // update touches every widget, so it can run only here, after all of them exist.
        update();
        return page;
    }

    /** The running server's details, or {@code null} while it is off. */
    private static Running running() {
        // Returns null while the server is off. update enables the copy buttons only when this was
        // non-null.
        final var running = ServerComponent.running();
        return running == null ? null : new Running(running);
    }

    /**
     * Brings the page in line with the running server: nothing to connect to when it is off; otherwise the
     * connection details and where the port and token come from.
     */
    private void update() {
        final var running = running();
        final String note;
        // Three cases: the server is off, it fell back to another port, or nothing needs saying.
        // In the fallback case the note names the actual port; if running.port() is 7300, it says
        // this KNIME listens on port 7300.
        if (running == null) {
            note = "The server is off. Check the box above and click Apply; the URL and token to set up your MCP "
                + "client then appear here.";
        } else if (running.fellBack()) {
            note = "Port " + Settings.DEFAULT_PORT + " is in use, so this KNIME listens on port " + running.port()
                + ". A client set up for " + Settings.DEFAULT_PORT + " does not reach it; set up your client with "
                + "the URL below.";
        } else {
            note = "";
        }
        status.setText(note);
        status.setVisible(!note.isEmpty());
        ((GridData)status.getLayoutData()).exclude = note.isEmpty();

        final var how = running == null ? "" : howItWasStarted(running);
        origin.setText(how);
        origin.setVisible(!how.isEmpty());
        ((GridData)origin.getLayoutData()).exclude = how.isEmpty();

        url.setText(running == null ? "" : running.url());
        // Dots as long as the token: revealing must not move the layout.
        token.setText(running == null ? "" : tokenShown ? running.token() : "•".repeat(running.token().length()));
        showToken.setText(tokenShown ? "Hide" : "Show");
        showToken.setEnabled(running != null);
        copyUrl.setEnabled(running != null);
        copyToken.setEnabled(running != null);
        copySetup.setEnabled(running != null);
        final var given = running != null && running.tokenGiven();
        // A token set by the system property cannot be renewed, so the link loses its anchor and
        // is disabled. The link is also disabled while the server is off.
        renew.setText(given
            ? "The token is set by -Dcom.bratavan.knime.mcp.token and cannot be renewed here"
            : "<a>Renew the token</a> to lock out every client that knew the old one");
        renew.setEnabled(running != null && !given);
        // status's parent is the connection section. Laying it out with changed set to true
        // resizes the relabelled and newly excluded rows; without this, new text could be clipped.
        status.getParent().layout(true, true);
    }

    /** How the running server's port and token came about, from the process properties it now holds. */
    private static String howItWasStarted(final Running running) {
        // The port sentence checks only whether the property is present and not blank, so a blank
        // value is reported as the default. The token file comes from Settings built from the same
        // properties.
        final var properties = System.getProperties();
        final var how = new StringBuilder();
        how.append(properties.getProperty("com.bratavan.knime.mcp.port", "").isBlank()
            ? "Port " + running.port() + " is the default. "
            : "Port " + running.port() + " is set by -Dcom.bratavan.knime.mcp.port. ");
        how.append(running.tokenGiven()
            ? "The token is set by -Dcom.bratavan.knime.mcp.token."
            : "The token is stored in " + Settings.from(properties, true).tokenFile() + ".");
        if (Settings.readOnly(properties)) {
            how.append(" Read-only: only tools that read are offered.");
        }
        return how.toString();
    }

    /**
     * Replaces the token through ServerComponent only after the user confirms. Checked IO failures
     * and runtime failures appear in a dialog instead of propagating, and update runs either way,
     * so the fields show whichever token is now in effect.
     */
    private void renewToken() {
        if (!MessageDialog.openConfirm(getShell(), "Renew Token",
            "Clients set up with the current token can no longer connect until you set them up again. This "
                + "takes effect right away; Cancel does not undo it. Renew the token?")) {
            return;
        }
        try {
            ServerComponent.renewToken();
        } catch (final IOException | RuntimeException e) {
            MessageDialog.openError(getShell(), "Renew Token", "Could not renew the token: " + e);
        }
        update();
    }

    @Override
    public boolean performOk() {
        // Apply saves the setting and starts or stops the server right away. A -D setting owns the switch, so there
        // is nothing to decide here.
        if (enabled == null || !enabled.isEnabled()) {
            return true;
        }
        // The preference is written only when it differs from the stored value. If saving fails,
        // returning false keeps the page open and leaves the server untouched.
        final var wanted = enabled.getSelection();
        if (wanted != Preferences.enabled()) {
            try {
                Preferences.setEnabled(wanted);
            } catch (final BackingStoreException e) {
                MessageDialog.openError(getShell(), "MCP Server", "Could not save the setting: " + e);
                return false;
            }
        }
        // This parses as (running() != null) != wanted, so apply is called only when the running
        // state differs from the wanted one; checked and already running does nothing. A false
        // result from apply on that change raises the error.
        if (running() != null != wanted && !ServerComponent.apply(wanted)) {
            MessageDialog.openError(getShell(), "MCP Server",
                "The MCP server could not start; knime.log says why.");
        }
        update();
        return true;
    }

    /**
     * Creates a four-column grid with a bold heading and a horizontal rule, each spanning all four
     * columns. Callers then fill the rows below in steps of four cells.
     */
    private static Composite section(final Composite parent, final String title) {
        final var section = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(4).spacing(8, 6).applyTo(section);
        GridDataFactory.fillDefaults().grab(true, false).indent(0, 12).applyTo(section);
        final var heading = new Label(section, SWT.NONE);
        heading.setText(title);
        heading.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        GridDataFactory.fillDefaults().span(4, 1).applyTo(heading);
        final var rule = new Label(section, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridDataFactory.fillDefaults().span(4, 1).grab(true, false).applyTo(rule);
        return section;
    }

    private static Label label(final Composite parent, final String text) {
        final var label = new Label(parent, SWT.NONE);
        label.setText(text);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(label);
        return label;
    }

    private static void wrapped(final Composite parent, final String text) {
        final var label = new Label(parent, SWT.WRAP);
        label.setText(text);
        GridDataFactory.fillDefaults().grab(true, false).hint(400, SWT.DEFAULT).applyTo(label);
    }

    private static Text readOnly(final Composite parent) {
        final var text = new Text(parent, SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
        return text;
    }

    private static Button button(final Composite parent, final String text) {
        final var button = new Button(parent, SWT.PUSH);
        button.setText(text);
        return button;
    }

    /** Extra top indent for the buttons next to the fields on macOS. */
    private static int buttonIndent() {
        // Returns 4 when SWT runs on macOS ("cocoa") and 0 elsewhere.
        return SWT.getPlatform().equals("cocoa") ? 4 : 0;
    }

    /**
     * Puts the text on the clipboard and shows "Copied" on the button for two seconds. The timer
     * restores the earlier label unless the button has been disposed by then, for example because
     * the page closed.
     */
    private void copyField(final Button button, final String text) {
        toClipboard(text);
        final var label = button.getText();
        // A click while "Copied" shows leaves the earlier label to the first click's timer.
        if (label.equals("Copied")) {
            return;
        }
        button.setText("Copied");
        button.getDisplay().timerExec(2000, () -> {
            if (!button.isDisposed()) {
                button.setText(label);
            }
        });
    }

    private ClientSetup.Client selectedClient() {
        // getSelectionIndex returns -1 when nothing is selected, and Math.max maps that to the
        // first client.
        return ClientSetup.Client.values()[Math.max(0, client.getSelectionIndex())];
    }

    private void showHint() {
        hint.setText(selectedClient().hint);
        hint.getParent().layout(true, true);
    }

    private void toClipboard(final String text) {
        // The clipboard is disposed in finally, so its native resources are released even if
        // setContents throws.
        final var clipboard = new Clipboard(getShell().getDisplay());
        try {
            clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }
}
