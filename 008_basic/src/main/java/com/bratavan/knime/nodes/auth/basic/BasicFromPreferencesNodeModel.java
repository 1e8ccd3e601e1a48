/*
 * Supplies the node's configure and execute steps. Configure publishes the spec that
 * ConfigPortObjectSpec.getOrDefault gives for a null input. Execute reads the username and
 * password from BrataVanConnector and wraps them in basic HTTP auth data. It appends that data as
 * one interceptor entry to the same kind of spec and emits the result as the output port object.
 */
package com.bratavan.knime.nodes.auth.basic;

import com.bratavan.knime.nodes.port.ConfigPortObject;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;
import com.bratavan.knime.utils.BrataVanConnector;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.KNIMEException;
import org.knime.node.DefaultModel;

@SuppressWarnings("unused")
class BasicFromPreferencesNodeModel {

    static void configure(DefaultModel.ConfigureInput input, DefaultModel.ConfigureOutput output) {
        // Preferences are not read here, so missing credentials surface only when the node
        // executes.
        output.setOutSpecs(ConfigPortObjectSpec.getOrDefault(null));
    }

    static void execute(DefaultModel.ExecuteInput input, DefaultModel.ExecuteOutput output)
            throws CanceledExecutionException, KNIMEException {
        BasicInterceptorFactory.HttpAuthData data = new BasicInterceptorFactory.HttpAuthData();
        // The username is checked first, so with both values missing, execution fails with the
        // username message only.
        data.username = BrataVanConnector.getUserOptional() //
                .orElseThrow(() -> new IllegalArgumentException("BrataVan username is missing; check BrataVan preferences."));
        data.password = BrataVanConnector.getPasswordOptional() //
                .orElseThrow(() -> new IllegalArgumentException("BrataVan password is missing; check BrataVan preferences."));
        ConfigPortObjectSpec spec = ConfigPortObjectSpec.getOrDefault(null)
                .append(new ConfigPortObjectSpec.InterceptorConfig(BasicInterceptorFactory.IDENTIFIER, data));
        output.setOutData(new ConfigPortObject(spec));
    }
}
