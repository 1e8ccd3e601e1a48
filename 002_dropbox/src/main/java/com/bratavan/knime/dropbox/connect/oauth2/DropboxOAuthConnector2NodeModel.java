/*
 * Node model with no inputs and one Dropbox connector output whose spec carries the access token,
 * its expiry time and the refresh token. The dialog builds its own models through the same factory
 * methods, so keys and defaults agree and the dialog's saved settings load straight into these
 * models. Both configure and execute build the spec from the stored values and throw
 * InvalidSettingsException when any value is missing. As a result, the node cannot be configured
 * until the dialog has obtained tokens. No state beyond these settings is kept, so loadInternals,
 * saveInternals and reset do nothing.
 */
package com.bratavan.knime.dropbox.connect.oauth2;

import com.bratavan.knime.dropbox.port.DropboxConnector2PortObjectSpec;
import com.bratavan.knime.dropbox.port.DropboxConnectorPortObject;

import java.io.File;
import java.io.IOException;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelLong;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of DropboxOAuthConnector2.
 * 
 */
public class DropboxOAuthConnector2NodeModel extends NodeModel {

	/**
	 * These keys are shared with the dialog through the factory methods below; renaming one stops
	 * settings saved under the old key from loading.
	 */
	private static final String CFGKEY_ACCESS_TOKEN = "accessToken";
	private static final String CFGKEY_EXPIRES_AT = "expiresAt";
	private static final String CFGKEY_REFRESH_TOKEN = "refreshToken";

	public static SettingsModelString createSettingsModelAccessToken() {
		return new SettingsModelString(CFGKEY_ACCESS_TOKEN, null);
	}

	/**
	 * -1 marks a missing expiry; createPortObjectSpec tests for it and the dialog's Clear Token
	 * writes it.
	 */
	public static SettingsModelLong createSettingsModelExpiresAt() {
		return new SettingsModelLong(CFGKEY_EXPIRES_AT, -1);
	}

	public static SettingsModelString createSettingsModelRefreshToken() {
		return new SettingsModelString(CFGKEY_REFRESH_TOKEN, null);
	}

	private final SettingsModelString settingsModelAccessToken = createSettingsModelAccessToken();
	private final SettingsModelLong settingsModelExpiresAt = createSettingsModelExpiresAt();
	private final SettingsModelString settingsModelRefreshToken = createSettingsModelRefreshToken();

	/**
	 * Constructor for the node model.
	 */

	public DropboxOAuthConnector2NodeModel() {
		// No input ports and a single output of the connector port type.
		super(new PortType[] {}, new PortType[] { DropboxConnectorPortObject.TYPE });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {

		final DropboxConnector2PortObjectSpec spec = createPortObjectSpec();

		// execute repeats the configure checks, so tokens cleared after configure still fail here.
		return new PortObject[] { DropboxConnectorPortObject.forSpec(spec) };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		return new PortObjectSpec[] { createPortObjectSpec() };
	}

	/**
	 * Checks the access token, then the expiry, then the refresh token, and throws for the first
	 * missing one: null or empty strings, or an expiry of exactly -1. Any other expiry is
	 * accepted, even one already in the past.
	 */
	private DropboxConnector2PortObjectSpec createPortObjectSpec() throws InvalidSettingsException {
		final String accessToken = settingsModelAccessToken.getStringValue();
		if (accessToken == null || accessToken.isEmpty()) {
			throw new InvalidSettingsException("Missing access token. Please configure the node.");
		}

		final long expiresAt = settingsModelExpiresAt.getLongValue();
		if (expiresAt == -1) {
			throw new InvalidSettingsException("Missing expires. Please configure the node.");
		}

		final String refreshToken = settingsModelRefreshToken.getStringValue();
		if (refreshToken == null || refreshToken.isEmpty()) {
			throw new InvalidSettingsException("Missing refresh token. Please configure the node.");
		}

		return new DropboxConnector2PortObjectSpec(accessToken, expiresAt, refreshToken);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settingsModelAccessToken.saveSettingsTo(settings);
		settingsModelExpiresAt.saveSettingsTo(settings);
		settingsModelRefreshToken.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Only checks that each key can be read; the values themselves, including null tokens, are
		// tested later in createPortObjectSpec.
		settingsModelAccessToken.validateSettings(settings);
		settingsModelExpiresAt.validateSettings(settings);
		settingsModelRefreshToken.validateSettings(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		settingsModelAccessToken.loadSettingsFrom(settings);
		settingsModelExpiresAt.loadSettingsFrom(settings);
		settingsModelRefreshToken.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

}
