/*
 * Declares the "Get Categories" node, which takes a configuration input and produces a result
 * table. It also outputs the unchanged configuration, so further nodes can be chained from it.
 * Configure and execute use the shared HttpRequestNodeModel methods, so what this node does comes
 * from GetCategoriesNodeParameters, which supplies the request and the response mapping.
 */
package com.bratavan.knime.nodes.operation.getcategories;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public final class GetCategoriesNodeFactory extends DefaultNodeFactory {

    private static final DefaultNode NODE = DefaultNode.create() //

        .name("Get Categories") //
        .icon("../../node.png") //
        .shortDescription("Get a summary list of all categories.") //
        .fullDescription("\n") //
        .sinceVersion(5, 9, 0)

        .ports(ports -> ports //
            .addInputPort("Configuration Input", "Configuration data.", ConfigPortObject.TYPE) //
            .addOutputTable("Result", "Result of the request depending on the selected <b>Result Format</b>.") //
            .addOutputPort("Configuration Output", "Configuration data (this is the same as the input port; it is provided as passthrough for sequentially chaining nodes to declutter your workflow connections).", ConfigPortObject.TYPE)) //

        .model(model -> model //
            .parametersClass(GetCategoriesNodeParameters.class) //
            .configure(HttpRequestNodeModel::configure) //
            .execute(HttpRequestNodeModel::execute)) //

        .nodeType(NodeFactory.NodeType.Other) //
        .keywords(new String[] {"getCategories", "GET /api/categories"});

    public GetCategoriesNodeFactory() {
        super(NODE);
    }
}
