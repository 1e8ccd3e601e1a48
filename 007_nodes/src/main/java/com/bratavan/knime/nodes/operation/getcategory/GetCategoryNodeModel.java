/*
 * Fetches one category from the server with an HTTP GET and turns the JSON reply into a KNIME
 * table. The server URL and request interceptors come from the first input port's config spec when
 * that port exists, and from the built-in default otherwise. The ID goes into the path, and a
 * knimeVersion query parameter is added only when enabled. Both configure and execute ask the
 * settings for the same response mapper and response type, so the table spec announced at
 * configure time matches the table produced. When there is an input port, the config object is
 * passed through as a second output.
 */
package com.bratavan.knime.nodes.operation.getcategory;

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
 * Node that fetches a single category by its BrataVan ID via GET /api/categories/{id} and maps the
 * JSON response to a table; with an input port it also passes the config port object through.
 */
class GetCategoryNodeModel extends WebUINodeModel<GetCategoryNodeSettings> {

    /**
     * Receives the full HTTP traffic at debug level through the logging interceptor added in
     * execute.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(GetCategoryNodeModel.class);

    /**
     * Port layout comes from the configuration; getNrInPorts later decides whether a config input
     * exists.
     */
    protected GetCategoryNodeModel(final WebUINodeConfiguration configuration) {
        super(configuration, GetCategoryNodeSettings.class);
    }

    /**
     * With explicit port types, an empty inPorts array makes the node fall back to
     * ConfigPortObjectSpec.DEFAULT.
     */
    protected GetCategoryNodeModel(final PortType[] inPorts, final PortType[] outPorts) {
        super(inPorts, outPorts, GetCategoryNodeSettings.class);
    }

    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec,
        final GetCategoryNodeSettings modelSettings) throws Exception {
        final ConfigPortObjectSpec configPortObjectSpec;
        // Without an input port there is no spec to read, so the default config supplies the URL
        // and interceptors; otherwise the first input's spec is cast.
        if (getNrInPorts() == 0) {
            configPortObjectSpec = ConfigPortObjectSpec.DEFAULT;
        } else {
            configPortObjectSpec = (ConfigPortObjectSpec)inObjects[0].getSpec();
        }
        // create URL builder
        final String serverUrl = configPortObjectSpec.getUrl();
        String path = "/api/categories/{brataVanId}";
        // The ID is encoded as one path component, so an ID such as "/bratavan/bratavan-api" keeps
        // its slashes inside the single segment instead of adding path levels.
        path = path //
            .replace( "{brataVanId}", Utils.encodeUrlPathComponent( String.valueOf( modelSettings.brataVanId ) ) );
        // The server URL and the already encoded path are joined as plain strings before parsing,
        // so the builder starts from the complete endpoint.
        final HttpUrl.Builder urlBuilder = HttpUrl.parse(serverUrl + path) //
            .newBuilder();
        // add optional query parameters
        if (modelSettings.knimeVersionEnabled) {
            // With the default settings and the toggle on, this appends knimeVersion=5.5; with the
            // toggle off, no query string is added.
            urlBuilder //
                .addQueryParameter("knimeVersion", String.valueOf(modelSettings.knimeVersion));
        }
        final HttpUrl url = urlBuilder.build();
        // create HTTP client
        RequestBody requestBody = null;
        final OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        // The config's interceptors are registered on the builder before the logging interceptor
        // is added.
        configPortObjectSpec.addInterceptors( clientBuilder );

        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(LOGGER::debug);
        // BODY level logs request and response lines, headers and bodies, all routed to
        // LOGGER.debug.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilder.addNetworkInterceptor(loggingInterceptor);
        
        final OkHttpClient client = clientBuilder //
            .build();
        // create HTTP request
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // send HTTP request
        exec.setProgress( "Sending request" );
        // The body stays null because OkHttp rejects a request body for GET.
        requestBuilder //
            .method("GET", requestBody);
        // set accept header
        requestBuilder //
            .header( "accept", getResponseType( modelSettings ) );
        final Request request = requestBuilder.build();
        final Call call = client.newCall(request);
        // receive HTTP response
        exec.setProgress( "Receiving response" );
        // Blocks until the server answers; network failures surface as exceptions from this call.
        final Response response = call.execute();
        // A non-2xx status fails the node, and any body text is appended, e.g. a 404 with body
        // "not found" gives "Encountered HTTP status 404: not found".
        if (!response.isSuccessful()) {
            String message = "Encountered HTTP status " + response.code();
            final String bodyString = response.body().string();
            if (bodyString != null && !bodyString.isEmpty()) {
                message += ": " + bodyString;
            }
            throw new IOException(message);
        }
        // map HTTP response to table
        final BufferedDataTable responseTable = modelSettings
            .getResponseMapper()
            .getTable(exec, response, getResponseType( modelSettings ));
        // Output order mirrors configure: the response table first, then the untouched input
        // object.
        if (getNrInPorts() == 0) {
            return new PortObject[] {responseTable};
        } else {
            return new PortObject[] {responseTable, inObjects[0]};
        }
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs, final GetCategoryNodeSettings modelSettings)
        throws InvalidSettingsException {
        // Validating here makes a missing ID or result format fail at configure time, before any
        // request is sent.
        modelSettings.validateSettings();
        final DataTableSpec responseSpec = modelSettings.getResponseMapper().getSpec( getResponseType( modelSettings ) );
        if (getNrInPorts() == 0) {
            return new PortObjectSpec[] {responseSpec};
        } else {
            return new PortObjectSpec[] {responseSpec, inSpecs[0]};
        }
    }

    /**
     * Always returns JSON whatever the settings hold.
     */
    private String getResponseType(final GetCategoryNodeSettings modelSettings) {
        return "application/json";
    }

}
