/*
 * Builds one HTTP GET request for a node image from the settings, sends it with OkHttp and turns
 * the response into a single output table. The server base URL and extra interceptors come from a
 * config port spec: the one on the first input port, or ConfigPortObjectSpec.DEFAULT when the node
 * has no input ports. configure and execute keep the same port layout. With no inputs there is one
 * output, the table. Otherwise the table is followed by the first input, passed through unchanged.
 */
package com.bratavan.knime.nodes.operation.getnodeimage;

import com.bratavan.knime.nodes.Utils;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.webui.node.impl.WebUINodeConfiguration;
import org.knime.core.webui.node.impl.WebUINodeModel;

/**
 * GET /api/nodes/{brataVanId}/image
 * 
 * <p>This node queries the API endpoint <em>/api/nodes/{brataVanId}/image</em> of <em>BrataVan - the KNIME Node Search</em>.</p>
 */
class GetNodeImageNodeModel
        extends WebUINodeModel<GetNodeImageNodeSettings> {

    /**
     * Receives OkHttp's wire log at debug level.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(GetNodeImageNodeModel.class);

    /**
     * The settings class is handed to the framework, which creates, loads and passes the
     * GetNodeImageNodeSettings instance to configure and execute.
     */
    protected GetNodeImageNodeModel(final WebUINodeConfiguration configuration) {
        super(configuration, GetNodeImageNodeSettings.class);
    }

    protected GetNodeImageNodeModel(final PortType[] inPorts, final PortType[] outPorts) {
        super(inPorts, outPorts, GetNodeImageNodeSettings.class);
    }

    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec, final GetNodeImageNodeSettings modelSettings) throws Exception {
        // The spec decides which server is called and which interceptors are attached; falling
        // back to DEFAULT lets the node run without an input connection.
        final ConfigPortObjectSpec configPortObjectSpec;
        if (getNrInPorts() == 0) {
            configPortObjectSpec = ConfigPortObjectSpec.DEFAULT;
        } else {
            configPortObjectSpec = (ConfigPortObjectSpec) inObjects[0].getSpec();
        }
        final String serverUrl = configPortObjectSpec.getUrl();
        String path = "/api/nodes/{brataVanId}/image";
        // The ID is passed through Utils.encodeUrlPathComponent before it replaces the
        // placeholder, so the path holds the encoded form rather than the raw setting.
        path = path.replace("{brataVanId}", Utils.encodeUrlPathComponent(String.valueOf(modelSettings.brataVanId)));
        // The base URL is joined by plain string concatenation, so any path already in it comes
        // before /api.
        final HttpUrl.Builder urlBuilder = HttpUrl.parse(serverUrl + path).newBuilder();
        // Each optional query parameter is added only when its Enabled flag is set; disabled ones
        // are left out entirely. For example, only widthEnabled with width 200 yields ?width=200.
        if (modelSettings.knimeVersionEnabled) {
            urlBuilder.addQueryParameter("knimeVersion", String.valueOf(modelSettings.knimeVersion));
        }
        if (modelSettings.executionStateEnabled) {
            urlBuilder.addQueryParameter("executionState", String.valueOf(modelSettings.executionState));
        }
        if (modelSettings.addNodeNameEnabled) {
            urlBuilder.addQueryParameter("addNodeName", String.valueOf(modelSettings.addNodeName));
        }
        if (modelSettings.widthEnabled) {
            urlBuilder.addQueryParameter("width", String.valueOf(modelSettings.width));
        }
        if (modelSettings.heightEnabled) {
            urlBuilder.addQueryParameter("height", String.valueOf(modelSettings.height));
        }
        if (modelSettings.canvasWidthEnabled) {
            urlBuilder.addQueryParameter("canvasWidth", String.valueOf(modelSettings.canvasWidth));
        }
        if (modelSettings.canvasHeightEnabled) {
            urlBuilder.addQueryParameter("canvasHeight", String.valueOf(modelSettings.canvasHeight));
        }
        if (modelSettings.backgroundColorEnabled) {
            urlBuilder.addQueryParameter("backgroundColor", String.valueOf(modelSettings.backgroundColor));
        }
        final HttpUrl url = urlBuilder.build();
        // A GET carries no body, and OkHttp's method("GET", body) requires the body to be null.
        final RequestBody requestBody = null;
        final OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        // Interceptors from the spec are application interceptors. The logging one is added as a
        // network interceptor, so it logs the request as it goes on the wire.
        configPortObjectSpec.addInterceptors(clientBuilder);
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(msg -> LOGGER.debug(msg));
        // BODY level logs full request and response bodies, including image bytes, at debug level.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilder.addNetworkInterceptor(loggingInterceptor);
        final OkHttpClient client = clientBuilder.build();
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        exec.setProgress("Sending request");
        requestBuilder.method("GET", requestBody);
        { // add HTTP headers
            // The Accept header asks the server for the chosen format, PNG or SVG; the same value
            // is handed to the mapper below.
            requestBuilder.header("accept", getResponseType(modelSettings));
        }
        final Request request = requestBuilder.build();
        final Call call = client.newCall(request);
        exec.setProgress("Receiving response");
        final Response response = call.execute();
        // A non-2xx status fails the node, with the status and any error body in the message: a
        // 404 with body "not found" gives "Encountered HTTP status 404: not found".
        if (!response.isSuccessful()) {
            String message = "Encountered HTTP status " + response.code();
            final String bodyString = response.body().string();
            if (bodyString != null && !bodyString.isEmpty()) {
                message += ": " + bodyString;
            }
            throw new IOException(message);
        }
        // parse the response depending on the result format
        final BufferedDataTable responseTable = modelSettings.getResponseMapper().getTable(exec, response, getResponseType(modelSettings));
        if(getNrInPorts() == 0) {
            return new PortObject[] {responseTable};
        }
        return new PortObject[] {responseTable, inObjects[0]};
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs, final GetNodeImageNodeSettings modelSettings) throws InvalidSettingsException {
        // Settings are validated before the spec is computed, so invalid settings fail at
        // configure time. The spec uses the same mapper and response type as execute, so the
        // declared and produced tables agree.
        modelSettings.validateSettings();
        final DataTableSpec responseSpec = modelSettings.getResponseMapper().getSpec(getResponseType(modelSettings));
        if (getNrInPorts() == 0) {
            return new PortObjectSpec[] {responseSpec};
        }

        return new PortObjectSpec[] {responseSpec, inSpecs[0]};
    }
    
    /**
     * The single place where the response type is read, so configure, the Accept header and the
     * mapper all use the same value.
     */
    private String getResponseType(GetNodeImageNodeSettings modelSettings) {
        return modelSettings.responseType;
    }

}
