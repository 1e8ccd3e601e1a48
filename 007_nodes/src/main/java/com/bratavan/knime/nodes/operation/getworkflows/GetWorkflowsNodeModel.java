/*
 * Lists workflows from a server over HTTP and turns the reply into a KNIME table. execute takes
 * the connection config from the optional input port or a default, builds the list URL with
 * optional skip and limit query parameters, and sends a blocking GET through OkHttp. A successful
 * response goes to the mapper selected in the settings. The table is the first output; with an
 * input port, its config object follows unchanged, and configure declares specs in that same
 * layout.
 */
package com.bratavan.knime.nodes.operation.getworkflows;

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

class GetWorkflowsNodeModel extends WebUINodeModel<GetWorkflowsNodeSettings> {
	private static final NodeLogger LOGGER = NodeLogger.getLogger(GetWorkflowsNodeModel.class);

	protected GetWorkflowsNodeModel(final WebUINodeConfiguration configuration) {
		super(configuration, GetWorkflowsNodeSettings.class);
	}

	protected GetWorkflowsNodeModel(final PortType[] inPorts, final PortType[] outPorts) {
		super(inPorts, outPorts, GetWorkflowsNodeSettings.class);
	}

	@Override
	protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec, final GetWorkflowsNodeSettings modelSettings) throws Exception {
		// The input's spec is cast without a check, so a connected port must carry a
		// ConfigPortObjectSpec; without a port the default config is used.
		ConfigPortObjectSpec configPortObjectSpec;
		if(getNrInPorts() == 0) {
			configPortObjectSpec = ConfigPortObjectSpec.DEFAULT;
		}
		else {
			configPortObjectSpec = (ConfigPortObjectSpec)inObjects[0].getSpec();
		}

		String serverUrl = configPortObjectSpec.getUrl();

		String path = "/api/workflows";

		HttpUrl.Builder urlBuilder = HttpUrl.parse(serverUrl + path).newBuilder();

		// Each parameter is added only when its switch is on, so a hidden value is never sent.
		// With skip 20 and limit 10 both enabled, the URL ends in
		// "/api/workflows?skip=20&limit=10"; with neither, it has no query.
		if (modelSettings.skipEnabled) {
			urlBuilder.addQueryParameter("skip", String.valueOf(modelSettings.skip));
		}

		if (modelSettings.limitEnabled) {
			urlBuilder.addQueryParameter("limit", String.valueOf(modelSettings.limit));
		}

		HttpUrl url = urlBuilder.build();

		Request.Builder requestBuilder;
		RequestBody requestBody = null;

		OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();

			// Config interceptors go in first; the network logger then records full bodies at
			// debug level.
			configPortObjectSpec.addInterceptors(clientBuilder);

		// Add logging interceptor for additional debugging of response
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(
				logMessage -> LOGGER.debug(logMessage));
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		clientBuilder.addNetworkInterceptor(loggingInterceptor);

		OkHttpClient client = clientBuilder.build();

		requestBuilder = new Request.Builder();
		requestBuilder.url(url);

		exec.setProgress("Sending request");

		// OkHttp rejects a body on GET, so requestBody stays null.
		requestBuilder.method("GET", requestBody);
		requestBuilder.header("accept", getResponseType(modelSettings));

		Request request = requestBuilder.build();

		Call call = client.newCall(request);

		exec.setProgress("Receiving response");

		Response response = call.execute();

		// Statuses outside 200–299 become an IOException carrying the code plus the body text when
		// it is non-empty.
		if (!response.isSuccessful()) {
			String message = "Encountered HTTP status " + response.code();
			String bodyString = response.body().string();

			if (bodyString != null && !bodyString.isEmpty()) {
				message += ": " + bodyString;
			}

			throw new IOException(message);
		}

		BufferedDataTable responseTable = modelSettings.getResponseMapper().getTable(exec, response, getResponseType(modelSettings));

		if(getNrInPorts() == 0) {
			return new PortObject[] { responseTable };
		}
		else {
			return new PortObject[] { responseTable, inObjects[0]};
		}
	}

	@Override
	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs, final GetWorkflowsNodeSettings modelSettings) throws InvalidSettingsException {
		modelSettings.validateSettings();

		// Uses the same mapper and media type as execute, so the declared and produced columns
		// agree.
		DataTableSpec responseSpec = modelSettings.getResponseMapper().getSpec(getResponseType(modelSettings));

		if(getNrInPorts() == 0) {
			return new PortObjectSpec[] { responseSpec };
		}
		else {
			return new PortObjectSpec[] { responseSpec, inSpecs[0]};
		}
	}

	private String getResponseType(GetWorkflowsNodeSettings modelSettings) {
		return "application/json";
	}
}
