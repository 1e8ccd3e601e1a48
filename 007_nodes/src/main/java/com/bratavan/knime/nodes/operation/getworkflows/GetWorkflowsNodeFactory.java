/*
 * Declares the KNIME node that lists all workflows. The node reads configuration from its input
 * port and builds its request from GetWorkflowsNodeParameters. It delegates configure and execute
 * to the shared HttpRequestNodeModel methods, which produce the result table and pass the
 * configuration through unchanged.
 */
package com.bratavan.knime.nodes.operation.getworkflows;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public final class GetWorkflowsNodeFactory extends DefaultNodeFactory {
    /**
     * Created once when the class loads and shared by every factory instance. The keywords give
     * the operation id and the method and path; unlike Get Workflow, this path has no placeholder.
     */
    private static final DefaultNode NODE = DefaultNode.create()
        .name("Get Workflows")
        .icon("../../node.png")
        .shortDescription("Get a summary list of all workflows.")
        .fullDescription("\n")
        .sinceVersion(5, 9, 0)
        .ports(ports -> ports
            .addInputPort("Configuration Input", "Configuration data.", ConfigPortObject.TYPE)
            .addOutputTable("Result", "Result of the request depending on the selected <b>Result Format</b>.")
            .addOutputPort("Configuration Output", "Configuration data (this is the same as the input port; it is " +
                           "provided as passthrough for sequentially chaining nodes to declutter your workflow connections).", ConfigPortObject.TYPE))
        .model(model -> model
            .parametersClass(GetWorkflowsNodeParameters.class)
            .configure(HttpRequestNodeModel::configure)
            .execute(HttpRequestNodeModel::execute))
        .nodeType(NodeFactory.NodeType.Other)
        .keywords("getWorkflows", "GET /api/workflows");

    public GetWorkflowsNodeFactory() {
        super(NODE);
    }
}
