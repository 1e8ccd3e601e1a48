/*
 * Registers the "Get Category" node with KNIME by building one DefaultNode description and passing
 * it to DefaultNodeFactory. The description fixes three ports in this order: a configuration
 * input, a result table, and a configuration output of the same port type, so several request
 * nodes can be chained on one configuration line. Configuring and executing are delegated to the
 * static HttpRequestNodeModel methods. GetCategoryNodeParameters supplies the settings from which
 * the request is built.
 */
package com.bratavan.knime.nodes.operation.getcategory;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

/**
 * Factory for the "Get Category" node, which calls GET /api/categories/{brataVanId}. All behaviour
 * comes from the shared NODE description built once per class.
 */
public final class GetCategoryNodeFactory extends DefaultNodeFactory {

    /**
     * The keywords repeat the operation id and the HTTP route, so the node can be found by either
     * one when searching. The Result output is a plain table, whose columns depend on the mapper
     * that the parameters pick.
     */
    private static final DefaultNode NODE = DefaultNode.create()
            .name("Get Category")
            .icon("../../node.png")
            .shortDescription("Get detail infos about a specific category.")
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
                    .parametersClass(GetCategoryNodeParameters.class)
                    .configure(HttpRequestNodeModel::configure)
                    .execute(HttpRequestNodeModel::execute))
            .nodeType(NodeFactory.NodeType.Other)
            .keywords("getCategory", "GET /api/categories/{brataVanId}");

    /**
     * KNIME creates node factories through this public no-argument constructor, and it does
     * nothing but forward the prebuilt NODE.
     */
    public GetCategoryNodeFactory() {
        super(NODE);
    }

}
