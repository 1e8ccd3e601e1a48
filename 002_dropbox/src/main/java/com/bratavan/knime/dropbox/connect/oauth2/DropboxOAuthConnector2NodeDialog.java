/*
 * Runs an OAuth 2 authorization-code flow against Dropbox from a KNIME node dialog and keeps the
 * resulting access token, expiry time and refresh token in three settings models. Pressing
 * Authorize Access starts a local Jetty server if none is running; that server is shared by every
 * open dialog. It then creates a random state, records it on the dialog and opens the
 * authorization page in the system browser. The browser's redirect reaches the server handler,
 * which checks the state against the dialog that asked last and exchanges the code through the
 * shared OAuth service. It then writes the tokens into that dialog's models. Load and save move
 * the models to and from node settings, Clear Token resets them, and closing the authorizing
 * dialog stops the server.
 */
package com.bratavan.knime.dropbox.connect.oauth2;

import com.github.scribejava.apis.DropboxApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.bratavan.knime.dropbox.Constants;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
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
import org.knime.core.node.defaultnodesettings.SettingsModelLong;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

class DropboxOAuthConnector2NodeDialog extends DefaultNodeSettingsPane {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(DropboxOAuthConnector2NodeDialog.class);

    /**
     * Fixed local port that REDIRECT_URI is built from, so the server must listen on exactly this
     * port for the browser's redirect to reach the handler.
     */
    private static final int PORT = 55931;
    private static final String REDIRECT_URI = "http://localhost:" + PORT;

    /**
     * One OAuth service shared by all dialogs, built from the app key and secret with the
     * localhost callback and the offline-token API variant below.
     */
    static final OAuth20Service OAUTH_SERVICE = new ServiceBuilder(Constants.APP_KEY) //
            .apiSecret(Constants.APP_SECRET) //
            .callback(REDIRECT_URI) //
            .build(DropboxApiOfflineToken.instance());

    /**
     * Shared by every dialog instance; it is null before the first start and after a successful
     * stop.
     */
    private static Server server;

    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * State sent with this dialog's latest authorization request, or null when none is pending. It
     * is volatile because it is written on the SwingWorker thread and read on a server thread.
     */
    private volatile String expectedState;

    /**
     * The dialog that requested authorization last; the running server, whichever dialog started
     * it, hands the code to this one.
     */
    private static volatile DropboxOAuthConnector2NodeDialog authorizingDialog;

    /**
     * Created by the node model's factory methods, so keys and defaults (null strings, -1 expiry)
     * match what the model loads and checks.
     */
    private final SettingsModelString accessToken = DropboxOAuthConnector2NodeModel.createSettingsModelAccessToken();
    private final SettingsModelLong expiresAt = DropboxOAuthConnector2NodeModel.createSettingsModelExpiresAt();
    private final SettingsModelString refreshToken = DropboxOAuthConnector2NodeModel.createSettingsModelRefreshToken();


    /**
     * Shows whether a refresh token is held; updateStatus overwrites it with progress and error
     * text.
     */
    private final DialogComponentLabel refreshTokenLabel = new DialogComponentLabel("");

    private final DialogComponentButtonFix deleteTokenButton;

    DropboxOAuthConnector2NodeDialog() {

        addDialogComponent(refreshTokenLabel);
        setHorizontalPlacement(true);

        final DialogComponentButton refreshTokenButton = new DialogComponentButton("Authorize Access");
        addDialogComponent(refreshTokenButton);

        deleteTokenButton = new DialogComponentButtonFix("Clear Token");
        addDialogComponent(deleteTokenButton);

        // The work runs on a SwingWorker so that starting the server and opening the browser do
        // not block the event thread.
        refreshTokenButton.addActionListener(e -> {
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // This dialog is registered before the server starts, so a callback is routed
                    // to it even when another dialog started the server.
                    authorizingDialog = DropboxOAuthConnector2NodeDialog.this;
                    try {
                        startServerIfNotYetRunning();
                    } catch (final Exception ex) {
                        updateStatus("Could not start HTTP server on port " + PORT + ": " + ex.getMessage(), ex);
                        return null;
                    }
                    // 32 random bytes give 256 bits, which URL-safe Base64 without padding encodes
                    // as 43 characters (256 / 6 rounded up).
                    final byte[] stateBytes = new byte[32];
                    STATE_RANDOM.nextBytes(stateBytes);
                    final String state = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes);
                    // The state is stored before the browser opens, so a fast callback already
                    // finds it set.
                    expectedState = state;
                    Desktop.getDesktop().browse(new URI(OAUTH_SERVICE.getAuthorizationUrl(state)));
                    updateStatus("Waiting for authorization \u2013 please check your browser.", null);
                    return null;
                }
            }.execute();
        });

        // Resets both tokens to null and the expiry to -1, the values the node model treats as
        // missing; the refresh-token change then updates this button's enabled state through the
        // listener below.
        deleteTokenButton.addActionListener(e -> {
            accessToken.setStringValue(null);
            expiresAt.setLongValue(-1);
            refreshToken.setStringValue(null);
            updateLabel();
        });

        // Keeps the Clear button in step with every refresh-token change, including the one made
        // after a code exchange.
        refreshToken.addChangeListener(e -> {
            updateDeleteTokenState();
        });

    }

    @Override
    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {

        // The refresh token is loaded first so the label reflects it. An InvalidSettingsException
        // is only logged, and any model not yet loaded keeps its previous value.
        try {
            refreshToken.loadSettingsFrom(settings);
            updateLabel();

            accessToken.loadSettingsFrom(settings);
            expiresAt.loadSettingsFrom(settings);

            updateDeleteTokenState();

        } catch (final InvalidSettingsException e) {
            LOGGER.debug("Encountered ISE", e);
        }
    }

    private void updateDeleteTokenState() {
        // Enabled only for a non-null, non-empty refresh token.
        boolean enabled = refreshToken.getStringValue() != null && !refreshToken.getStringValue().isEmpty();
        deleteTokenButton.setEnabledComponents(enabled);
    }

    private void updateLabel() {
        // This tests only for null, so an empty refresh token still shows as authenticated.
        String msg = refreshToken.getStringValue() != null ? "Authenticated successfully" : "Click the button to request a refresh token.";
        refreshTokenLabel.setText(msg);
    }

    @Override
    public void saveAdditionalSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        accessToken.saveSettingsTo(settings);
        expiresAt.saveSettingsTo(settings);
        refreshToken.saveSettingsTo(settings);
    }

    @Override
    public void onClose() {
        // The server stays up while another open dialog waits on it for its authorization.
        if (authorizingDialog == this) {
            stopServerIfRunning();
        }
    }

    final void startServerIfNotYetRunning() throws Exception {
        // The server is shared by every dialog, so one lock on the class guards its start.
        synchronized (DropboxOAuthConnector2NodeDialog.class) {
            // A running server is reused; a stopped or never-started server is replaced by a new
            // instance on the same port.
            if (server != null && server.isRunning()) {
                LOGGER.debug("Server is already running");
                return;
            }

            server = new Server(PORT);

            // Every request is answered here and the method returns true, so Jetty passes no
            // request on to another handler.
            final Handler.Abstract handler = new Handler.Abstract() {
                @Override
                public boolean handle(final Request request, final Response response, final Callback callback)
                        throws Exception {
                    LOGGER.debugWithFormat(request.toString());
                    final String query = request.getHttpURI().getQuery();
                    final String code = queryParameter(query, "code");
                    // Read once, so the state check and the code delivery go to the same dialog
                    // even if another dialog registers meanwhile.
                    final DropboxOAuthConnector2NodeDialog dialog = authorizingDialog;
                    // The code is accepted only with a state equal to the pending one, which rejects
                    // callbacks not started from the dialog that requested last.
                    if (request.getHttpURI().getPath().equals("/") && code != null
                            && dialog.matchesExpectedState(queryParameter(query, "state"))) {
                        // The state is cleared before the exchange, so a repeated callback with
                        // the same state fails the check.
                        dialog.expectedState = null;
                        // The exchange runs on the server thread, so the success page is sent only
                        // after receivedCode returns, whether or not it got tokens.
                        dialog.receivedCode(code);
                        response.setStatus(200);
                        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html;charset=utf-8");
                        Content.Sink.write(response, true, getAccessGrantedHtml(), callback);
                    } else if (request.getHttpURI().getPath().equals("/") && query != null && query.contains("error=")) {
                        // authorization was denied: answer with an empty response
                        callback.succeeded();
                    } else {
                        response.setStatus(404);
                        callback.succeeded();
                    }
                    return true;
                }
            };

            server.setHandler(handler);

            updateStatus("Starting HTTP server on " + PORT, null);
            server.start();
        }
    }

    /**
     * Returns the URL-decoded value of the first parameter with the given name, "" for a bare name
     * with no '=', or null when the query is null or lacks the name. For example, with
     * "code=a%2Fb&state=x" and name "code", idx is 4, the key is "code" and the result is "a/b".
     */
    private static String queryParameter(final String query, final String name) {
        if (query == null) {
            return null;
        }
        for (final String pair : query.split("&")) {
            final int idx = pair.indexOf('=');
            final String key = idx >= 0 ? pair.substring(0, idx) : pair;
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return idx >= 0 ? URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    /**
     * Compares byte-wise with MessageDigest.isEqual and is false when no state is pending or the
     * callback sent none.
     */
    private boolean matchesExpectedState(final String state) {
        final String expected = expectedState;
        return expected != null && state != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), state.getBytes(StandardCharsets.UTF_8));
    }

    private void stopServerIfRunning() {
        // The server is set to null only after a successful stop; on failure the reference stays
        // and the error is shown in the label.
        if (server != null && server.isRunning()) {
            try {
                updateStatus("Stopping running server", null);
                server.stop();
                server = null;
            } catch (final Exception e) {
                updateStatus("Error: Could not stop running server", e);
            }
        }
    }

    /**
     * Writes the message to the label and logs it at error level with the exception when one is
     * given, otherwise at info level.
     */
    final void updateStatus(final String message, final Exception ex) {
        refreshTokenLabel.setText(message);
        if (ex != null) {
            LOGGER.error(message, ex);
        } else {
            LOGGER.info(message);
        }
    }

    /**
     * On any failure in the exchange the three models keep their previous values and only the
     * error is shown.
     */
    private void receivedCode(final String code) {
        updateStatus("Received authorization code", null);

        try {
            final OAuth2AccessToken accessTokenResult = OAUTH_SERVICE.getAccessToken(code);
            final String refreshToken = accessTokenResult.getRefreshToken();
            updateStatus("Received refresh token", null);
            this.accessToken.setStringValue(accessTokenResult.getAccessToken());
            // Converts the relative lifetime in seconds into an absolute epoch-millisecond time;
            // for example, expiresIn 14400 at time T gives T + 14,400,000.
            this.expiresAt.setLongValue(System.currentTimeMillis() + accessTokenResult.getExpiresIn() * 1000);
            // Set last, so the listener that enables Clear runs after the access token and expiry
            // are already in place.
            this.refreshToken.setStringValue(refreshToken);
        } catch (final Exception e) {
            updateStatus("Could not get refresh token: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the AccessGranted.html resource next to this class as UTF-8 and joins its lines with
     * \n, which drops any final line break.
     */
    private static String getAccessGrantedHtml() throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(DropboxOAuthConnector2NodeDialog.class.getResourceAsStream("AccessGranted.html"), StandardCharsets.UTF_8)
        )) {

            return reader.lines().collect(Collectors.joining("\n"));
        }
    }


    /**
     * API variant whose authorization base URL adds token_access_type=offline, so the
     * authorization can return the refresh token that receivedCode reads. It is created lazily,
     * once, through the holder class.
     */
    private static class DropboxApiOfflineToken extends DropboxApi {

        private static class InstanceHolder {
            private static final DropboxApiOfflineToken INSTANCE = new DropboxApiOfflineToken();
        }

        public static DropboxApi instance() {
            return InstanceHolder.INSTANCE;
        }

        @Override
        protected String getAuthorizationBaseUrl() {
            return "https://www.dropbox.com/oauth2/authorize?token_access_type=offline";
        }
    }

    /**
     * Fix activating/deactivating.
     */
    private static class DialogComponentButtonFix extends DialogComponentButton {

        public DialogComponentButtonFix(String label) {
            super(label);
        }

        /**
         * Delegates unchanged to the button's own implementation; this override, declared public
         * in this package, is what updateDeleteTokenState calls.
         */
        @Override
        public void setEnabledComponents(boolean enabled) {
            super.setEnabledComponents(enabled);
        }
    }

}
