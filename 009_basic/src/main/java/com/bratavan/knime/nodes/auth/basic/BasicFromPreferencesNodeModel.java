/*
 * Builds an authentication configuration from stored preferences. execute reads username and
 * password through BrataVanConnector and fails if either is absent. It then appends a "basic"
 * interceptor entry holding them to a default configuration spec and returns that spec wrapped as
 * the single output port object. configure announces only the default spec, so credentials are
 * checked at execution and not while configuring. The node settings are never read.
 */
package com.bratavan.knime.nodes.auth.basic;

import com.bratavan.knime.nodes.port.ConfigPortObject;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;
import com.bratavan.knime.utils.BrataVanConnector;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.webui.node.impl.WebUINodeConfiguration;
import org.knime.core.webui.node.impl.WebUINodeModel;

/**
 * This is the model implementation of the node importing basic auth credentials from BrataVan Preferences.
 * 
 */
class BasicFromPreferencesNodeModel extends WebUINodeModel<BasicFromPreferencesNodeSettings> {

    /**
     * Constructor for the node model.
     */
    protected BasicFromPreferencesNodeModel(final WebUINodeConfiguration configuration) {
        super(configuration, BasicFromPreferencesNodeSettings.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec,
            final BasicFromPreferencesNodeSettings modelSettings) throws Exception {
        var data = new BasicInterceptorFactory.HttpAuthData();
        // Throwing here fails the execution with a message that points the user to the
        // preferences; if the username is missing, the password is never looked up.
        data.username = BrataVanConnector.getUserOptional()
                .orElseThrow(() -> new IllegalArgumentException("BrataVan username is missing; check BrataVan preferences."));
        data.password = BrataVanConnector.getPasswordOptional()
                .orElseThrow(() -> new IllegalArgumentException("BrataVan password is missing; check BrataVan preferences."));

        // Passing null requests the default spec, since there is no input spec to extend; the
        // entry labelled "basic" carries the credentials gathered above.
        var spec = ConfigPortObjectSpec.getOrDefault(null).append(
                new ConfigPortObjectSpec.InterceptorConfig("basic", data)
        );
        return new PortObject[]{new ConfigPortObject(spec)};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs, BasicFromPreferencesNodeSettings modelSettings)
            throws InvalidSettingsException {
        return new PortObjectSpec[] { ConfigPortObjectSpec.getOrDefault(null) };
    }
}
