/*
 * Registers the Get Nodes node by handing one statically built node description to the
 * DefaultNodeFactory superclass. The node takes a configuration input port. It emits a result
 * table and passes the same configuration through to a second output port. Configure and execute
 * are delegated to HttpRequestNodeModel, and GetNodesNodeParameters describes the request.
 */
package com.bratavan.knime.nodes.operation.getnodes;

import com.bratavan.knime.nodes.HttpRequestNodeModel;
import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

public final class GetNodesNodeFactory extends DefaultNodeFactory {
	
	/**
	 * Built once when the class loads and shared by every factory instance; ports appear in the
	 * order they are added here.
	 */
	private static final DefaultNode NODE = DefaultNode //
			.create() //
			.name("Get Nodes") //
			.icon("../../node.png") //
			.shortDescription("Get a summary list of all nodes.") //
			.fullDescription("\n") //
			.sinceVersion(5, 9, 0) //
			.ports(ports -> ports //
					.addInputPort("Configuration Input", "Configuration data.", //
							ConfigPortObject.TYPE) //
					.addOutputTable("Result", "Result of the request depending on the selected <b>Result Format</b>.") //
					.addOutputPort("Configuration Output", //
							"Configuration data (this is the same as the input port; it is provided as passthrough for sequentially chaining nodes to declutter your workflow connections).", //
							ConfigPortObject.TYPE) //
			) //
			.model(model -> model //
					.parametersClass(GetNodesNodeParameters.class) //
					.configure(HttpRequestNodeModel::configure) //
					.execute(HttpRequestNodeModel::execute) //
			) //
			.nodeType(NodeType.Other) //
			.keywords("getNodes", "GET /api/nodes");

	public GetNodesNodeFactory() {
		super(NODE);
    }
}
