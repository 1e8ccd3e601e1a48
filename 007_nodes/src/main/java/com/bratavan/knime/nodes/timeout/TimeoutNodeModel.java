package com.bratavan.knime.nodes.timeout;

import com.bratavan.knime.nodes.port.ConfigPortObject;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import java.util.Optional;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.KNIMEException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.node.DefaultModel;

/**
 * Node model for timeout nodes.
 */
class TimeoutNodeModel {

  /**
   * the business logic for the node when executed
   *
   * @param input
   *            parameters and input data of the node
   * @param output
   *            receives the output object
   * @throws CanceledExecutionException
   *             when the operation was canceled
   * @throws KNIMEException
   *             when there was an exception during execution
   */
  static void execute(final DefaultModel.ExecuteInput input, final DefaultModel.ExecuteOutput output)
      throws CanceledExecutionException, KNIMEException {

    final TimeoutNodeParameters modelParameters = input.getParameters();
    // The optional input may be unconnected, in which case the spec stays null and createSpec
    // starts from a default configuration.
    PortObjectSpec spec = Optional.ofNullable(input.getInPortObject(0)).map(PortObject::getSpec)
        .orElse(null);
    output.setOutData(new ConfigPortObject(
        createSpec((ConfigPortObjectSpec) spec, modelParameters)));
  }

  /**
   * determine the output port structure based on the data values in the
   * settings
   *
   * @param input
   *            - parameters and input specs
   * @param output
   *            - receives the output port structure
   */
  static void configure(final DefaultModel.ConfigureInput input, final DefaultModel.ConfigureOutput output) {

    final TimeoutNodeParameters modelParameters = input.getParameters();
    // Configure must produce the same spec that execute later emits, so both go through createSpec
    // with identical parameters.
    output.setOutSpecs(new ConfigPortObjectSpec[]{
        createSpec((ConfigPortObjectSpec) input.getInPortSpec(0), modelParameters)});
  }

  /**
   * Builds a fresh TimeoutData on every call and appends it to the input configuration under the
   * "timeout" identifier, so later interceptors see these values.
   */
  private static ConfigPortObjectSpec createSpec(final ConfigPortObjectSpec inSpec,
      final TimeoutNodeParameters modelParameters) {
    // A null input spec is replaced by the default, letting the node act as the first link of a
    // chain.
    ConfigPortObjectSpec spec = ConfigPortObjectSpec.getOrDefault(inSpec);
    TimeoutInterceptorFactory.TimeoutData data = new TimeoutInterceptorFactory.TimeoutData();
    data.connectTimeout = modelParameters.connectTimeout;
    data.readTimeout = modelParameters.readTimeout;
    data.writeTimeout = modelParameters.writeTimeout;
    return spec.append(new ConfigPortObjectSpec.InterceptorConfig(
        TimeoutInterceptorFactory.IDENTIFIER, data));
  }
}
