/*
 * Meets the KNIME Authenticator interface without adding credentials: getAuthorization yields
 * null, and authorizeClient leaves the connection unchanged.
 */
package com.bratavan.knime.explorer.utils;

import java.net.URLConnection;

import org.knime.core.util.auth.Authenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/** Performs no specific authorization. */
public final class NoOpAuthenticator implements Authenticator {

	@Override
	public String getAuthorization() throws CouldNotAuthorizeException {
		return null;
	}

	@Override
	public void authorizeClient(final URLConnection client) throws CouldNotAuthorizeException {
		// nothing
	}
}
