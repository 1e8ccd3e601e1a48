/*
 * Fetches one product by ID and turns the JSON response into a table. execute takes the server URL
 * and interceptors from the optional configuration input, or from a default when there is no input
 * port. It fills the ID into the /api/products path, adds knimeVersion when enabled, sends a GET
 * through OkHttp and passes the response to the chosen mapper. configure obtains the matching spec
 * from the same mapper with the same content type. Any input object is forwarded unchanged as a
 * second output, in the same slot in both methods.
 */
package com.bratavan.knime.nodes.operation.getproduct;

import com.bratavan.knime.nodes.Utils;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.webui.node.impl.WebUINodeConfiguration;
import org.knime.core.webui.node.impl.WebUINodeModel;

/**
 * This class is the model implementation of Get Product.
 */
@SuppressWarnings({"restriction"})
class GetProductNodeModel extends WebUINodeModel<GetProductNodeSettings> {
    // Debug sink for the HTTP wire log written by the logging interceptor in execute.
    private static final NodeLogger LOGGER = NodeLogger.getLogger(GetProductNodeModel.class);

    // Ports come from the web UI configuration, and the settings are bound to
    // GetProductNodeSettings.
    protected GetProductNodeModel(final WebUINodeConfiguration configuration) {
        super(configuration, GetProductNodeSettings.class);
    }

    protected GetProductNodeModel(final PortType[] inPorts, final PortType[] outPorts) {
        super(inPorts, outPorts, GetProductNodeSettings.class);
    }

    @Override
    protected PortObject[] execute(final PortObject[] inObjects,
        final ExecutionContext exec, final GetProductNodeSettings modelSettings) throws Exception {
        ConfigPortObjectSpec configPortObjectSpec;
        // With no input port the default configuration is used; otherwise the first input's spec
        // must be a ConfigPortObjectSpec, or the cast fails.
        if (getNrInPorts() == 0) {
            configPortObjectSpec = ConfigPortObjectSpec.DEFAULT;
        } else {
            configPortObjectSpec = (ConfigPortObjectSpec) inObjects[0].getSpec();
        }
        final var serverUrl = configPortObjectSpec.getUrl();
            String path = "/api/products/{brataVanId}";
            // The ID from the settings goes through Utils.encodeUrlPathComponent before it
            // replaces the placeholder, and the result is appended to the configured server URL.
            path = path.replace("{brataVanId}", Utils.encodeUrlPathComponent(String.valueOf(modelSettings.brataVanId)));

            final var urlBuilder = HttpUrl.parse(serverUrl + path).newBuilder();

        
            // knimeVersion is the only query parameter and is added only when its flag is set.
            if (modelSettings.knimeVersionEnabled) {
                urlBuilder.addQueryParameter("knimeVersion", String.valueOf(modelSettings.knimeVersion));
            }
        
            var url = urlBuilder.build();
        
        // Stays null because OkHttp rejects a body on GET.
        RequestBody requestBody = null;
        
        final var clientBuilder = new OkHttpClient().newBuilder();
        
            // Interceptors from the configuration go on the builder before the logging interceptor
            // below.
            configPortObjectSpec.addInterceptors(clientBuilder);
        
        // Logs request and response lines, headers and bodies at debug level as they pass on the
        // wire.
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logMessage -> LOGGER.debug(logMessage));
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilder.addNetworkInterceptor(loggingInterceptor);
        final var client = clientBuilder.build();
            
        final var requestBuilder = new Request.Builder();
        
            requestBuilder.url(url);
        
                exec.setProgress("Sending request");
                requestBuilder.method("GET", requestBody);
        

        // Sends the same content type that the mapper is told to parse below.
        requestBuilder.header("accept", getResponseType(modelSettings));

        final var request = requestBuilder.build();
        final var call = client.newCall(request);

        exec.setProgress("Receiving response");
        final var response = call.execute();

        // A status outside 200 to 299 throws an IOException carrying the code and, if the body is
        // non-empty, the body text, e.g. "Encountered HTTP status 404: not found".
        if (!response.isSuccessful()) {
            var message = "Encountered HTTP status " + response.code();
            var bodyString = response.body().string();
            if (bodyString != null && !bodyString.isEmpty()) {
                message += ": " + bodyString;
            }

            throw new IOException(message);
        }

        final var responseTable = modelSettings.getResponseMapper().getTable(exec, response, getResponseType(modelSettings));
        // Emits the config input as a second output only when one exists, matching the spec array
        // from configure.
        if (getNrInPorts() == 0) {
            return new PortObject[] {responseTable};
        } else {
            return new PortObject[] {responseTable, inObjects[0]};
        }
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs, final GetProductNodeSettings modelSettings)
        throws InvalidSettingsException {

        // Rejects an empty ID or result format before any spec is built.
        modelSettings.validateSettings();

        // getResponseMapper throws NoSuchElementException here if resultFormat matches no mapper.
        final var responseSpec = modelSettings.getResponseMapper().getSpec(getResponseType(modelSettings));
        if (getNrInPorts() == 0) {
            return new PortObjectSpec[] {responseSpec};
        } else {
            return new PortObjectSpec[] {responseSpec, inSpecs[0]};
        }
    }

    // Returns JSON for every setting, used both for the Accept header and for the mapper.
    private String getResponseType(final GetProductNodeSettings modelSettings) {
        return "application/json";
    }
}
