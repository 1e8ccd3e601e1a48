/*
 * Registers the node with the web UI framework. One static configuration holds its name, icon,
 * description, settings class and single output port, and the factory hands it both to its
 * superclass and to each model it creates.
 */
package com.bratavan.knime.nodes.auth.basic;

import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.core.webui.node.impl.WebUINodeConfiguration;
import org.knime.core.webui.node.impl.WebUINodeFactory;

/**
 * <code>NodeFactory</code> for the "BasicFromPreferences" Node.
 * Create an Authentication Configuration using credentials from the BrataVan Preferences.
 */
public class BasicFromPreferencesNodeFactory extends WebUINodeFactory<BasicFromPreferencesNodeModel> {

    /**
     * Built once and shared, so the factory and every model agree on the settings class and port
     * layout; only an output port is declared, no input.
     */
    private static final WebUINodeConfiguration CONFIG = WebUINodeConfiguration.builder() //
        .name("Basic From Preferences") //
        .icon("../../node.png") //
        .shortDescription("HTTP Auth (basic)") //
        .fullDescription("Authenticate with BrataVan username and password taken from the BrataVan preferences.\n") //
        .modelSettingsClass(BasicFromPreferencesNodeSettings.class)
        .nodeType(NodeFactory.NodeType.Source) //
        .addOutputPort("Configuration", ConfigPortObject.TYPE,
            "Configuration data.") //
        .build();

    /**
     * Constructor for a node factory.
     */
    public BasicFromPreferencesNodeFactory() {
        super(CONFIG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BasicFromPreferencesNodeModel createNodeModel() {
        return new BasicFromPreferencesNodeModel(CONFIG);
    }

}
