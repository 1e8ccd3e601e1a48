/*
 * Registers a KNIME node that sends a GET request for the version list. Its description is built
 * once into the static NODE and passed to DefaultNodeFactory by the constructor. The node takes a
 * configuration port, outputs a result table and passes the configuration through unchanged.
 * Configure and execute go to the shared HttpRequestNodeModel, which gets the request, including
 * optional filters, from GetVersionsNodeParameters.
 */
package com.bratavan.knime.nodes.operation.getversions;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public final class GetVersionsNodeFactory extends DefaultNodeFactory {
    /**
     * Shared by every factory instance. The keywords match this node by operation id or by method
     * and path.
     */
    private static final DefaultNode NODE = //
            DefaultNode.create()
                      .name("Get Versions")
                      .icon("../../node.png")
                      .shortDescription("Get a list of KNIME versions and corresponding information.") //
                      .fullDescription("\n") //
                      .sinceVersion(5, 9, 0) //
                      .ports(ports -> ports.addInputPort("Configuration Input", "Configuration data.", ConfigPortObject.TYPE)
                                           .addOutputTable("Result", "Result of the request depending on the selected <b>Result Format</b>.")
                                           .addOutputPort("Configuration Output", "Configuration data (this is the same as the input port; it is provided as passthrough for sequentially chaining nodes to declutter your workflow connections).", ConfigPortObject.TYPE)) //
                      .model(model -> model.parametersClass(GetVersionsNodeParameters.class)
                                           .configure(HttpRequestNodeModel::configure)
                                           .execute(HttpRequestNodeModel::execute)) //
                      .nodeType(NodeFactory.NodeType.Other).keywords("getVersions", "GET /api/versions");

    public GetVersionsNodeFactory() {
        // Hands over the prebuilt description; the factory holds no other state.
        super(NODE);
    }
}
