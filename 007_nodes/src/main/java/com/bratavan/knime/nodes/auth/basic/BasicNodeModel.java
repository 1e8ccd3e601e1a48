/*
 * Turns the node's username and password settings into a configuration spec that carries one
 * interceptor entry under the "basic" identifier. configure and execute both build it through
 * createSpec, so the spec announced at configure time matches the port object produced at
 * execution.
 */
package com.bratavan.knime.nodes.auth.basic;

import com.bratavan.knime.nodes.port.ConfigPortObject;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.KNIMEException;
import org.knime.node.DefaultModel;

class BasicNodeModel {

    static void execute(final DefaultModel.ExecuteInput input,
                        final DefaultModel.ExecuteOutput output) throws CanceledExecutionException, KNIMEException {

        BasicNodeParameters modelParameters = input.getParameters();

        // null is passed as inSpec because this node has no input port to take a spec from.
        output.setOutData(new ConfigPortObject(createSpec(null, modelParameters)));
    }

    static void configure(final DefaultModel.ConfigureInput input, final DefaultModel.ConfigureOutput output) {

        BasicNodeParameters modelParameters = input.getParameters();

        output.setOutSpecs(new ConfigPortObjectSpec[]{ //
            createSpec(null, modelParameters) //
        });
    }

    /**
     * Copies the settings into a fresh HttpAuthData and appends it as an InterceptorConfig. Its
     * identifier must equal BasicInterceptorFactory.IDENTIFIER so that factory is paired with the
     * data.
     */
    private static ConfigPortObjectSpec createSpec(ConfigPortObjectSpec inSpec, BasicNodeParameters modelParameters) {

        ConfigPortObjectSpec spec = ConfigPortObjectSpec.getOrDefault(inSpec);

        BasicInterceptorFactory.HttpAuthData data = new BasicInterceptorFactory.HttpAuthData();
        data.username = modelParameters.username;
        // The Credentials object carries only the password, because the persistor loads it with an
        // empty username.
        data.password = modelParameters.password.getPassword();

        return spec.append(new ConfigPortObjectSpec.InterceptorConfig(BasicInterceptorFactory.IDENTIFIER, data));
    }
}
