/*
 * Supplies a Dropbox connection spec built from a single access-token setting, with no input ports
 * and one connector output port. Both configure and execute go through createPortObjectSpec, so a
 * missing or empty token already fails at configure time, before the node can run. The token lives
 * only in the settings model, which is saved, validated and loaded through the three settings
 * callbacks, so there is no internal state to reset, load or save.
 */
package com.bratavan.knime.dropbox.connect;

import com.bratavan.knime.dropbox.port.AbstractDropboxConnectorPortObjectSpec;
import com.bratavan.knime.dropbox.port.DropboxConnectorPortObject;
import com.bratavan.knime.dropbox.port.DropboxConnectorPortObjectSpec;

import java.io.File;
import java.io.IOException;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * Node model of the Dropbox connector nodes, which provides a Dropbox
 * connection built from the configured access token.
 *
 */
public class DropboxConnectorNodeModel extends NodeModel {

    /**
     * Key under which the token is stored; every dialog that builds its model through
     * createSettingsModelAccessToken writes under this same key, so what a dialog saves is what
     * this model loads.
     */
    private static final String CFGKEY_ACCESS_TOKEN = "accessToken";
	
	/**
     * @return the access token config, never <code>null</code>
     */
    public static SettingsModelString createSettingsModelAccessToken() {
        // The default is null, so a node that was never configured carries no token, and
        // createPortObjectSpec rejects it.
        return new SettingsModelString(CFGKEY_ACCESS_TOKEN, null);
    }

    private final SettingsModelString settingsModelAccessToken;

    /**
     * Constructor for the node model.
     */
    public DropboxConnectorNodeModel() {

        // Zero input ports and exactly one output port of the connector type, which is why execute
        // and configure each return a one-element array.
        super(new PortType[0], new PortType[]{DropboxConnectorPortObject.TYPE});
        settingsModelAccessToken = createSettingsModelAccessToken();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inObjects,
            final ExecutionContext exec) throws Exception {
        // The spec is built again from the current setting rather than taken from configure, so
        // execute fails the same way configure does if the token is missing.
        final AbstractDropboxConnectorPortObjectSpec spec = createPortObjectSpec();
        return new PortObject[]{DropboxConnectorPortObject.forSpec(spec)};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // no internals to set back
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        return new PortObjectSpec[]{createPortObjectSpec()};
    }
    
    /**
     * Creates the spec from the settings model.
     */
    private AbstractDropboxConnectorPortObjectSpec createPortObjectSpec() throws InvalidSettingsException {
        final String accessToken = settingsModelAccessToken.getStringValue();
        
        // Both null and "" are rejected, but a token made only of spaces passes this check
        // unchanged.
        if (accessToken == null || accessToken.isEmpty()) {
            throw new InvalidSettingsException("Missing access token. Please configure the node.");
        } else {
            // The token is passed on as stored, without trimming.
            return new DropboxConnectorPortObjectSpec(accessToken);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        // no internals to load
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
        // no internals to save
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Only the token is persisted, under the accessToken key.
        settingsModelAccessToken.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Checks the incoming settings without changing the current token, so a failed validation
        // leaves the node as it was.
        settingsModelAccessToken.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Runs after validateSettings has passed, replacing the token the next configure or
        // execute will use.
        settingsModelAccessToken.loadSettingsFrom(settings);
    }
}
