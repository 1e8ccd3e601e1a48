/*
 * Defines the Timeouts source node, which takes an optional configuration port and emits a
 * configuration port carrying the user's three timeouts. Configure and execute are delegated to
 * TimeoutNodeModel.
 */
package com.bratavan.knime.nodes.timeout;

import com.bratavan.knime.nodes.port.ConfigPortObject;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

/**
 * Factory for timeout nodes.
 */
public class TimeoutNodeFactory extends DefaultNodeFactory {

  /**
   * Built once and shared by every factory instance. The input is optional, so with nothing
   * connected the model starts from the default spec.
   */
  private static final DefaultNode NODE = DefaultNode.create() //
      .name("Timeouts") //
      .icon("../node.png") //
      .shortDescription("Set network timeouts") //
      .fullDescription("Set network timeouts") //
      .sinceVersion(5, 9, 0) //
      .ports(p->p
          .addInputPort("Configuration Input", "Configuration data.", ConfigPortObject.TYPE_OPTIONAL) //
          .addOutputPort("Configuration Output", "Configuration data.", ConfigPortObject.TYPE)) //
      .model(m -> m
          .parametersClass(TimeoutNodeParameters.class) //
          .configure(TimeoutNodeModel::configure) //
          .execute(TimeoutNodeModel::execute)) //
      .nodeType(NodeFactory.NodeType.Source);

  /**
   * constructor
   */
  public TimeoutNodeFactory() {
    super(NODE);
  }
}
