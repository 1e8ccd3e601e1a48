/*
 * Declares the KNIME node that fetches the details of one workflow. The node reads configuration
 * from its input port and builds its request from GetWorkflowNodeParameters. It hands configure
 * and execute to the shared HttpRequestNodeModel methods, which fill the result table and pass the
 * configuration on unchanged.
 */
package com.bratavan.knime.nodes.operation.getworkflow;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public final class GetWorkflowNodeFactory extends DefaultNodeFactory {
    /**
     * Built once when the class loads, so every factory instance shares this one node description.
     * The keywords let users find the node by its operation id or by its HTTP method and path.
     */
    private static final DefaultNode NODE = DefaultNode.create()
        .name("Get Workflow")
        .icon("../../node.png")
        .shortDescription("Get detail infos about a specific workflow.")
        .fullDescription("\n")
        .sinceVersion(5, 9, 0)
        .ports(ports -> ports
            .addInputPort("Configuration Input", "Configuration data.", ConfigPortObject.TYPE)
            .addOutputTable("Result", "Result of the request depending on the selected <b>Result Format</b>.")
            .addOutputPort("Configuration Output", "Configuration data (this is the same as the input port; it is " +
                           "provided as passthrough for sequentially chaining nodes to declutter your workflow connections).", ConfigPortObject.TYPE))
        .model(model -> model
            .parametersClass(GetWorkflowNodeParameters.class)
            .configure(HttpRequestNodeModel::configure)
            .execute(HttpRequestNodeModel::execute))
        .nodeType(NodeFactory.NodeType.Other)
        .keywords("getWorkflow", "GET /api/workflows/{brataVanId}");

    public GetWorkflowNodeFactory() {
        super(NODE);
    }
}
