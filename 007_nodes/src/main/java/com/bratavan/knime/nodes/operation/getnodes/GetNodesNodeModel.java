/*
 * Sends a GET request that lists nodes and turns the response into a table. execute takes the
 * server URL and interceptors from the optional configuration input port, or from a built-in
 * default when there is none. It appends /api/nodes plus whichever of knimeVersion, skip and limit
 * are enabled, sends the call through OkHttp and passes the response to the mapper picked in the
 * settings. configure asks the same mapper for its spec with the same JSON content type, so the
 * declared spec and the produced table agree. When an input port exists, its object is passed on
 * unchanged as a second output, in the same position in both methods.
 */
package com.bratavan.knime.nodes.operation.getnodes;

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
 * This class is the model implementation of Get Nodes.
 */
@SuppressWarnings({"restriction"})
class GetNodesNodeModel extends WebUINodeModel<GetNodesNodeSettings> {
    // Receives the HTTP wire log at debug level from the logging interceptor built in execute.
    private static final NodeLogger LOGGER = NodeLogger.getLogger(GetNodesNodeModel.class);

    // Ports come from the web UI configuration, and the settings are bound to
    // GetNodesNodeSettings.
    protected GetNodesNodeModel(final WebUINodeConfiguration configuration) {
        super(configuration, GetNodesNodeSettings.class);
    }

    // Takes explicit port types; getNrInPorts later decides whether a configuration port is read.
    protected GetNodesNodeModel(final PortType[] inPorts, final PortType[] outPorts) {
        super(inPorts, outPorts, GetNodesNodeSettings.class);
    }

    @Override
    protected PortObject[] execute(final PortObject[] inObjects,
        final ExecutionContext exec, final GetNodesNodeSettings modelSettings) throws Exception {
        ConfigPortObjectSpec configPortObjectSpec;
        // With no input port, the default configuration supplies the URL and interceptors.
        // Otherwise the first input's spec must be a ConfigPortObjectSpec, or the cast throws
        // ClassCastException.
        if (getNrInPorts() == 0) {
            configPortObjectSpec = ConfigPortObjectSpec.DEFAULT;
        } else {
            configPortObjectSpec = (ConfigPortObjectSpec) inObjects[0].getSpec();
        }
        final var serverUrl = configPortObjectSpec.getUrl();
            String path = "/api/nodes";


            final var urlBuilder = HttpUrl.parse(serverUrl + path).newBuilder();

        
            // Query parameters are added in the order knimeVersion, skip, limit, and each only
            // when its flag is set. For example, skip enabled at 20 and limit enabled at 10 give
            // the server URL followed by /api/nodes?skip=20&limit=10.
            if (modelSettings.knimeVersionEnabled) {
                urlBuilder.addQueryParameter("knimeVersion", String.valueOf(modelSettings.knimeVersion));
            }
        
            if (modelSettings.skipEnabled) {
                urlBuilder.addQueryParameter("skip", String.valueOf(modelSettings.skip));
            }
        
            if (modelSettings.limitEnabled) {
                urlBuilder.addQueryParameter("limit", String.valueOf(modelSettings.limit));
            }
        
            var url = urlBuilder.build();
        
        // OkHttp refuses a non-null body for GET, so the body stays null.
        RequestBody requestBody = null;
        
        final var clientBuilder = new OkHttpClient().newBuilder();
        
            // Interceptors from the configuration are registered on the builder before the logging
            // interceptor is added.
            configPortObjectSpec.addInterceptors(clientBuilder);
        
        // At BODY level this logs request and response lines, headers and bodies to the node
        // logger. As a network interceptor it sees the request as it goes out on the wire.
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logMessage -> LOGGER.debug(logMessage));
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilder.addNetworkInterceptor(loggingInterceptor);
        final var client = clientBuilder.build();
            
        final var requestBuilder = new Request.Builder();
        
            requestBuilder.url(url);
        
                exec.setProgress("Sending request");
                requestBuilder.method("GET", requestBody);
        

        // The same content type is handed to the mapper below, so the requested format and the
        // parsed format match.
        requestBuilder.header("accept", getResponseType(modelSettings));

        final var request = requestBuilder.build();
        final var call = client.newCall(request);

        exec.setProgress("Receiving response");
        final var response = call.execute();

        // Any status outside 200 to 299 fails the node. A 404 whose body reads "not found" becomes
        // the IOException "Encountered HTTP status 404: not found", and an empty body leaves only
        // the status.
        if (!response.isSuccessful()) {
            var message = "Encountered HTTP status " + response.code();
            var bodyString = response.body().string();
            if (bodyString != null && !bodyString.isEmpty()) {
                message += ": " + bodyString;
            }

            throw new IOException(message);
        }

        final var responseTable = modelSettings.getResponseMapper().getTable(exec, response, getResponseType(modelSettings));
        // The second output exists only when there is an input port, which mirrors the spec array
        // returned by configure.
        if (getNrInPorts() == 0) {
            return new PortObject[] {responseTable};
        } else {
            return new PortObject[] {responseTable, inObjects[0]};
        }
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs, final GetNodesNodeSettings modelSettings)
        throws InvalidSettingsException {

        // Stops configuration before any spec is built when the result format is missing.
        modelSettings.validateSettings();

        // getResponseMapper throws NoSuchElementException if resultFormat names no known mapper,
        // so a bad format fails here rather than at execution.
        final var responseSpec = modelSettings.getResponseMapper().getSpec(getResponseType(modelSettings));
        if (getNrInPorts() == 0) {
            return new PortObjectSpec[] {responseSpec};
        } else {
            return new PortObjectSpec[] {responseSpec, inSpecs[0]};
        }
    }

    // Returns JSON for every setting; the result is used both as the Accept header and as the
    // content type given to the mapper.
    private String getResponseType(final GetNodesNodeSettings modelSettings) {
        return "application/json";
    }
}
