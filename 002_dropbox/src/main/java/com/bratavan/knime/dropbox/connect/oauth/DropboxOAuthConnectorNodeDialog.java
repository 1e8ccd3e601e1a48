/*
 * Gets a Dropbox access token through the OAuth 2 authorization-code flow and stores it as the
 * node's token setting. A button click opens the browser at the authorization URL with a random
 * state, and a local Jetty server on a fixed port receives the redirect. The server checks the
 * state, exchanges the code for a token through the ScribeJava service, and writes the token into
 * the settings model. The server and the field naming the dialog that asked last are static, so
 * every open dialog shares them, and the redirect always goes to whichever dialog clicked most
 * recently. That dialog and its state are set before the browser opens, so a quick redirect can
 * still be matched.
 */
package com.bratavan.knime.dropbox.connect.oauth;

import com.github.scribejava.apis.DropboxApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.bratavan.knime.dropbox.connect.DropboxConnectorNodeModel;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentLabel;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>NodeDialog</code> for the "Dropbox OAuth Connector" Node.
 * 
 */
@Deprecated
class DropboxOAuthConnectorNodeDialog extends DefaultNodeSettingsPane {

    private final static NodeLogger LOGGER = NodeLogger.getLogger(DropboxOAuthConnectorNodeDialog.class);

    // Dropbox app credentials
    private static final String KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String SECRET = "YOUR_DROPBOX_APP_SECRET";
    // Local port receiving the OAuth redirect
    private static final int PORT = 55931;
    /**
     * Dropbox returns the user to the root path of this address, which is why the handler only
     * accepts path "/".
     */
    private static final String REDIRECT_URI = "http://localhost:" + PORT;
    /**
     * Built once when the class loads and used both to form the authorization URL and to exchange
     * the code.
     */
    final static OAuth20Service OAUTH_SERVICE = new ServiceBuilder(KEY).apiSecret(SECRET)
            .callback(REDIRECT_URI).build(DropboxApi.instance());
    /**
     * Null until the first click and again after a successful stop; its start is guarded by the
     * class lock.
     */
    private static Server server;
    /**
     * One shared generator supplies the state value for every authorization request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * State of this dialog's pending request, or null when none is pending or its code was already
     * accepted. It is written on the worker thread and read on the Jetty thread.
     */
    private volatile String expectedState;

    /**
     * The dialog that requested authorization last. The running server, whichever dialog started
     * it, checks this dialog's state and hands it the code.
     */
    private static volatile DropboxOAuthConnectorNodeDialog authorizingDialog;

    /**
     * Not bound to any dialog component, so it is loaded and saved by hand in the
     * additional-settings methods.
     */
    private final SettingsModelString accessToken;
    private final DialogComponentLabel accessTokenLabel;

    DropboxOAuthConnectorNodeDialog() {
        this.accessToken = DropboxConnectorNodeModel.createSettingsModelAccessToken();

        // Shows both status messages and the received token.
        this.accessTokenLabel = new DialogComponentLabel("");
        this.addDialogComponent(accessTokenLabel);

        final DialogComponentButton accessTokenButton = new DialogComponentButton("Authorize Access");
        this.addDialogComponent(accessTokenButton);

        accessTokenButton.addActionListener(e -> {
            // Starting the server and opening the browser run off the Swing event thread, so the
            // dialog stays responsive.
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // Set before the server starts, so a redirect that arrives is routed here even
                    // if another dialog started the server.
                    authorizingDialog = DropboxOAuthConnectorNodeDialog.this;
                    try {
                        startServerIfNotYetRunning();
                    } catch (Exception ex) {
                        // On failure no state is made and no browser is opened.
                        updateStatus("Could not start HTTP server on port " + PORT + ": " + ex.getMessage(), ex);
                        return null;
                    }

                    // 130 random bits written in base 32 give at most 26 characters, since each
                    // digit carries 5 bits.
                    final String state = new BigInteger(130, RANDOM).toString(32);
                    // Stored before the browser opens, so the redirect always finds the state it
                    // has to match.
                    expectedState = state;
                    Desktop.getDesktop().browse(new URI(OAUTH_SERVICE.getAuthorizationUrl(state)));

                    updateStatus("Waiting for authorization \u2013 please check your browser.", null);

                    return null;
                }
            }
            .execute();
        });
    }

    @Override
    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        try {
            // Throws if the key is absent; the exception is only logged below, and the label keeps
            // its earlier text.
            accessToken.loadSettingsFrom(settings);
            // A stored empty string takes this branch and shows "Access token: " followed by
            // nothing.
            if(accessToken.getStringValue() != null) {
                this.accessTokenLabel.setText("Access token: " + accessToken.getStringValue());
            } else {
                this.accessTokenLabel.setText("Click the button to request an access token.");
            }
        } catch (InvalidSettingsException e) {
            LOGGER.debug("Encountered ISE", e);
        }
    }

    @Override
    public void saveAdditionalSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // Writes whatever the model holds, null included, under the shared token key.
        accessToken.saveSettingsTo(settings);
    }

    @Override
    public void onClose() {
        // Frees the port when the dialog closes, unless another open dialog waits on it for its
        // authorization. The next click starts a fresh server.
        if (authorizingDialog == this) {
            stopServerIfRunning();
        }
    }

    /**
     * Returns early when a server is already running. Otherwise it creates one on PORT, and a
     * start failure such as a taken port goes back to the click handler, which reports it.
     */
    final void startServerIfNotYetRunning() throws Exception {
        // The server is shared by every dialog, so one lock on the class guards its start.
        synchronized (DropboxOAuthConnectorNodeDialog.class) {
            // A server that exists but is not running is replaced by a new one.
            if (server != null && server.isRunning()) {
                LOGGER.debug("Server is already running");
                return;
            }

            server = new Server(PORT);
            // handles the OAuth redirect which carries the authorization code
            server.setHandler(new Handler.Abstract() {
                @Override
                public boolean handle(final Request request, final Response response, final Callback callback) throws Exception {
                    LOGGER.debugWithFormat(request.toString());

                    final String query = request.getHttpURI().getQuery();
                    final String code = getQueryParameter(query, "code");
                    // Read once, so the state check and the code delivery reach the same dialog
                    // even if another click changes the field meanwhile.
                    final DropboxOAuthConnectorNodeDialog dialog = authorizingDialog;
                    // Example: "/?code=abc&state=xyz" while the dialog expects "xyz" is accepted;
                    // with state "xy" it falls to the 404 branch.
                    if (request.getHttpURI().getPath().equals("/") && code != null
                            && dialog.isExpectedState(getQueryParameter(query, "state"))) {
                        // Cleared before the exchange, so a repeated redirect with the same state
                        // no longer matches and gets 404.
                        dialog.expectedState = null;
                        // The code is exchanged on the Jetty thread before the response page is
                        // written.
                        dialog.receivedCode(code);
                        response.setStatus(200);
                        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html;charset=utf-8");

                        // Writes the page as the last content and completes the request through
                        // the callback.
                        Content.Sink.write(response, true, getAccessGrantedHtml(), callback);
                    } else if (request.getHttpURI().getPath().equals("/") && query != null && query.contains("error=")) {
                        // user denied access, no status is set
                        callback.succeeded();
                    } else {
                        // Any other request, such as a browser's icon fetch, gets 404.
                        response.setStatus(404);
                        callback.succeeded();
                    }

                    // Every request is reported as handled, whichever branch ran.
                    return true;
                }
            });
            updateStatus("Starting HTTP server on " + PORT, null);
            server.start();
        }
    }

    /**
     * Does nothing when there is no server or it is not running; the field is cleared only after
     * stop succeeds.
     */
    private void stopServerIfRunning() {
        if (server != null && server.isRunning()) {
            try {
                updateStatus("Stopping running server", null);
                server.stop();
                server = null;
            } catch (Exception ex) {
                updateStatus("Error: Could not stop running server", ex);
            }
        }
    }

    /**
     * A message with an exception is logged as an error with its stack trace; one without is
     * logged as info.
     */
    final void updateStatus(final String message, final Exception ex) {
        accessTokenLabel.setText(message);
        if (ex != null) {
            LOGGER.error(message, ex);
        } else {
            LOGGER.info(message);
        }
    }

    private void receivedCode(final String code) {
        updateStatus("Authorization code: " + code, null);

        try {
            // A blocking call to the token endpoint; any failure is caught below and shown in the
            // label.
            final OAuth2AccessToken accessTokenResult = OAUTH_SERVICE.getAccessToken(code);
            final String accessToken = accessTokenResult.getAccessToken();
            // the token is shown in the dialog but kept out of the log
            accessTokenLabel.setText("Access token: " + accessToken);
            LOGGER.info("Received access token");
            // Only here does the token reach the settings model, which saveAdditionalSettingsTo
            // then writes.
            this.accessToken.setStringValue(accessToken);

        } catch (final Exception ex) {
            updateStatus("Could not get access token: " + ex.getMessage(), ex);
        }
    }

    private boolean isExpectedState(final String state) {
        // A single read of the volatile field, so the null check and the comparison use the same
        // value.
        final String expected = expectedState;
        // A missing state on either side fails. MessageDigest.isEqual compares the UTF-8 bytes
        // without stopping at the first differing byte.
        return expected != null && state != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), state.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Splits on '&' and takes the key before the first '='; the first matching pair wins. Example:
     * in "state=x&code=a%2Fb", asking for "code" returns "a/b", and a bare "code" pair returns "".
     */
    private static String getQueryParameter(final String query, final String name) {
        if (query == null) {
            return null;
        }
        for (final String pair : query.split("&")) {
            final int idx = pair.indexOf('=');
            final String key = idx < 0 ? pair : pair.substring(0, idx);
            if (key.equals(name)) {
                // URLDecoder also turns '+' into a space.
                return URLDecoder.decode(idx < 0 ? "" : pair.substring(idx + 1), StandardCharsets.UTF_8);
            }
        }
        // Null when the query has no pair with this name.
        return null;
    }

    /**
     * Reads a page stored next to this class on the classpath and joins its lines with "\n", so a
     * trailing newline is dropped.
     */
    private static String getAccessGrantedHtml() throws IOException {
        try(final BufferedReader reader = new BufferedReader( new InputStreamReader(
                DropboxOAuthConnectorNodeDialog.class.getResourceAsStream("AccessGranted.html"),
                StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
