/*
 * Registers a KNIME node that sends a fixed GET request for the product list. The node description
 * is built once into the static NODE and passed to DefaultNodeFactory by the constructor. The node
 * reads a configuration port and outputs a result table plus the same configuration as a
 * pass-through port. Configure and execute are delegated to the shared HttpRequestNodeModel, which
 * takes its request from GetProductsNodeParameters.
 */
package com.bratavan.knime.nodes.operation.getproducts;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public final class GetProductsNodeFactory extends DefaultNodeFactory {
    /**
     * Built in the static initializer, so every factory instance shares this one description. The
     * keywords let the node be found by its operation id or by its method and path.
     */
    private static final DefaultNode NODE = //
            DefaultNode.create()
                      .name("Get Products")
                      .icon("../../node.png")
                      .shortDescription("Get a summary list of all products.") //
                      .fullDescription("\n") //
                      .sinceVersion(5, 9, 0) //
                      .ports(ports -> ports.addInputPort("Configuration Input", "Configuration data.", ConfigPortObject.TYPE)
                                           .addOutputTable("Result", "Result of the request depending on the selected <b>Result Format</b>.")
                                           .addOutputPort("Configuration Output", "Configuration data (this is the same as the input port; it is provided as passthrough for sequentially chaining nodes to declutter your workflow connections).", ConfigPortObject.TYPE)) //
                      .model(model -> model.parametersClass(GetProductsNodeParameters.class)
                                           .configure(HttpRequestNodeModel::configure)
                                           .execute(HttpRequestNodeModel::execute)) //
                      .nodeType(NodeFactory.NodeType.Other).keywords("getProducts", "GET /api/products");

    public GetProductsNodeFactory() {
        // Hands over the prebuilt description; the factory holds no other state.
        super(NODE);
    }
}
