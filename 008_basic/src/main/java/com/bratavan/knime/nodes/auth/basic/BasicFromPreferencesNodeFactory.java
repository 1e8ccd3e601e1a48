/*
 * Defines a KNIME source node with no input ports and one configuration output port. The node
 * description is built once, and its dialog, configure and execute steps are handed to the
 * parameters class and to the static methods of the model class. The factory constructor only
 * passes that prebuilt description to its superclass.
 */
package com.bratavan.knime.nodes.auth.basic;

import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public class BasicFromPreferencesNodeFactory extends DefaultNodeFactory {

    /**
     * Built once when the class loads and shared by every factory instance, so constructing a
     * factory does no further building.
     */
    private static final DefaultNode NODE = //
            DefaultNode.create() //
                    .name("Basic From Preferences")//
                    .icon("../../node.png") //
                    .shortDescription("HTTP Auth (basic)") //
                    .fullDescription("Authenticate with BrataVan username and password taken from the BrataVan preferences.\n") //
                    .sinceVersion(5, 5, 0) //
                    .ports(ports -> {
                        // This is the sole port, and the model's configure and execute steps fill
                        // it with a spec and an object.
                        ports.addOutputPort("Configuration Output", "Configuration data.", ConfigPortObject.TYPE);
                    }) //
                    .model(model -> model //
                            .parametersClass(BasicFromPreferencesNodeParameters.class) //
                            .configure(BasicFromPreferencesNodeModel::configure) //
                            .execute(BasicFromPreferencesNodeModel::execute) //
                    ) //
                    .nodeType(NodeFactory.NodeType.Source);

    public BasicFromPreferencesNodeFactory() {
        super(NODE);
    }
}
