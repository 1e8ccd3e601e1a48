/*
 * Declares a KNIME source node named "Basic" that has no input port and one configuration output
 * port. Its settings come from BasicNodeParameters, and its configure and execute steps delegate
 * to BasicNodeModel.
 */
package com.bratavan.knime.nodes.auth.basic;

import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public class BasicNodeFactory extends DefaultNodeFactory {

    /**
     * The node definition is built once in a static field and then handed to the superclass
     * constructor.
     */
    private static final DefaultNode NODE = DefaultNode.create() //

        .name("Basic") //
        .icon("../../node.png") //
        .shortDescription("HTTP Auth (basic)") //
        .fullDescription("Authenticate with BrataVan username and password\n") //
        .sinceVersion(5, 9, 0)

        .ports(ports -> ports.addOutputPort("Configuration Output", "Configuration data.", ConfigPortObject.TYPE)) //

        .model(model -> model //
            .parametersClass(BasicNodeParameters.class) //
            .configure(BasicNodeModel::configure) //
            .execute(BasicNodeModel::execute)) //

        .nodeType(NodeFactory.NodeType.Source);

    public BasicNodeFactory() {
        super(NODE);
    }
}
