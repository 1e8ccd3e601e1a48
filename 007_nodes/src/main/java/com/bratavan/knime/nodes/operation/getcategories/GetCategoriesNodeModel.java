/*
 * Sends one HTTP GET to the categories endpoint of a configured service and turns the response
 * into a KNIME table. The base URL and request interceptors come from the first input port's
 * ConfigPortObjectSpec, or from a default spec when the node has no input. configure and execute
 * both take their output layout from the response mapper chosen in the settings, so the spec
 * matches the data. When an input port exists, its object is passed through unchanged as a second
 * output.
 */
package com.bratavan.knime.nodes.operation.getcategories;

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

class GetCategoriesNodeModel extends WebUINodeModel<GetCategoriesNodeSettings> {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(GetCategoriesNodeModel.class);

    /**
     * Both constructors bind the model to GetCategoriesNodeSettings, which the base class supplies
     * to configure and execute. This one takes its ports from the configuration; the next one
     * takes explicit port type arrays.
     */
    protected GetCategoriesNodeModel(final WebUINodeConfiguration configuration) {
        super(configuration, GetCategoriesNodeSettings.class);
    }

    protected GetCategoriesNodeModel(final PortType[] inPorts, final PortType[] outPorts) {
        super(inPorts, outPorts, GetCategoriesNodeSettings.class);
    }

    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec,
            final GetCategoriesNodeSettings modelSettings) throws Exception {

        final ConfigPortObjectSpec configPortObjectSpec;
        // With no input port the shared default spec is used; otherwise the first port's spec is
        // cast to ConfigPortObjectSpec and fails with ClassCastException if it is another type.
        if (getNrInPorts() == 0) {
            configPortObjectSpec = ConfigPortObjectSpec.DEFAULT;
        } else {
            configPortObjectSpec = (ConfigPortObjectSpec) inObjects[0].getSpec();
        }

        final String url = configPortObjectSpec.getUrl();
        final String path = "/api/categories";

        final HttpUrl.Builder urlBuilder = HttpUrl.parse(url + path).newBuilder();

        // Each optional parameter is added only when its enable flag is set. With skip at 0 and
        // limit at 10 enabled, the query is ?skip=0&limit=10; with all flags off, no query string
        // is added.
        if (modelSettings.knimeVersionEnabled) {
            urlBuilder.addQueryParameter("knimeVersion", String.valueOf(modelSettings.knimeVersion));
        }
        if (modelSettings.skipEnabled) {
            urlBuilder.addQueryParameter("skip", String.valueOf(modelSettings.skip));
        }
        if (modelSettings.limitEnabled) {
            urlBuilder.addQueryParameter("limit", String.valueOf(modelSettings.limit));
        }

        final HttpUrl httpUrl = urlBuilder.build();

        // A GET carries no body; OkHttp's method() rejects a non-null body for GET with an
        // IllegalArgumentException.
        final RequestBody body = null;

        // The port spec adds its own interceptors before logging is attached, so they run earlier
        // in the chain than the logger.
        final OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        configPortObjectSpec.addInterceptors(clientBuilder);

        // Logs request and response lines, headers and bodies at debug level through the node
        // logger.
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> LOGGER.debug(message));
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep credentials added by the port's interceptors out of the log
        loggingInterceptor.redactHeader("Authorization");
        // Registered as a network interceptor so it logs the request as sent on the wire,
        // including headers added by interceptors that run before it.
        clientBuilder.addNetworkInterceptor(loggingInterceptor);

        final OkHttpClient client = clientBuilder.build();

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(httpUrl);
        exec.setProgress("Sending request");
        requestBuilder.method("GET", body);
        // The accept value comes from getResponseType, the same value later handed to the mapper,
        // so the request and the parsing expect the same format.
        requestBuilder.header("accept", getResponseType(modelSettings));
        final Request request = requestBuilder.build();
        final Call call = client.newCall(request);
        exec.setProgress("Receiving response");
        // Blocking call on the executing thread; connection failures surface as IOException and
        // fail the node.
        final Response response = call.execute();

        // Any status outside 2xx fails the node. For example, a 404 with body "not found" becomes
        // "Encountered HTTP status 404: not found", while an empty body leaves only the status
        // text.
        if (!response.isSuccessful()) {
            String message = "Encountered HTTP status " + response.code();
            final String bodyString = response.body().string();
            if (bodyString != null && !bodyString.isEmpty()) {
                message += ": " + bodyString;
            }
            throw new IOException(message);
        }

        // Only successful responses reach the mapper, which reads the response and builds the
        // table for the selected result format.
        final BufferedDataTable responseTable =
            modelSettings.getResponseMapper().getTable(exec, response, getResponseType(modelSettings));

        // Output order must match configure: the response table first, then the input port object
        // when there is one.
        if (getNrInPorts() == 0) {
            return new PortObject[] { responseTable };
        }
        return new PortObject[] { responseTable, inObjects[0] };
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs, final GetCategoriesNodeSettings modelSettings)
        throws InvalidSettingsException {
        // Rejects a missing result format before any spec is built, so a failing check stops
        // configuration.
        modelSettings.validateSettings();
        // Builds the output table spec without contacting the server; it must describe the same
        // columns that getTable produces in execute.
        final DataTableSpec responseSpec = modelSettings.getResponseMapper().getSpec(getResponseType(modelSettings));
        if (getNrInPorts() == 0) {
            return new PortObjectSpec[] { responseSpec };
        }
        return new PortObjectSpec[] { responseSpec, inSpecs[0] };
    }

    /**
     * Ignores its argument and returns JSON, so the accept header and every mapper call receive
     * application/json.
     */
    private String getResponseType(final GetCategoriesNodeSettings modelSettings) {
        return "application/json";
    }
}
