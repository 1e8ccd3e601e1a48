/*
 * Defines a KNIME node that fetches a node image over HTTP. One DefaultNode description is built
 * once in a static field and handed to the DefaultNodeFactory base by the constructor. Dialog
 * settings come from GetNodeImageNodeParameters. Configure and execute are delegated to the shared
 * HttpRequestNodeModel methods, which work with the configuration input port, the result table and
 * the passthrough configuration output declared here.
 */
package com.bratavan.knime.nodes.operation.getnodeimage;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public final class GetNodeImageNodeFactory extends DefaultNodeFactory {

    private static final DefaultNode NODE = DefaultNode //
            .create() //
            .name("Get Node Image") //
            .icon("../../node.png") //
            .shortDescription("Get node icon for a node within a specific KNIME version.") //
            .fullDescription("\n") //
            .sinceVersion(5, 9, 0) //
            .ports(ports -> ports //
                    .addInputPort("Configuration Input", "Configuration data.", ConfigPortObject.TYPE) //
                    .addOutputTable("Result", "Result of the request depending on the selected <b>Result Format</b>.") //
                    .addOutputPort("Configuration Output", "Configuration data (this is the same as the input port; it is provided as passthrough for sequentially chaining nodes to declutter your workflow connections).", ConfigPortObject.TYPE)) //
            .model(model -> model //
                    .parametersClass(GetNodeImageNodeParameters.class) //
                    .configure(HttpRequestNodeModel::configure) //
                    .execute(HttpRequestNodeModel::execute)) //
            .nodeType(NodeFactory.NodeType.Other) //
            .keywords(new String[]{"getNodeImage", "GET /api/nodes/{brataVanId}/image"});

    /**
     * KNIME creates factories reflectively, so this public no-argument constructor is required,
     * and every instance reuses the same NODE.
     */
    public GetNodeImageNodeFactory() {
        super(NODE);
    }

}
