/*
 * Registers the Search node by building its description once as a static DefaultNode and handing
 * it to the framework. The node takes configuration on its single input port, puts the request
 * result on a table output, and passes the configuration through unchanged on a second output.
 * Settings come from SearchNodeParameters. Both configure and execute go to shared
 * HttpRequestNodeModel methods, so the parameters class is what defines the actual request.
 */
package com.bratavan.knime.nodes.operation.search;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public final class SearchNodeFactory extends DefaultNodeFactory {

    /**
     * Built once when the class loads, so every factory instance shares this description.
     */
    private static final DefaultNode NODE = DefaultNode.create()
            .name("Search")
            .icon("../../node.png")
            .shortDescription("Search for products, nodes, categories, workflows, servers, and users")
            .fullDescription("\n")
            .sinceVersion(5, 9, 0)
            .ports(ports -> ports.addInputPort("Configuration Input", "Configuration data.", ConfigPortObject.TYPE)
                    .addOutputTable("Result", """
                            Result of the request depending on the selected <b>Result Format</b>.""")
                    .addOutputPort("Configuration Output", """
                            Configuration data (this is the same as the input port; it is provided as passthrough\
                             for sequentially chaining nodes to declutter your workflow connections).""", ConfigPortObject.TYPE))
            .model(model -> model.parametersClass(SearchNodeParameters.class)
                    .configure(HttpRequestNodeModel::configure)
                    .execute(HttpRequestNodeModel::execute))
            .nodeType(NodeFactory.NodeType.Other)
            .keywords("search", "GET /api/search");

    public SearchNodeFactory() {
        super(NODE);
    }

}
