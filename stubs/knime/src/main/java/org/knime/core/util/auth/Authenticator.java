package org.knime.core.util.auth;

import java.net.URLConnection;

/** Stand-in for KNIME's Authenticator: authorizes requests to a server that a workflow's location names. */
public interface Authenticator {

    String getAuthorization() throws CouldNotAuthorizeException;

    void authorizeClient(URLConnection client) throws CouldNotAuthorizeException;
}
