/*
 * Registers the "Get Node" node with KNIME from one prebuilt DefaultNode description. The ports
 * are, in order, a configuration input, a result table, and a configuration output of the same
 * type, which passes the input through for chaining. Configuring and executing go to the shared
 * HttpRequestNodeModel methods. GetNodeNodeParameters provides the settings and the GET request on
 * /api/nodes/{brataVanId}.
 */
package com.bratavan.knime.nodes.operation.getnode;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

/**
 * Factory for the "Get Node" node, which calls GET /api/nodes/{brataVanId}. Its ports and model
 * wiring match the category node; only the parameters class and keywords differ.
 */
public final class GetNodeNodeFactory extends DefaultNodeFactory {
    
    /**
     * The keywords list both the getNode operation id and the HTTP route, so a search on either
     * finds this node. The columns of the Result table are chosen at run time by the mapper that
     * the parameters select.
     */
    private static final DefaultNode NODE = DefaultNode.create()
            .name("Get Node")
            .icon("../../node.png")
            .shortDescription("Get detail infos about a specific node.")
            .fullDescription("\n")
            .sinceVersion(5, 9, 0)
            .ports(ports -> ports
                    .addInputPort(
                            "Configuration Input",
                            "Configuration data.",
                            ConfigPortObject.TYPE)
                    .addOutputTable(
                            "Result",
                            "Result of the request depending on the selected <b>Result Format</b>.")
                    .addOutputPort(
                            "Configuration Output",
                            "Configuration data (this is the same as the input port; it is provided as passthrough for sequentially chaining nodes to declutter your workflow connections).",
                            ConfigPortObject.TYPE))
            .model(model -> model
                    .parametersClass(GetNodeNodeParameters.class)
                    .configure(HttpRequestNodeModel::configure)
                    .execute(HttpRequestNodeModel::execute))
            .nodeType(NodeFactory.NodeType.Other)
            .keywords("getNode", "GET /api/nodes/{brataVanId}");

    /**
     * KNIME needs a public no-argument constructor to create the factory. This one only hands over
     * the shared NODE.
     */
    public GetNodeNodeFactory() {
        super(NODE);
    }

}
